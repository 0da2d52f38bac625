/*
 * Receives a bitmap loaded by Glide, saves it as a PNG at the logo path, and reports through a
 * BoolDelegate: true once written, false when loading fails or the file can't be opened.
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

class CompanyLogoTarget(private val context: Context, private val delegate: BoolDelegate) : SimpleTarget<Bitmap>() {
    override fun onLoadFailed(errorDrawable: Drawable?) {
        delegate.apiCompleted(false)	        }

    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                val path = APIClient.getLogoPath(context)
                val file = File(path)
                // Creates any missing parent folders so FileOutputStream can open the file.
                file.parentFile.mkdirs()
                try {
                    val fos = FileOutputStream(file)
                    // PNG is lossless, so the quality value 90 has no effect.
                    resource.compress(Bitmap.CompressFormat.PNG, 90, fos)
                    fos.close()
                    delegate.apiCompleted(true)
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                    delegate.apiCompleted(false)
                }
    }
}
