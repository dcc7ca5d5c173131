// Stand-in for the TapTap ad SDK's options of a template-rendered feed ad: its size and video option.
package com.tapsdk.tapad.feed;

public class FeedOption {
    public final int expressWidth;
    public final int expressHeight;
    public final VideoOption videoOption;

    private FeedOption(Builder b) {
        expressWidth = b.expressWidth;
        expressHeight = b.expressHeight;
        videoOption = b.videoOption;
    }

    public static class Builder {
        private int expressWidth;
        private int expressHeight;
        private VideoOption videoOption;

        public Builder expressWidth(int width) {
            expressWidth = width;
            return this;
        }

        public Builder expressHeight(int height) {
            expressHeight = height;
            return this;
        }

        public Builder videoOption(VideoOption option) {
            videoOption = option;
            return this;
        }

        public FeedOption build() {
            return new FeedOption(this);
        }
    }
}
