// Stands in for the TapTap ad SDK's feed video view, a type the visibility tracker refers to.
package com.tapsdk.tapad.internal.feed.views;

public class FeedAdVideoView {
}
