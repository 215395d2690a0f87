/*
 * Describes one file by productSet and ext; isGif matches ext against "gif" ignoring case.
 */
package com.privavo.brandmoji.beans

data class BrandmojiInfo(
    val file : String,
    val productSet: String,
    val ext: String
) {
    fun isGif() : Boolean {
        return ext.toLowerCase() == "gif"
    }
}
