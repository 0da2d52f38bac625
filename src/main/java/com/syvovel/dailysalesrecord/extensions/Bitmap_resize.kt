package com.syvovel.dailysalesrecord.extensions

import android.graphics.Bitmap

fun Bitmap.resize(maxWidth: Int, maxHeight: Int): Bitmap {

    // A zero or negative limit returns this bitmap unchanged.
    if (maxHeight > 0 && maxWidth > 0) {
        val width = this.width
        val height = this.height
        val bitmapRatio = width.toFloat() / height.toFloat()
        val maxRatio = maxWidth.toFloat() / maxHeight.toFloat()

        var finalWidth = maxWidth
        var finalHeight = maxHeight

        // A box wider in ratio than the bitmap keeps maxHeight and derives the width. For a 100x200
        // bitmap in a 300x200 box, the result is 100x200.
        if (maxRatio > bitmapRatio) {
            finalWidth = (maxHeight.toFloat() * bitmapRatio).toInt()
        } else {
            // Otherwise maxWidth is kept; a 200x100 bitmap in a 300x200 box becomes 300x150.
            finalHeight = (maxWidth.toFloat() / bitmapRatio).toInt()
        }

        return Bitmap.createScaledBitmap(this, finalWidth, finalHeight, true)
    } else {
        return this
    }
}
