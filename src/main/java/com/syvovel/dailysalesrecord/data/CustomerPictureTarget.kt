/*
 * Saves a Glide-loaded bitmap as a JPEG at the customer's photo path and tells the BoolDelegate
 * whether it worked: false when loading fails or the file can't be opened, true after the write.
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

class CustomerPictureTarget(private val customer: Customer, private val context: Context, private val delegate: BoolDelegate) : SimpleTarget<Bitmap>() {
    override fun onLoadFailed(errorDrawable: Drawable?) {
        delegate.apiCompleted(false)
    }

    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {

            val path = customer.getPhotoPath(context)
            val file = File(path)
            // Missing parent folders are created first, since FileOutputStream does not create
            // them.
            file.parentFile.mkdirs()
            try {
                val fos = FileOutputStream(file)
                // JPEG at quality 90 of 100, overwriting any earlier photo at that path.
                resource.compress(Bitmap.CompressFormat.JPEG, 90, fos)
                fos.close()
                delegate.apiCompleted(true)
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
                delegate.apiCompleted(false)
            }
        }

}
