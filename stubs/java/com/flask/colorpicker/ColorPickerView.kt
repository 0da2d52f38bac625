// Stand-in for QuadFlask's colorpicker, which no registry here serves: a colour wheel. The angle
// of a touch picks the hue, its distance from the centre the saturation; the LightnessSlider
// beside it sets the lightness. Only the members that the app calls.
package com.flask.colorpicker

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ComposeShader
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.SweepGradient
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sin

fun interface OnColorSelectedListener {
    fun onColorSelected(selectedColor: Int)
}

/**
 * Unlike the library's picker, which keeps an alpha value taken from the colour it is given, this
 * stub keeps only hue, saturation and value, so any alpha passed to setColor is dropped and
 * selectedColor is always opaque.
 */
class ColorPickerView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val hsv = floatArrayOf(0f, 0f, 1f)
    private val listeners = ArrayList<OnColorSelectedListener>()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    val selectedColor: Int
        get() = Color.HSVToColor(hsv)

    val lightness: Float
        get() = hsv[2]

    fun setColor(color: Int, callListeners: Boolean) {
        Color.colorToHSV(color, hsv)
        invalidate()
        if (callListeners) listeners.forEach { it.onColorSelected(selectedColor) }
    }

    fun addOnColorSelectedListener(listener: OnColorSelectedListener) {
        listeners.add(listener)
    }

    fun setLightness(lightness: Float) {
        hsv[2] = lightness
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        val radius = min(cx, cy)
        if (radius <= 0f) return
        val hues = IntArray(7) { Color.HSVToColor(floatArrayOf(it * 60f % 360f, 1f, hsv[2])) }
        val grey = Color.HSVToColor(floatArrayOf(0f, 0f, hsv[2]))
        paint.style = Paint.Style.FILL
        paint.shader = ComposeShader(SweepGradient(cx, cy, hues, null),
                RadialGradient(cx, cy, radius, grey, grey and 0x00FFFFFF, Shader.TileMode.CLAMP), PorterDuff.Mode.SRC_OVER)
        canvas.drawCircle(cx, cy, radius, paint)
        // The marker on the picked colour
        val angle = Math.toRadians(hsv[0].toDouble())
        paint.shader = null
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 3f
        paint.color = if (hsv[2] > 0.5f) Color.BLACK else Color.WHITE
        canvas.drawCircle(cx + (cos(angle) * hsv[1] * radius).toFloat(), cy + (sin(angle) * hsv[1] * radius).toFloat(), 12f, paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val dx = event.x - width / 2f
        val dy = event.y - height / 2f
        hsv[0] = ((Math.toDegrees(atan2(dy, dx).toDouble()) + 360.0) % 360.0).toFloat()
        hsv[1] = min(1f, hypot(dx, dy) / min(width / 2f, height / 2f))
        invalidate()
        if (event.action == MotionEvent.ACTION_UP) {
            listeners.forEach { it.onColorSelected(selectedColor) }
        }
        return true
    }
}
