// Stand-in for the YouTube player library's parameters (the library is served by no registry):
// only the members that the app calls.
package com.jaedongchicken.ytplayer.model;

public class PlayerParams {
    public enum VideoQuality { hd720 }

    public static class PlayerParamsBuilder {
        private VideoQuality quality = VideoQuality.hd720;

        public void setQuality(VideoQuality quality) {
            this.quality = quality;
        }

        /** The query string the player page is loaded with. */
        public String toQuery() {
            return "vq=" + quality.name();
        }
    }
}
