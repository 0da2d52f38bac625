// Stand-in for the esafirm image picker, which no registry here serves: an image that the user
// picked, by its file path.
package com.esafirm.imagepicker.model

class Image(@JvmField val path: String) {
    fun getPath(): String = path
}
