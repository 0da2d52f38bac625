/*
 * Checks whether the whole string matches Android's email pattern.
 */
package com.syvovel.dailysalesrecord.extensions

import android.util.Patterns

fun String.isEmail(): Boolean {
    return Patterns.EMAIL_ADDRESS.matcher(this).matches()
}
