// Stand-in for the Kakao SDK's web sharer (not served by any registry): it builds the address of a
// web page that shares a message template, for when KakaoTalk is not installed.
package com.kakao.sdk.share;

import android.net.Uri;

import java.util.Map;

public class WebSharerClient {
    static final String SHARER_URL = "https://sharer.kakao.com/picker/link";
    private static final WebSharerClient instance = new WebSharerClient();

    public static WebSharerClient getInstance() {
        return instance;
    }

    /**
     * serverCallbackArgs is ignored here, though the Kakao SDK passes them on.
     */
    public Uri makeCustomUrl(long templateId, Map<String, String> templateArgs, Map<String, String> serverCallbackArgs) {
        Uri.Builder builder = Uri.parse(SHARER_URL).buildUpon().appendQueryParameter("template_id", Long.toString(templateId));
        if (templateArgs != null) {
            for (Map.Entry<String, String> arg : templateArgs.entrySet())
                builder.appendQueryParameter(arg.getKey(), arg.getValue());
        }
        return builder.build();
    }
}
