/*
 * Holds one brand's display fields; purchaseInfo, installed and downloading are mutable and
 * default to null, false and false.
 */
package com.privavo.brandmoji.beans

data class Brand(val id: String, val name: String, val price: String, val bgColor: Int,
                 val fgColor: Int, val logoUrl: String, var purchaseInfo : String? = null, var installed : Boolean = false, var downloading : Boolean = false)
