/*
 * Pairs a PurchaseInfo string with a productId string as one immutable value.
 */
package com.privavo.brandmoji.beans

data class PurchaseRequest(
    val PurchaseInfo: String,
    val productId: String
)
