package com.syvovel.dailysalesrecord.data

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException

/**
 * Posts the CSV report at the given path as the raw request body.
 */
class ReportUploadRequest(url: String, private val path: String, listener: Response.Listener<String>, errorListener: Response.ErrorListener) : StringRequest(Request.Method.POST, url, listener, errorListener) {

    override fun getBodyContentType(): String {
        return "text/csv"
    }

    override fun getBody(): ByteArray {
        val f = File(path)

        // A missing file fails to open below, and so the upload fails.
        val input = ByteArray(f.length().toInt())
        try {
            val fis = BufferedInputStream(FileInputStream(f))
            // One read call; any IOException is logged and fails the upload.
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
