/*
 * Copies a file's bytes into a destination, creating missing parent folders and the file first and
 * overwriting existing content.
 */
package com.syvovel.dailysalesrecord.extensions

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.channels.FileChannel

fun File.copyTo(destFile: File ) {
    if (!destFile.parentFile.exists()) {
        destFile.parentFile.mkdirs()
    }

    if(!destFile.exists()) {
        destFile.createNewFile()
    }

    var src: FileChannel? = null
    var dst: FileChannel? = null
    try {
        src = FileInputStream(this).channel
        dst = FileOutputStream(destFile).channel
        dst!!.transferFrom(src!!, 0, src.size())
    } finally {
        src?.close()
        dst?.close()
    }
}
