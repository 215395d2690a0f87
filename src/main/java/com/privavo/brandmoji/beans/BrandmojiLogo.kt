/*
 * Pairs a logo name with its url; each BrandmojiProduct holds one as its logo.
 */
package com.privavo.brandmoji.beans

data class BrandmojiLogo(
    val name: String,
    val url: String
)
