/*
 * Shares an invitation feed through the Kakao SDK. shareFeed turns away API levels below 23 with a
 * toast. When KakaoTalk sharing is unavailable, it opens a web sharer URL in a custom tab instead.
 * Otherwise it builds a feed template from string resources and an image URL taken from the app's
 * host finder. It then passes the template to the SDK with a callback that starts the intent the
 * SDK returns.
 */
package com.almelio.saxophonesongmaster;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.kakao.sdk.common.util.KakaoCustomTabsClient;
import com.kakao.sdk.share.ShareClient;
import com.kakao.sdk.share.WebSharerClient;
import com.kakao.sdk.share.model.SharingResult;
import com.kakao.sdk.template.model.Button;
import com.kakao.sdk.template.model.Content;
import com.kakao.sdk.template.model.FeedTemplate;
import com.kakao.sdk.template.model.Link;

import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;
import static kotlin.TuplesKt.to;

public final class KakaoShareHelper {

    /**
     * Returned by getAppName and used as the tag of every log line here.
     */
    private final String appName = "Kakao";

    public final String getAppName() {
        return appName;
    }

    public final void shareFeed(final Context context) {
        if (Build.VERSION.SDK_INT < 23) {
            Toast.makeText(context, context.getString(R.string.feature_unsupported), Toast.LENGTH_SHORT).show();
            return;
        }
        // KakaoTalk not available: open the share page in a browser instead
        if (!ShareClient.getInstance().isKakaoTalkSharingAvailable(context)) {
            openUriWithFallback(context);
            return;
        }
        FeedTemplate template = buildFeedTemplate(context);

        // invoke forwards its two arguments, the result and the error. An error is only logged. A result starts the activity from result.getIntent().
        class ShareCallback extends Lambda<Unit> implements Function2<SharingResult, Throwable, Unit> {
            /**
             * An error is checked first and ends the call, so a result is only used when no error
             * came with it. The warning and argument messages are logged after the intent has been
             * started.
             */
            public final void onShareResult(
                    SharingResult result,
                    Throwable error
            ) {
                if (error != null) {
                    Log.e(appName, "카카오톡 공유 실패", error);
                    return;
                } else if (result != null) {
                    Log.d(appName, "카카오톡 공유 성공 " + result.getIntent());
                    context.startActivity(result.getIntent());
                    Log.w(appName, "Warning Msg: " + result.getWarningMsg());
                    Log.w(appName, "Argument Msg: " + result.getArgumentMsg());
                }
            }

            /**
             * The arity of 2 given to Lambda matches the two parameters of invoke.
             */
            ShareCallback() {
                super(2);
            }

            @Override
            public Unit invoke(SharingResult o1, Throwable o2) {
                onShareResult(o1, o2);
                return Unit.INSTANCE;
            }
        }
        ShareCallback callback = new ShareCallback();
        ShareClient.getInstance().shareDefault(context, template, null, callback);
    }

    /**
     * Tries the default custom tab first. If that throws UnsupportedOperationException, it tries
     * any custom tab. If no activity can handle the URI, it returns without telling the user.
     */
    private void openUriWithFallback(Context context) {
        Uri uri = WebSharerClient.getInstance().makeCustomUrl(95668L, null, null);
        try {
            KakaoCustomTabsClient.INSTANCE.openWithDefault(context, uri);
            return;
        } catch (UnsupportedOperationException unsupported) {
            try {
                KakaoCustomTabsClient.INSTANCE.open(context, uri);
                return;
            } catch (ActivityNotFoundException notFound) {
                return;
            }
        }
    }

    /**
     * The content links to the invite web URL in both of its web URL fields. The first button
     * links to a fixed web address, and the second carries the same two key-value maps in its
     * remaining two fields.
     */
    private FeedTemplate buildFeedTemplate(Context context) {
        String title = context.getString(R.string.invitefriendmsg1);
        String description = context.getString(R.string.invitefriendmsg2);
        String imageUrl = MyApplication.hostFinder.buildUrl("kakao/recommend.png");

        Link webLink = new Link(
                context.getString(R.string.inviteWebUrl),
                context.getString(R.string.inviteWebUrl),
                null,
                null
        );
        Content content = new Content(
                title,
                imageUrl,
                webLink,
                description,
                null,
                null);
        Button webButton = new Button(
                "웹으로 보기",
                new Link(
                        "http://www.app-home.example",
                        "http://www.app-home.example",
                        null,
                        null
                )
        );
        Button appButton = new Button(
                "앱으로 보기",
                new Link(
                        null,
                        null,
                        MapsKt.mapOf(to("key1", "value1"), to("key2", "value2")),
                        MapsKt.mapOf(to("key1", "value1"), to("key2", "value2"))
                )
        );
        List<Button> buttons = CollectionsKt.listOf(
                new Button[]{
                        webButton,
                        appButton
                }
        );
        return new FeedTemplate(content, buttons);
    }
}
