/*
 * True only when every character is an ASCII letter or digit; an empty string fails.
 */
package com.syvovel.dailysalesrecord.extensions

fun String.isAlphanumeric(): Boolean {
    val expression = Regex("[A-Za-z0-9]+")
    return expression.matches(this)
}
