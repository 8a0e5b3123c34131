/*
 * Shows SongListItem rows in a list view and hides items that are unavailable and not purchased.
 * The positions of hidden rows in the full list are kept in a sorted set, and getCount, getItem
 * and getView map visible positions through it. Each row shows a title, artist, icons, badges and
 * a star toggle. Toggling the star updates the data manager's list, changes a linked adapter's
 * item list, and refreshes that adapter. notifyDataSetChanged must run after the list changes,
 * because it rebuilds the hidden set that the count and position mapping depend on.
 */
package com.almelio.saxophonesongmaster;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

class SongListAdapter extends ArrayAdapter<SongListItem> {
	androidx.appcompat.app.AppCompatActivity activity;
	Toast statusToast, messageToast;
	private SongListAdapter linkedAdapter = null;
	private TextView counterView = null;
	private LayoutInflater inflater;
	private int normalIconRes;
	private int altIconRes;
	List<SongListItem> items;
	/**
	 * Holds full-list indices of hidden rows; the ascending order lets resolvePosition stop at the
	 * first index beyond its target.
	 */
	private SortedSet<Integer> hiddenPositions = new TreeSet<>();

	public SongListAdapter(androidx.appcompat.app.AppCompatActivity activity, List<SongListItem> items, int normalRes,
			int altRes) {
		super(activity, R.layout.list_item, items);
		this.activity = activity;
		this.items = items;
		this.normalIconRes = normalRes;
		this.altIconRes = altRes;
		this.inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * The linked adapter owns the list that addIfAbsent, removeFromList and star clicks change;
	 * counterView is shown when that list empties.
	 */
	public void linkAdapter(SongListAdapter adapter, TextView counterView) {
		this.counterView = counterView;
		this.linkedAdapter = adapter;
	}

	/**
	 * Matches by item code and skips entries whose code is null; returns false when no adapter is
	 * linked or the code is already present, and does not refresh the linked adapter.
	 */
	public boolean addIfAbsent(SongListItem item) {
		List<SongListItem> list = this.linkedAdapter != null ? linkedAdapter.getItems() : null;
		if (list == null) return false;
		for (SongListItem listItem : list) {
			String code = listItem.getItemCode();
			if (code == null) continue;
			if (code.equals(item.getItemCode())) {
				
				return false;
			}
		}
		list.add(item);
		return true;
		
	}
	
	@Override
	public final int getCount() {
	    return super.getCount() - hiddenPositions.size();
	}

	@Override
	public SongListItem getItem(int position) {
	    return super.getItem(resolvePosition(position));
	}
	
	// Maps a visible position to its position in the full list, skipping hidden entries
	private int resolvePosition(int visiblePosition) {
	    // Example: with hidden {1, 3}, visible 2 becomes 3 after passing 1, then 4 after passing
	    // 3, so it returns full index 4.
	    int count = visiblePosition;
	    for (int hidden : hiddenPositions) {
	        if (hidden <= count) count++;
	        else break;
	    }
	    return count;
	}
	
	/**
	 * Removes every entry whose code matches, not just the first, and returns true if any entry
	 * was removed.
	 */
	public boolean removeFromList(SongListItem item) {
		List<SongListItem> list = this.linkedAdapter != null ? linkedAdapter.getItems() : null;
		if (list == null) return false;
		
		boolean isRemoved = false;
		Iterator<SongListItem> it = list.iterator();

		while (it.hasNext()) {
		    String code = it.next().getItemCode();
		    if (code != null && code.equals(item.getItemCode())) {
		        it.remove();
		        isRemoved = true;
		    }
		}
		
		return isRemoved;
	}
	
	@Override
	public void notifyDataSetChanged() {
		// The hidden set is rebuilt from the full list each time, so positions stay correct after
		// items are added or removed.
		hiddenPositions.clear();
		int realSize = super.getCount();
		for (int realPos = 0; realPos < realSize; realPos++) {

			SongListItem item = super.getItem(realPos);
			if (!item.available) {

				int order = item.getOrder();
				// The item's order is used as an index into the application's song list to read
				// its purchase flag.
				SongCatalog.SongInfo info = MyApplication.songList.get(order);
				if (!info.purchasedFlag.equals("true")) {
					this.markHidden(realPos);
				}
			}
		}
		// The base notification runs only after the hidden set is rebuilt, so the list view reads
		// the new count.
		super.notifyDataSetChanged();
	}

	public List<SongListItem> getItems() {
		return items;
	}
	
	 public final void markHidden(int realPosition) {
	    hiddenPositions.add(realPosition);
	 }

	@Override
	public View getView(int pos, View view, ViewGroup parent) {
		// From here on pos is a full-list index, so the item is read through super.getItem, which
		// applies no further mapping.
		pos = resolvePosition(pos);
		SongListItem item = super.getItem(pos);
		ItemType type = item.getType();

		if (view == null) {
			view = inflater.inflate(R.layout.list_item, parent, false);
		}

		// Row height is a fixed fraction of the screen's shorter side and is set on every bind,
		// including recycled views.
		float sz = MyApplication.shortSide * 0.27222f;
		view.getLayoutParams().height = (int) sz;

		// WEB ADVERT
		ImageView advert = (ImageView) view.findViewById(R.id.imageViewAdvert);
		View mainlayer = view.findViewById(R.id.mainLayer);
		ImageView frame = (ImageView) view.findViewById(R.id.menu_frame);
		View mainlayer2 = view.findViewById(R.id.mainLayer2);
		View mainlayer3 = view.findViewById(R.id.mainLayer3_mbr);
		View dimlayer = view.findViewById(R.id.dimLayer);

		// Every layer is reset because a recycled view may still carry visibility from a row of
		// another type.
		advert.setVisibility(View.INVISIBLE);
		mainlayer.setVisibility(View.INVISIBLE);
		frame.setVisibility(View.VISIBLE);
		mainlayer2.setVisibility(View.INVISIBLE);
		mainlayer3.setVisibility(View.INVISIBLE);
		dimlayer.setVisibility(View.INVISIBLE);
		
		switch (type) {

		case ADVERT: // W/ AD IMAGE
			advert.setVisibility(View.VISIBLE);
			break;
		// Coming-soon rows show the dim overlay and also fall through to show the main layers.
		case COMINGSOON:
			dimlayer.setVisibility(View.VISIBLE);
			// falls through
		case SONG:
		case UPDATEME:
		case LESSON:
		case BROWSE:
		case LINK:
		case ABOUT:
			mainlayer.setVisibility(View.VISIBLE);
			mainlayer2.setVisibility(View.VISIBLE);
			break;
		}

		switch (type) { // images

		case ADVERT: // W/ AD IMAGE	

			// Advert rows use the alternate frame icon and load their image from a file under the
			// internal directory; the folder name comes from the info's urlBase, and a broken
			// image is shown when the file is missing.
			frame.setImageResource(altIconRes);

			SongCatalog.SongInfo advertInfo = MyApplication.songList.get(item.getOrder());
			File file = new File(MyApplication.internalDir + "/"
					+ MyApplication.getFileNameFromPath(advertInfo.urlBase) + "/" + advertInfo.dIcon);
			if (file.exists()) {
				advert.setImageURI(Uri.fromFile(file));
			} else {
				advert.setImageResource(R.drawable.broken);
			}
			
			break;

		case COMINGSOON:
		case SONG:
		case LESSON:
		case UPDATEME:
		case BROWSE:
		case LINK:
		case ABOUT:
			{

			frame.setImageResource(normalIconRes);

			TextView textView = (TextView) view.findViewById(R.id.label_item);
			textView.setText(item.getTitle());
			MyApplication.applyFont(textView, MyApplication.TextSize.MEDIUM_SMALL);
			int mainTitleColor = activity.getResources().getColor(
					R.color.mainmenutitle);
			// Any colour value other than 2 is applied directly; 2 selects the mainmenutitle
			// resource colour instead.
			if (item.getStartMajor() != 2)
				textView.setTextColor(item.getStartMajor());
			else
				textView.setTextColor(mainTitleColor);

			ImageView imageView = (ImageView) view.findViewById(R.id.logo_item);

			if (type == ItemType.UPDATEME) {

				imageView.setImageResource(R.drawable.update_me);

			} else if (type == ItemType.LESSON || type == ItemType.SONG) {

				SongCatalog.SongInfo sInfo = MyApplication.songList.get(item.getOrder());
				File file2 = new File(MyApplication.internalDir + "/"
						+ MyApplication.getFileNameFromPath(sInfo.urlBase) + "/" + sInfo.dIcon);
				if (file2.exists()) {
					imageView.setImageURI(Uri.fromFile(file2));
				} else {
					imageView.setImageResource(R.drawable.d_image_default);
				}

			} else if (type == ItemType.COMINGSOON) {
				imageView.setImageResource(R.drawable.d_image_coming_soon);
			} else if (type == ItemType.BROWSE) {
				imageView.setImageResource(R.drawable.item_about);
			} else if (type == ItemType.LINK) {
				imageView.setImageResource(R.drawable.item_link);
			} else {
				imageView.setImageResource(R.drawable.item_about);
			}

			ImageView poff = (ImageView) view.findViewById(R.id.purchased_item);
			// The badge starts hidden; the checks below decide which badge, if any, to show, in
			// this order: free, then purchased, then event badges.
			poff.setVisibility(View.INVISIBLE);
			
			if (type == ItemType.SONG || type == ItemType.LESSON) {
				SongCatalog.SongInfo sInfo = MyApplication.songList.get(item.getOrder());
				if (sInfo.comp.equals("true")) {
					poff.setImageResource(R.drawable.badge_free);
					poff.setVisibility(View.VISIBLE);
				} else if (sInfo.purchasedFlag.equals("true")) {
					poff.setImageResource(R.drawable.badge_purchased);
					poff.setVisibility(View.VISIBLE);
				} else if (NotificationFilter.isActiveAndNotExpired(activity)) { 
					int eventState = NotificationFilter.getEventState(activity); 
					if (eventState == 1) { 
						if (item.isAbleToTry()) {
							poff.setImageResource(R.drawable.badge_abletotry);
							poff.setVisibility(View.VISIBLE);
						}						
					} else if (eventState == 2) {
						String eventSongId = NotificationFilter.getSongId(activity);
						if (eventSongId.equals(item.getItemCode())) {
							poff.setImageResource(R.drawable.badge_trying);
							poff.setVisibility(View.VISIBLE);
						}
					}
				}
			}
			
			ImageView imageView2 = (ImageView) view
					.findViewById(R.id.imageViewInst);
			// isTenor is true when no instrument is set, so such items show the tenor icon.
			imageView2.setVisibility(View.INVISIBLE);
			if (type == ItemType.LESSON || type == ItemType.SONG
					|| type == ItemType.COMINGSOON) {
				if (item.isAlto()) {
					imageView2.setImageResource(R.drawable.icon_a);
					imageView2.setVisibility(View.VISIBLE);
				} else if (item.isTenor()) {
					imageView2.setImageResource(R.drawable.icon_t);
					imageView2.setVisibility(View.VISIBLE);
				}
			}

			String artist = item.getArtist();
			textView = (TextView) view.findViewById(R.id.due_item);

			if (artist != null) {
				item = super.getItem(pos);
				textView.setText(artist);
				MyApplication.applyFont(textView, MyApplication.TextSize.SMALL_M0);
				textView.setVisibility(View.VISIBLE);
				mainTitleColor = activity.getResources().getColor(
						R.color.mainmenuartist);
				if (item.getEndMajor() != 2)
					textView.setTextColor(item.getEndMajor());
				else
					textView.setTextColor(mainTitleColor);
			} else {
				textView.setVisibility(View.INVISIBLE);
			}
			ToggleButton tbtn = (ToggleButton) view.findViewById(R.id.tbnStar);
			// The tag carries the bound item to the listener; setChecked does not fire the click
			// listener, so restoring the state on a recycled row does not change favourites.
			tbtn.setOnClickListener(new StarClickListener());
			tbtn.setTag(item);
			tbtn.setChecked(item.isStarred());
			MyApplication.applyRegularFont(tbtn);
			if (type == ItemType.ADVERT || type == ItemType.UPDATEME) {
				tbtn.setVisibility(View.INVISIBLE);
			} else {
				tbtn.setVisibility(View.VISIBLE);
			}
			break;
			}

		default:
			break;
		}

		return view;
	}

	/**
	 * Cancels any earlier status toast before creating a new one, so messages do not queue;
	 * exceptions from the old toast are ignored.
	 */
	private void showStatusToast(String msg) {
		if (statusToast != null) {
			try {
				statusToast.cancel();
				statusToast.setText(msg);
				
			} catch (Exception e) {  }
		}
		statusToast = Toast.makeText(activity, msg, Toast.LENGTH_LONG);
		statusToast.show();
	}

	private void showMessageToast(String msg) {
		if (messageToast != null) {
			try {
				messageToast.cancel();
				messageToast.setText(msg);
				
			} catch (Exception e) {  }
		}
		messageToast = Toast.makeText(activity, msg, Toast.LENGTH_LONG);
		messageToast.show();
	}

	/**
	 * A result above -1 from findOrAddMyList counts as success and is stored as addedAt, which the
	 * byAdded sort uses; the item is added to the linked list without a duplicate check.
	 */
	private boolean addToFavorites(SongListItem item) {
		
		// Set starred flag on selected
		long atime = MyApplication.getDataManager().findOrAddMyList(item.getItemCode(), "-1");
		if (atime > -1) {

			if (this.linkedAdapter != null)
				linkedAdapter.getItems().add(item);

			item.setAddedAt(atime);
			item.setStarred(true);
			showMessageToast((String) activity.getResources().getText(
					R.string.staradded));
			return true;
		}
		return false;
	}

	/**
	 * The linked list's remove matches by object identity, because SongListItem defines no equals;
	 * removeFromList matches by code instead.
	 */
	private void removeFromFavorites(SongListItem item) {

		MyApplication.getDataManager().removeFromMyList(item.getItemCode(), "-1");
		
		if (this.linkedAdapter != null)
			linkedAdapter.getItems().remove(item);

		item.setStarred(false);
		showStatusToast((String) activity.getResources().getText(
				R.string.starremoved));
	}

	private class StarClickListener implements View.OnClickListener {
		
		@Override
		public void onClick(View v) {

			ToggleButton tbtn = (ToggleButton) v;
			SongListItem item = (SongListItem) v.getTag();

			// isChecked already reflects the new state after the tap; a failed add sets the toggle
			// back to unchecked.
			if (tbtn.isChecked()) {

				if (!addToFavorites(item))
					tbtn.setChecked(false);

			} else {

				removeFromFavorites(item);
				
				// The counter view is shown only when the last favourite is removed and maxTabs is
				// 1.
				if (linkedAdapter != null && counterView != null && 
					linkedAdapter.getItems().isEmpty() && 
					MyApplication.maxTabs == 1)
							counterView.setVisibility(View.VISIBLE);
			}

			// Refreshing the linked adapter rebuilds its hidden set and redraws its rows after its
			// list changed.
			if (linkedAdapter != null)
				linkedAdapter.notifyDataSetChanged();

		}
	};

}
