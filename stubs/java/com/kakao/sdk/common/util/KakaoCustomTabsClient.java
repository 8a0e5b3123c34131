// Stand-in for the Kakao SDK's custom-tabs opener (not served by any registry): it opens a page in
// the browser app.
package com.kakao.sdk.common.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class KakaoCustomTabsClient {
    public static final KakaoCustomTabsClient INSTANCE = new KakaoCustomTabsClient();

    /** Opens the page in the default browser; throws UnsupportedOperationException when none is set. */
    public void openWithDefault(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(context.getPackageManager()) == null)
            throw new UnsupportedOperationException("No default browser");
        context.startActivity(intent);
    }

    /** Opens the page in any app that views it. */
    public void open(Context context, Uri uri) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
