/*
 * Writes a Glide-loaded bitmap to the product's photo path as a JPEG and reports the outcome to a
 * BoolDelegate: false on a failed load or a file that can't be opened, true once written.
 */
package com.syvovel.dailysalesrecord.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable

import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.syvovel.dailysalesrecord.data.APIClient.BoolDelegate

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream

class ProductPictureTarget(private val product: Product, private val context: Context, private val delegate: BoolDelegate) : SimpleTarget<Bitmap>() {
    override fun onLoadFailed(errorDrawable: Drawable?) {
        delegate.apiCompleted(false)
    }

    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        val path = product.getPhotoPath(context)
        val file = File(path)
        // Parent folders are made first so that opening the output stream doesn't fail on a new
        // path.
        file.parentFile.mkdirs()
        try {
            val fos = FileOutputStream(file)
            // Quality 90 of 100; an existing file is overwritten.
            resource.compress(Bitmap.CompressFormat.JPEG, 90, fos)
            fos.close()
            delegate.apiCompleted(true)
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            delegate.apiCompleted(false)
        }

    }
}
