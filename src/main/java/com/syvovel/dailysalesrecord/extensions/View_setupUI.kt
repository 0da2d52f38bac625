/*
 * Walks a view tree recursively so that touching any view except an EditText hides the keyboard.
 */
package com.syvovel.dailysalesrecord.extensions

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

fun View.setupUI(activity: Activity) {

    if (this !is EditText) {
        setOnTouchListener { v, event ->
            activity.hideSoftKeyboard()
            // Returning false leaves the touch to the view's normal handling.
            false
        }
    }

    if (this is ViewGroup) {
        for (i in 0 until this.childCount) {
            val child = this.getChildAt(i)
            child.setupUI(activity)
        }
    }
}
