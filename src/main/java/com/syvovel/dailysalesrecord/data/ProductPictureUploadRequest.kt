package com.syvovel.dailysalesrecord.data

import android.content.Context

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException

/**
 * Posts the product's saved photo as the raw request body.
 */
class ProductPictureUploadRequest(url: String, private val product: Product, private val context: Context, listener: Response.Listener<String>, errorListener: Response.ErrorListener) : StringRequest(Request.Method.POST, url, listener, errorListener) {

    override fun getBodyContentType(): String {
        return "image/jpeg"
    }

    override fun getBody(): ByteArray {
        val filename = product.getPhotoPath(context)
        val f = File(filename)

        // The path is resolved when the body is built, not when the request is created, so the
        // latest saved file is sent.
        val input = ByteArray(f.length().toInt())
        try {
            val fis = BufferedInputStream(FileInputStream(f))
            // One read call; an IOException is logged and fails the upload.
            fis.read(input, 0, input.size)
            fis.close()
        } catch (e: IOException) {
            e.printStackTrace()
            // Volley hands the failure to the error listener instead of posting the buffer
            throw e
        }

        return input
    }
}
