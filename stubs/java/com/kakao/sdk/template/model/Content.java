// Stand-in for the Kakao SDK's template model (not served by any registry): the main content of a feed.
package com.kakao.sdk.template.model;

public class Content {
    public final String title;
    public final Link link;
    public final String description;

    /**
     * The image URL and size are dropped here.
     */
    public Content(String title, String imageUrl, Link link, String description, Integer imageWidth, Integer imageHeight) {
        this.title = title;
        this.link = link;
        this.description = description;
    }
}
