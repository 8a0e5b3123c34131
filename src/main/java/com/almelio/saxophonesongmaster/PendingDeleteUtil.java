/*
 * Keeps a semicolon-separated list of folder names in private shared preferences, then deletes
 * each named folder from both the external and internal app file directories. addDirectory appends
 * a name to the stored list. deletePendingDirs reads the list, deletes each folder and its
 * contents, and then stores an empty list.
 */
package com.almelio.saxophonesongmaster;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

public class PendingDeleteUtil {

	private static String getPendingDirs(Context ctx) {

	    SharedPreferences prefs = ctx.getSharedPreferences(
	              "MyPrefsEventData", Context.MODE_PRIVATE);
	    // The default is the empty string, so this returns "" when nothing has been stored yet.
	    String msg = prefs.getString("DeleteDirs", "");
	    return msg;
	}


	private static void savePendingDirs(Context ctx, String dirs) {
		
	    SharedPreferences prefs = ctx.getSharedPreferences(
	              "MyPrefsEventData", Context.MODE_PRIVATE);
	    SharedPreferences.Editor edit = prefs.edit();
	    edit.putString("DeleteDirs", dirs);
	    // commit writes synchronously, so the list is saved before the method returns.
	    edit.commit();
	}

	public static void addDirectory(Context context, String folderName) {

		String dirs = PendingDeleteUtil.getPendingDirs(context);
		// The stored value defaults to "", so the first append usually stores ";name"; the leading
		// empty piece is skipped when the list is read.
		if (dirs == null) {
			
			PendingDeleteUtil.savePendingDirs(context, folderName);
			
		} else {

			PendingDeleteUtil.savePendingDirs(context, dirs + ";" + folderName);

		}
	}

	private static void deleteRecursively(String path) {

		File folder = new File(path);
		// Children are deleted first because File.delete only removes a directory once it is
		// empty; a plain file skips the loop and is deleted directly.
		if (folder.isDirectory()) {
			
			String[] children = folder.list();
			for (int i = 0; i < children.length; i++) {
				
			    deleteRecursively(folder + "/" + children[i]);
			}
		}
		
		folder.delete();
	}
	
	public static void deletePendingDirs(Context context) {
		
		String dirs = PendingDeleteUtil.getPendingDirs(context);
		
		if (dirs != null && dirs.length() > 0) {
			
			// For example, ";songA;songB" splits into "", "songA" and "songB".
			String[] dirList = dirs.trim().split(";");

			int len = dirList.length;
			if (len > 0) {

				String externalDirectory = null;
				if (context.getExternalFilesDir(null) != null) {
						
					externalDirectory = context.getExternalFilesDir(null).getAbsolutePath();
				}

				String internalDirectory = context.getFilesDir().getAbsolutePath();
				
				while (len > 0) {

					// The loop walks the list from last to first; the empty first piece is skipped
					// by the next check.
					String folderName = dirList[--len];
					if (folderName == null || folderName.equals(""))
						continue;

					// The external directory can be unavailable, so only the internal copy is
					// deleted then.
					if (externalDirectory != null) {

						String foldertoDelete = externalDirectory + "/" + folderName;
						deleteRecursively(foldertoDelete);
					}

					if (internalDirectory != null) {

						String foldertoDelete = internalDirectory + "/" + folderName;
						deleteRecursively(foldertoDelete);
					}
				}
			}
			
			// The list is cleared whether or not each delete succeeded.
			savePendingDirs(context, "");
		}
	}
}
