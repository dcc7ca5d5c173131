/*
 * Supplies device identifiers and the stored privacy consent to the Sigmob adapter through a
 * custom controller registered with SigmobInitManager. init reads the consent flag from default
 * shared preferences and passes it to the superclass. The OAID comes from TalkingDataSDK and the
 * IMEI from TelephonyManager; each is looked up lazily on first request and kept in a field once
 * it is non-empty.
 */
package cordova.plugins.ads.tradplus;

import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.tendcloud.tenddata.TalkingDataSDK;
import com.tradplus.ads.sigmob.SigmobCustomController;
import com.tradplus.ads.sigmob.SigmobInitManager;

import org.apache.cordova.CordovaPlugin;

public  class SigmobUserDataCustomController extends SigmobCustomController {
    String m_oaid ;
    CordovaPlugin m_plugin;

    public static void init(CordovaPlugin plugin)
    {
        // Defaults to false when the preference was never written, so the controller starts
        // without consent.
        boolean agreed = PreferenceManager.getDefaultSharedPreferences(
                plugin.cordova.getContext()).getBoolean("SIMDOLL_PRIVACY_AGREEMENT_AGREED", false);

        SigmobInitManager.getInstance().setTTCustomController(new SigmobUserDataCustomController(plugin,agreed));
    }
    public SigmobUserDataCustomController(CordovaPlugin plugin , boolean agreed)
    {
        super(agreed, null, null);
        m_plugin = plugin;
    }

    @Override
    public String getDevOaid() {
        // Only a non-empty value counts as cached, so a null or empty OAID lookup is repeated on
        // the next call.
        if( m_oaid !=null &&  m_oaid.length() >0)
            return m_oaid;

        m_oaid = TalkingDataSDK.getOAID(m_plugin.cordova.getContext());
        return m_oaid;
    }

    String  m_imei;
    @Override
    public String getDevImei() {
       return GetIMEI();
    }

    private String GetIMEI()
    {
        if( m_imei!=null &&  m_imei.length() >0)
            return m_imei;

        TelephonyManager mTelephonyMgr = (TelephonyManager) m_plugin.cordova.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        String imei = null;
        try {
            // Below API 26 only getDeviceId is used; from API 26 getImei is tried first and
            // getMeid only when it returns null, with an all-zero MEID treated as no value.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                imei = mTelephonyMgr.getDeviceId();
            }else{
                imei = mTelephonyMgr.getImei();
                if(imei == null){
                    imei = mTelephonyMgr.getMeid();
                    if("000000000000000".equals(imei)) {
                        imei = null;
                    }
                }
            }
        }catch (SecurityException e){
        }
        m_imei =imei;
        return imei;
    }

}
