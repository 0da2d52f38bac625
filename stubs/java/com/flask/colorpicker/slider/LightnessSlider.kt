// Stand-in for QuadFlask's colorpicker, which no registry here serves: a bar from black to the
// picked hue that sets the lightness of the ColorPickerView beside it and reports its value.
package com.flask.colorpicker.slider

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.flask.colorpicker.ColorPickerView

fun interface OnValueChangedListener {
    fun onValueChanged(value: Float)
}

class LightnessSlider(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private var listener: OnValueChangedListener? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun setOnValueChangedListener(listener: OnValueChangedListener) {
        this.listener = listener
    }

    // The picker that sits beside this slider
    private fun picker(): ColorPickerView? {
        // Unlike the library's slider, which is linked to its picker through setColorPicker, this
        // stub looks for the first ColorPickerView among its siblings, so with no such sibling it
        // draws nothing and moves no picker.
        val parent = parent as? ViewGroup ?: return null
        for (i in 0 until parent.childCount) {
            (parent.getChildAt(i) as? ColorPickerView)?.let { return it }
        }
        return null
    }

    override fun onDraw(canvas: Canvas) {
        val picker = picker() ?: return
        val hsv = FloatArray(3)
        Color.colorToHSV(picker.selectedColor, hsv)
        hsv[2] = 1f
        paint.shader = LinearGradient(0f, 0f, width.toFloat(), 0f, Color.BLACK, Color.HSVToColor(hsv), Shader.TileMode.CLAMP)
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        paint.shader = null
        paint.color = Color.WHITE
        val x = picker.lightness * width
        canvas.drawRect(x - 3f, 0f, x + 3f, height.toFloat(), paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val value = if (width > 0) (event.x / width).coerceIn(0f, 1f) else 1f
        picker()?.setLightness(value)
        invalidate()
        if (event.action == MotionEvent.ACTION_UP) {
            listener?.onValueChanged(value)
        }
        return true
    }
}
