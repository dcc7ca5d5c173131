// Stand-in for the TradPlus SDK: the error TradPlus hands to the app's listeners.
package com.tradplus.ads.base.bean;

public class TPAdError {
    /** An ad unit the configuration does not know, or no app id. */
    public static final int UNIT_UNKNOWN = 2;
    /** The network failed to load or to bid. */
    public static final int NETWORK_FAILED = 7;
    /** A load was asked while an ad is already loaded. */
    public static final int NO_NEED_TO_LOAD_AGAIN = 8;
    /** The network failed while showing. */
    public static final int SHOW_FAILED = 9;

    private final int errorCode;
    private final String errorMsg;

    public TPAdError(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
