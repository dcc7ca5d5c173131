// Stand-in for the TapTap ad SDK's location value, which a custom controller may supply (none is built here).
package com.tapsdk.tapad;

public class TapAdLocation {
}
