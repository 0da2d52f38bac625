/*
 * Hides the on-screen keyboard by asking the input method manager to close input for the focused
 * view's window.
 */
package com.syvovel.dailysalesrecord.extensions

import android.app.Activity
import android.view.inputmethod.InputMethodManager

fun Activity.hideSoftKeyboard() {
    // Hide the keyboard
    val inputMethodManager = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
    // Without a focused view there is no window token to pass.
    if (currentFocus !== null) {
        inputMethodManager.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
    }
}
