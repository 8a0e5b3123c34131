// Stand-in for the Kakao SDK's template model (not served by any registry): the link of a feed.
package com.kakao.sdk.template.model;

import java.util.Map;

public class Link {
    public final String webUrl;

    /**
     * Only webUrl is kept; the other three arguments are dropped, unlike the SDK's Link, which
     * holds all four.
     */
    public Link(String webUrl, String mobileWebUrl, Map<String, String> androidExecutionParams, Map<String, String> iosExecutionParams) {
        this.webUrl = webUrl;
    }
}
