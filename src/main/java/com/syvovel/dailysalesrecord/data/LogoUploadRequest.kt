package com.syvovel.dailysalesrecord.data

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException

/**
 * Posts the PNG logo at the given path as the raw request body.
 */
class LogoUploadRequest(url: String, private val path: String, listener: Response.Listener<String>, errorListener: Response.ErrorListener) : StringRequest(Request.Method.POST, url, listener, errorListener) {

    override fun getBodyContentType(): String {
        return "image/png"
    }

    override fun getBody(): ByteArray {
        val f = File(path)

        // Sized from File.length(); an absent logo fails to open below.
        val input = ByteArray(f.length().toInt())
        try {
            val fis = BufferedInputStream(FileInputStream(f))
            // One read call; an IOException fails the upload.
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
