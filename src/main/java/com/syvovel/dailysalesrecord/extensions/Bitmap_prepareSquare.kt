package com.syvovel.dailysalesrecord.extensions

import android.graphics.Bitmap

// Makes Square and ensures maximum sizeLimit (512 if not specified).
fun Bitmap.prepareSquare(sizeLimit: Int = 512): Bitmap {

    // Ensure that this is square
    val bitmap: Bitmap = when {
        // The center crop gives a side equal to the shorter dimension, e.g. 300 for 400x300.
        width >= height -> Bitmap.createBitmap(this, width / 2 - height / 2, 0, height, height)
        else -> Bitmap.createBitmap(this, 0, height / 2 - width / 2, width, width)
    }

    // Only downscales; a smaller square is returned at its own size, never enlarged.
    if (bitmap.width > sizeLimit) {
        return Bitmap.createScaledBitmap(bitmap, sizeLimit, sizeLimit, false)
    }

    return bitmap
}
