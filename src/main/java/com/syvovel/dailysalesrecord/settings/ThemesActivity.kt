/*
 * A theme editor for a company color, name and logo that paints the chosen color live onto the
 * root layout, app bar, toolbar and status bar and pushes changes through APIClient. onCreate
 * seeds the picker and name field from companyColor and companyName and paints without sending. It
 * then wires listeners so color, lightness and name edits each call setUserColor. A picked image
 * is shown as a circle, written as PNG to logo.png in the documents directory and uploaded. finish
 * saves the name and color hex to shared preferences and sends them once more before closing, and
 * every API callback ignores its result.
 */
package com.syvovel.dailysalesrecord.settings

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import com.esafirm.imagepicker.features.ImagePicker
import com.esafirm.imagepicker.model.Image
import com.flask.colorpicker.ColorPickerView
import com.flask.colorpicker.slider.LightnessSlider
import com.google.android.material.appbar.AppBarLayout
import com.syvovel.dailysalesrecord.BaseActivity
import com.syvovel.dailysalesrecord.R
import com.syvovel.dailysalesrecord.data.APIClient
import com.syvovel.dailysalesrecord.extensions.circle
import java.io.FileOutputStream
import java.io.IOException

class ThemesActivity:BaseActivity(R.layout.activity_themes) {

    /**
     * Request code passed to the image picker and matched again in onActivityResult.
     */
    private val REQUEST_CODE_PICKER:Int = 1000
    /**
     * onCreate sets this to the saved logo.png path, and a picker result replaces it with the
     * chosen image's path.
     */
    private var imagePath:String? = null

    /**
     * send is false for the first paint in onCreate, so opening the screen does not post the
     * stored color back; the listeners pass true.
     */
    private fun colorSelected(color:Int, send:Boolean) {
        findViewById<LinearLayout>(R.id.llRoot).setBackgroundColor(color)
        findViewById<AppBarLayout>(R.id.appBarLayout).setBackgroundColor(color)
        findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(color)

        with(window) {
            // statusBarColor takes effect only with this flag, which lets the window draw the
            // system bar background.
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            statusBarColor = color
        }

        if (send) {
            // Masking with 0xFFFFFF drops the alpha byte so the hex always has six digits, e.g.
            // opaque red 0xFFFF0000 becomes #FF0000.
            var colorhex: String = String.format("#%06X", 0xFFFFFF and color)
            APIClient.shared.setUserColor(this, colorhex, findViewById<EditText>(R.id.etCompanyName).text.toString(), object: APIClient.Delegate{
                override fun apiCompleted(result: Any?, error: String?) {
                }
            })
        }
    }

    private fun refreshImage(send: Boolean) {
        // setImageResource(0) clears the button image.
        if (imagePath == null) {
            findViewById<ImageButton>(R.id.ibCompanyLogo).setImageResource(0)
        } else {
            // decodeFile returns null when the file is missing or unreadable, such as before any
            // logo was saved, and nothing changes then.
            val bmp:Bitmap? = BitmapFactory.decodeFile(imagePath)
            if (bmp != null) {
                val circBitmap = bmp.circle()
                findViewById<ImageButton>(R.id.ibCompanyLogo).setImageBitmap(circBitmap)

                if (send) {
                    // replace collapses a double slash when the directory path already ends with
                    // one.
                    val fileName = (APIClient.getDocumentsDirectory(this) + "/logo.png").replace("//", "/")
                    try {
                        val out = FileOutputStream(fileName)
                        // The full bitmap is saved, not the circular copy; PNG is lossless, so the
                        // quality value of 90 has no effect.
                        bmp.compress(Bitmap.CompressFormat.PNG, 90, out)
                        out.close()
                    } catch (e:IOException) {
                        e.printStackTrace()
                    }

                    // The upload starts after the write attempt even if an IOException was caught.
                    APIClient.shared.uploadLogo(applicationContext, object: APIClient.Delegate {
                        override fun apiCompleted(result: Any?, error: String?) {

                        }
                    })
                }
            }
        }
    }

    fun addPhoto(v: View) {
        ImagePicker.create(this)
                .single()
                .showCamera(true)
                .start(REQUEST_CODE_PICKER)
    }

    /**
     * Both goBack and ibBack go through this override, so the name and color are read from the
     * views and stored before super.finish() runs.
     */
    override fun finish() {
        var selectedColor:Int = findViewById<ColorPickerView>(R.id.colorPickerView).selectedColor
        var colorhex: String = String.format("#%06X", 0xFFFFFF and selectedColor)

        val prefsName:String = "dailysales.apiclient"
        val editor = getSharedPreferences(prefsName, MODE_PRIVATE).edit()
        // apply writes asynchronously; the color is stored as the same six-digit hex that is sent
        // to the server.
        editor.putString("theme.company", findViewById<EditText>(R.id.etCompanyName).text.toString()).putString("theme.color", colorhex).apply()

        APIClient.shared.setUserColor(applicationContext, colorhex, findViewById<EditText>(R.id.etCompanyName).text.toString(), object: APIClient.Delegate{
            override fun apiCompleted(result: Any?, error: String?) {
            }
        })

        super.finish()
    }

    fun goBack(v: View) {
        finish()
    }

    override fun onActivityResult(requestCode:Int, resultCode:Int, imageReturnedIntent: Intent?) {
        if (requestCode == REQUEST_CODE_PICKER) {
            if (resultCode == RESULT_OK) {
                if (imageReturnedIntent != null) {
                    val images = ImagePicker.getImages(imageReturnedIntent)
                    // Only the first image is used; an empty list keeps the current logo.
                    if (images.size > 0) {
                        val image:Image = images[0]
                        imagePath = image.path

                        // send is true here, so the new logo is saved and uploaded, unlike the
                        // initial load in onCreate.
                        refreshImage(true)
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        findViewById<ColorPickerView>(R.id.colorPickerView).setColor(companyColor, true)
        findViewById<EditText>(R.id.etCompanyName).setText(companyName)

        // Paints the stored color without sending it.
        colorSelected(companyColor, false)

        findViewById<EditText>(R.id.etCompanyName).addTextChangedListener(object : TextWatcher {
            // Fires after every edit, so each keystroke sends the name together with the current
            // picker color.
            override fun afterTextChanged(s: Editable) {
                var selectedColor:Int = findViewById<ColorPickerView>(R.id.colorPickerView).selectedColor
                var colorhex: String = String.format("#%06X", 0xFFFFFF and selectedColor)
                APIClient.shared.setUserColor(this@ThemesActivity, colorhex, s.toString(), object: APIClient.Delegate{
                    override fun apiCompleted(result: Any?, error: String?) {
                    }
                })
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) { }
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) { }
        })

        findViewById<ColorPickerView>(R.id.colorPickerView).addOnColorSelectedListener { selectedColor ->
            colorSelected(selectedColor, true)
        }

        // The slider value is ignored; the color read back from the picker is what gets applied
        // and sent.
        findViewById<LightnessSlider>(R.id.lightnessSlider).setOnValueChangedListener { value ->
            colorSelected(findViewById<ColorPickerView>(R.id.colorPickerView).selectedColor, true)
        }

        // Points imagePath at the saved logo file so a logo stored earlier is shown, and
        // refreshImage(false) displays it without uploading it again.
        var fileName = (APIClient.getDocumentsDirectory(this) + "/logo.png").replace("//", "/")
        imagePath = fileName

        refreshImage(false)

        findViewById<ImageButton>(R.id.ibBack).setOnClickListener {
            finish()
        }
    }

}
