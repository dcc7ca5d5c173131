// Stands in for the TapTap ad SDK's download breakpoint record, handed to tasks as it is.
package com.tapsdk.tapad.internal.download.core.breakpoint;

public class BreakpointInfo {
}
