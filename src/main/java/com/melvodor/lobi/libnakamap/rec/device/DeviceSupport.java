package com.melvodor.lobi.libnakamap.rec.device;

import android.os.Build;

public class DeviceSupport {

    /**
     * Recording needs API level 18 (JELLY_BEAN_MR2) or later.
     */
    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }
}
