package com.syvovel.dailysalesrecord.data

import android.os.Build

class GlobalSettings {
    // Device code sent at login: Android, as the register calls send it
    val device = "2"

    // The phone's maker, model and Android version, appended to support messages
    fun getDeviceInfo(): String {
        return " device: " + Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE
    }
}
