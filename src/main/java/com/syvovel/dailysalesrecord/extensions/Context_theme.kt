/*
 * Wraps the context in a new Theme object on each call.
 */
package com.syvovel.dailysalesrecord.extensions

import android.content.Context
import com.syvovel.dailysalesrecord.Theme

fun Context.theme(): Theme {
    return Theme(this)
}
