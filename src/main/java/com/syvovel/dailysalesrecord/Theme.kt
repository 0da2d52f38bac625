package com.syvovel.dailysalesrecord

import android.content.Context
import android.graphics.Color

class Theme(context: Context) {
    /**
     * The theme colour that login and ThemesActivity store; falls back to the built-in default
     * colour until one has been saved.
     */
    var appColor = try { Color.parseColor(context.getSharedPreferences("dailysales.apiclient", Context.MODE_PRIVATE).getString("theme.color", "#2BB673")) } catch (e: IllegalArgumentException) { -13912461 }
}
