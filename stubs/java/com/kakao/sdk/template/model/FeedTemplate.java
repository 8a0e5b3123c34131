// Stand-in for the Kakao SDK's template model (not served by any registry): a feed message.
package com.kakao.sdk.template.model;

import java.util.List;

public class FeedTemplate {
    public final Content content;

    /**
     * The buttons list is dropped here, unlike in the SDK.
     */
    public FeedTemplate(Content content, List<Button> buttons) {
        this.content = content;
    }

    /** The message as plain text: title, description and the first web link. */
    public String toText() {
        StringBuilder text = new StringBuilder(content.title);
        if (content.description != null)
            text.append('\n').append(content.description);
        if (content.link != null && content.link.webUrl != null)
            text.append('\n').append(content.link.webUrl);
        return text.toString();
    }
}
