/*
 * Compares a stored expiry in seconds, scaled to milliseconds, with now; a missing expiry defaults
 * to 0.
 */
package com.syvovel.dailysalesrecord.extensions

import android.content.Context
import java.util.Date

fun Context.isSubscribed(): Boolean {
    return getSharedPreferences("dailysales.subscription", Context.MODE_PRIVATE).getLong("till", 0) * 1000 >= Date().time
}
