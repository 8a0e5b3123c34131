// Stand-in for the Kakao SDK's share client (not served by any registry). It hands the feed to the
// KakaoTalk app when that app is installed; it does not talk to Kakao's servers.
package com.kakao.sdk.share;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.kakao.sdk.share.model.SharingResult;
import com.kakao.sdk.template.model.FeedTemplate;

import java.util.Collections;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public class ShareClient {
    static final String TALK_PACKAGE = "com.kakao.talk";
    private static final ShareClient instance = new ShareClient();

    public static ShareClient getInstance() {
        return instance;
    }

    public boolean isKakaoTalkSharingAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo(TALK_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * serverCallbackArgs is ignored, and the warning and argument maps are always empty here,
     * where the Kakao SDK fills them from its template check.
     */
    public void shareDefault(Context context, FeedTemplate template, Map<String, String> serverCallbackArgs,
            Function2<? super SharingResult, ? super Throwable, Unit> callback) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage(TALK_PACKAGE)
                .putExtra(Intent.EXTRA_TEXT, template.toText());
        Map<String, String> none = Collections.emptyMap();
        callback.invoke(new SharingResult(intent, none, none), null);
    }
}
