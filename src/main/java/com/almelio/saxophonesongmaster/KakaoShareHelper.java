package com.almelio.saxophonesongmaster;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.kakao.sdk.share.model.SharingResult;
import com.kakao.sdk.template.model.Button;
import com.kakao.sdk.template.model.Content;
import com.kakao.sdk.template.model.FeedTemplate;
import com.kakao.sdk.template.model.Link;

import java.util.List;

/**
 * Builds an invite feed with the Kakao SDK template model. On API 23 and above it passes the feed
 * on with a callback.
 */
public final class KakaoShareHelper {

    private final String appName = "Kakao";

    public final String getAppName() {
        return appName;
    }

    public final void shareFeed(final Context context) {
        // Below API 23 the user only sees the unsupported-feature toast.
        if (Build.VERSION.SDK_INT < 23) {
            Toast.makeText(context, context.getString(R.string.feature_unsupported), Toast.LENGTH_SHORT).show();
            return;
        }
        // KakaoTalk not available: open the share page in a browser instead
        if (!v2.c_2.c.a().c(context)) {
            openUriWithFallback(context);
            return;
        }
        FeedTemplate template = buildFeedTemplate(context);

        // b casts its two arguments to SharingResult and Throwable and forwards them. An error is
        // only logged. A result starts the activity from result.b().
        class ShareCallback extends k3.g_2 implements j3.c_2 {
            public final void onShareResult(
                    SharingResult result,
                    Throwable error
            ) {
                if (error != null) {
                    Log.e(appName, "카카오톡 공유 실패", error);
                    return;
                } else if (result != null) {
                    Log.d(appName, "카카오톡 공유 성공 " + result.b());
                    context.startActivity(result.b());
                    Log.w(appName, "Warning Msg: " + result.c());
                    Log.w(appName, "Argument Msg: " + result.a());
                }
            }

            ShareCallback() {
                super(2);
            }

            @Override
            public Object b(Object o1, Object o2) {
                onShareResult((SharingResult) o1, (Throwable) o2);
                return z2.r_2.a;
            }
        }
        ShareCallback callback = new ShareCallback();
        v2.c_2.e(v2.c_2.c.a(), context, template, null, callback, 4, null);
    }

    /**
     * Tries the first opener. On UnsupportedOperationException it tries the second.
     * ActivityNotFoundException ends quietly with no message to the user, and other exceptions
     * propagate.
     */
    private void openUriWithFallback(Context context) {
        Uri uri = v2.d_2.d(v2.d_2.c.a(), 95668L, null, null, 6, null);
        try {
            t2.d_2.a.c(context, uri);
            return;
        } catch (UnsupportedOperationException unsupported) {
            try {
                t2.d_2.a.b(context, uri);
                return;
            } catch (ActivityNotFoundException notFound) {
                return;
            }
        }
    }

    /**
     * The title and description come from string resources, and the image URL from the memory
     * cache. The web link uses inviteWebUrl for both URL fields.
     */
    private FeedTemplate buildFeedTemplate(Context context) {
        String title = context.getString(R.string.invitefriendmsg1);
        String description = context.getString(R.string.invitefriendmsg2);
        String imageUrl = MyApplication.memoryCache.getWorkingUrl("kakao/recommend.png");

        Link webLink = new Link(
                context.getString(R.string.inviteWebUrl),
                context.getString(R.string.inviteWebUrl),
                null,
                null,
                12,
                null
        );
        Content content = new Content(
                title,
                imageUrl,
                webLink,
                description,
                null,
                null,
                48,
                null);
        Button webButton = new Button(
                "웹으로 보기",
                new Link(
                        "http://www.app-home.example",
                        "http://www.app-home.example",
                        null,
                        null,
                        12,
                        null
                )
        );
        // The app button carries only the key1/key2 parameter maps, with no web URL.
        Button appButton = new Button(
                "앱으로 보기",
                new Link(
                        null,
                        null,
                        a3.z_2.d(z2.o_2.a("key1", "value1"), z2.o_2.a("key2", "value2")),
                        a3.z_2.d(z2.o_2.a("key1", "value1"), z2.o_2.a("key2", "value2")),
                        3,
                        null
                )
        );
        // Buttons appear in list order: web first, then app.
        List<Button> buttons = a3.j_2.h(
                new Button[]{
                        webButton,
                        appButton
                }
        );
        return new FeedTemplate(content, null, null, buttons, null, 22, null);
    }
}
