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
 * Posts the user's profile picture, located through the APIClient, as the raw request body.
 */
class UserPictureUploadRequest(url: String, private val client: APIClient, private val context: Context, listener: Response.Listener<String>, errorListener: Response.ErrorListener) : StringRequest(Request.Method.POST, url, listener, errorListener) {

    override fun getBodyContentType(): String {
        return "image/jpeg"
    }

    override fun getBody(): ByteArray {
        val filename = client.getProfilePicturePath(context)
        val f = File(filename)

        // The buffer is sized from the file length; a missing picture fails to open below.
        val input = ByteArray(f.length().toInt())
        try {
            val fis = BufferedInputStream(FileInputStream(f))
            // A single read call; an error is logged and fails the upload.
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
