/*
 * Builds the current firmware record and stamps it with the default locale's language and the
 * device MAC address, which NetworkUtil reads from the context.
 */
package com.vallezo.android.sdk.api.device;

import android.content.Context;

import com.vallezo.android.sdk.api.data.model.FirmwareBean;
import com.vallezo.android.sdk.api.utils.LocaleUtils;
import com.vallezo.android.sdk.api.utils.NetworkUtil;

import java.util.Locale;

public class OTAManager {

    public static final String TAG = "OTAManager";

    public static FirmwareBean getCurrentFirmware(Context context) {
        FirmwareBean firmwareBean = FirmwareBean.currentFirmware();
        // The language code goes through LocaleUtils, and the toString of the result is stored.
        firmwareBean.lang = LocaleUtils.getLocaleByLang(Locale.getDefault().getLanguage()).toString();
        firmwareBean.deviceMAC = NetworkUtil.getMacAddress(context);
        return firmwareBean;
    }

}
