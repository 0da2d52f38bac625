package com.syvovel.dailysalesrecord.extensions

import java.security.MessageDigest

// Lower-case hex MD5 of the UTF-8 bytes, as the server keeps passwords
fun String.md5(): String {
    return MessageDigest.getInstance("MD5").digest(toByteArray()).joinToString("") { String.format("%02x", it) }
}
