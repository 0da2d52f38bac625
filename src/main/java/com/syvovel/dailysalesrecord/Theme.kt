package com.syvovel.dailysalesrecord

import android.content.Context

class Theme(context: Context) {
    /**
     * Falls back to the built-in default colour until an appColor value has been saved.
     */
    var appColor = context.getSharedPreferences("com.syvovel.dailysalesrecord.theme", Context.MODE_PRIVATE).getInt("appColor", -13912461)
}
