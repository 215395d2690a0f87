/*
 * Describes one product: activeDroid flag, droidProductId, a BrandmojiLogo, and bgr_color and
 * text_color kept as strings.
 */
package com.privavo.brandmoji.beans

data class BrandmojiProduct(
   val name: String,
   val activeDroid : Boolean,
   val droidProductId : String,
   val logo : BrandmojiLogo,
   val bgr_color: String,
   val text_color : String
)
