// Stand-in for the TapTap ad SDK's ad request: the space id to load, and reward data for reward videos.
package com.tapsdk.tapad;

public class AdRequest {
    final int spaceId;
    final String userId;
    final String extra1;

    private AdRequest(Builder b) {
        spaceId = b.spaceId;
        userId = b.userId;
        extra1 = b.extra1;
    }

    public static class Builder {
        private int spaceId;
        private String userId;
        private String extra1;

        public Builder withSpaceId(int spaceId) {
            this.spaceId = spaceId;
            return this;
        }

        public Builder withUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder withExtra1(String extra1) {
            this.extra1 = extra1;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
