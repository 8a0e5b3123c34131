// Stand-in for the Kakao SDK's template model (not served by any registry): a button of a feed.
package com.kakao.sdk.template.model;

public class Button {
    /**
     * Both arguments are dropped, unlike in the SDK's Button.
     */
    public Button(String title, Link link) {
    }
}
