// Stand-in for com.kaopiz:kprogresshud, which no registry here serves: a progress dialog with a
// spinning ring, a label and a details label, the screen dimmed behind it. Only the members that
// the app calls.
package com.kaopiz.kprogresshud

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.LinearLayout
import android.widget.TextView

class KProgressHUD private constructor(private val context: Context) {
    /**
     * The library also offers pie, annular and bar determinate styles; this stub has only the
     * endless spin.
     */
    enum class Style { SPIN_INDETERMINATE }

    private var label: String? = null
    private var detailsLabel: String? = null
    private var cancellable = true
    private var animationSpeed = 1
    private var dimAmount = 0f
    private var dialog: Dialog? = null

    // The one style there is: an endless spin
    fun setStyle(style: Style): KProgressHUD = this

    fun setLabel(label: String): KProgressHUD = apply { this.label = label }

    fun setDetailsLabel(detailsLabel: String): KProgressHUD = apply { this.detailsLabel = detailsLabel }

    fun setCancellable(cancellable: Boolean): KProgressHUD = apply { this.cancellable = cancellable }

    // Turns per second of the spinner
    fun setAnimationSpeed(scale: Int): KProgressHUD = apply { animationSpeed = scale }

    fun setDimAmount(dimAmount: Float): KProgressHUD = apply { this.dimAmount = dimAmount }

    fun show(): KProgressHUD {
        val density = context.resources.displayMetrics.density
        val box = LinearLayout(context)
        box.orientation = LinearLayout.VERTICAL
        box.gravity = Gravity.CENTER
        box.setPadding((24 * density).toInt(), (24 * density).toInt(), (24 * density).toInt(), (24 * density).toInt())
        box.background = GradientDrawable().apply { setColor(Color.argb(204, 0, 0, 0)); cornerRadius = 12 * density }

        val spinner = View(context)
        spinner.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setStroke((4 * density).toInt(), Color.WHITE, 12 * density, 8 * density)
        }
        box.addView(spinner, LinearLayout.LayoutParams((40 * density).toInt(), (40 * density).toInt()))
        val rotation = RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        rotation.duration = 1000L / animationSpeed.coerceAtLeast(1)
        rotation.repeatCount = Animation.INFINITE
        rotation.interpolator = LinearInterpolator()
        spinner.startAnimation(rotation)

        for (text in listOf(label, detailsLabel)) {
            if (text.isNullOrEmpty()) continue
            val textView = TextView(context)
            textView.text = text
            textView.setTextColor(Color.WHITE)
            textView.gravity = Gravity.CENTER
            textView.setPadding(0, (8 * density).toInt(), 0, 0)
            box.addView(textView)
        }

        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(box)
        dialog.setCancelable(cancellable)
        dialog.window?.let {
            it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            it.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            it.setDimAmount(dimAmount)
        }
        dialog.show()
        this.dialog = dialog
        return this
    }

    fun dismiss() {
        dialog?.let { if (it.isShowing) it.dismiss() }
        dialog = null
    }

    companion object {
        fun create(context: Context): KProgressHUD = KProgressHUD(context)
    }
}
