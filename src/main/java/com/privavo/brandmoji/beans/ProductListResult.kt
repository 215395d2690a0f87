/*
 * Wraps a list of BrandmojiProduct entries under the field name results.
 */
package com.privavo.brandmoji.beans

data class ProductListResult (
    val results : List<BrandmojiProduct>
)
