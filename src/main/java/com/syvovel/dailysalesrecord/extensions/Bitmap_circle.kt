/*
 * Crops a bitmap to a centered square, then paints it through a clamped shader as a circle onto a
 * new ARGB_8888 bitmap, leaving pixels outside the circle unpainted.
 */
package com.syvovel.dailysalesrecord.extensions

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader

fun Bitmap.circle(): Bitmap {

    // Ensure that this is square
    val squareBitmap: Bitmap = when {
        // For a 300x200 bitmap, x starts at 150-100=50, keeping the middle 200x200; equal sides
        // take the else branch at offset 0.
        width > height -> Bitmap.createBitmap(this, width / 2 - height / 2, 0, height, height)
        else -> Bitmap.createBitmap(this, 0, height / 2 - width / 2, width, width)
    }

    val shader = BitmapShader(squareBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
    val paint = Paint()
    paint.isAntiAlias = true
    paint.shader = shader

    val bitmap: Bitmap = Bitmap.createBitmap(squareBitmap.width, squareBitmap.height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawCircle((bitmap.width / 2).toFloat(), (bitmap.height / 2).toFloat(), (bitmap.width / 2).toFloat(), paint)

    return bitmap
}
