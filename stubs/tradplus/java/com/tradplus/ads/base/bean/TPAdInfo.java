// Stand-in for the TradPlus SDK: which unit and network an ad event belongs to, and its price.
package com.tradplus.ads.base.bean;

public class TPAdInfo {
    public String tpAdUnitId;
    public String adSourceName;
    public String adSourcePlacementId;
    public String adNetworkId;
    /** Price in CNY per thousand, as text. */
    public String ecpm;
    public String ecpmcny;
    /** "exact" for a bid price, "estimated" otherwise. */
    public String ecpmPrecision;
    public String isoCode;
}
