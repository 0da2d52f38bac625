/*
 * Makes a numeric field easy to retype: on focus a zero or unparsable value is cleared, and on
 * losing focus an empty field becomes 0.
 */
package com.syvovel.dailysalesrecord.extensions

import android.widget.EditText

fun EditText.prepareNumeric() {
    this.setOnFocusChangeListener { view, hasFocus ->
        val editText: EditText = view as EditText
        if (hasFocus) {
            try {
                // So "0.00" is cleared as well.
                if (editText.text.toString().toDouble() == 0.0) {
                    editText.setText("")
                }
            } catch (exception: NumberFormatException) {
                editText.setText("")
            }
        } else {
            if (editText.text.toString().isEmpty()) {
                editText.setText("0")
            }
        }
    }
}
