package com.tradplus.ads.beizi;

/**
 * Keys for the localExtra and serverExtras maps read by the BeiZi adapter classes.
 */
public class BeiziConstant {
    public final static String NATIVE_TIME_DELTA = "native_time_out";
    public final static String ECPM = "ecpm";
    public final static String PRIVACY_USERAGREE = "privacy_useragree";
    public final static String NAME = "name";
    public final static String OPEN_PERSIONALIZEDAD = "open_personalized";

    public final static String OAID_VERSION = "beizi_oaid_version";// oaid version

    // ctrl oaid read permission.
    public final static String DEVICE_OAID = "device_oaid";

    // ctrl phone state read permission.
    public final static String IMEI = "imei";

    // ctrl app list read permission.
    public final static String APP_INSTALL_LIST = "app_install_list";

    // ctrl location read permission.
    public final static String LOCATION = "location";

    // ctrl GAID read permission.
    public final static String GAID = "gaid";

    // ctrl Wifi read permission.
    public final static String WIFI_STATE = "wifi_state";
}
