// Stand-in for the TapTap ad SDK's app-supplied user description, which a custom controller may supply.
package com.tapsdk.tapad;

public class CustomUser {
}
