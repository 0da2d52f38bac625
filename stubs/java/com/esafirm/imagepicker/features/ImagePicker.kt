// Stand-in for the esafirm image picker, which no registry here serves: opens the phone's image
// chooser (and its camera, if asked) for a request code, and reads the chosen image back as a
// file. Only the members that the app calls.
package com.esafirm.imagepicker.features

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.provider.MediaStore
import com.esafirm.imagepicker.model.Image
import java.io.File

class ImagePicker private constructor(private val activity: Activity) {
    private var showCamera = false

    // One image is picked at a time
    fun single(): ImagePicker = this

    fun showCamera(show: Boolean): ImagePicker = apply { showCamera = show }

    fun start(requestCode: Int) {
        val chooser = Intent.createChooser(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), "Choose an image")
        if (showCamera) {
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(Intent(MediaStore.ACTION_IMAGE_CAPTURE)))
        }
        activity.startActivityForResult(chooser, requestCode)
    }

    companion object {
        private var context: Context? = null

        fun create(activity: Activity): ImagePicker {
            context = activity.applicationContext
            return ImagePicker(activity)
        }

        /**
         * The chosen image as a file: a file URI as it is, a content URI copied into the cache,
         * a camera picture written there as JPEG.
         */
        fun getImages(intent: Intent): List<Image> {
            val images = ArrayList<Image>()
            val context = context ?: return images
            val uri = intent.data
            val file = File(context.cacheDir, "picked-" + System.currentTimeMillis() + ".jpg")
            if (uri != null && uri.scheme == "file") {
                images.add(Image(uri.path!!))
            } else if (uri != null) {
                context.contentResolver.openInputStream(uri)?.use { input ->
                    file.outputStream().use { input.copyTo(it) }
                    images.add(Image(file.absolutePath))
                }
            } else {
                @Suppress("DEPRECATION")
                val bitmap = intent.extras?.get("data") as? Bitmap ?: return images
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                images.add(Image(file.absolutePath))
            }
            return images
        }
    }
}
