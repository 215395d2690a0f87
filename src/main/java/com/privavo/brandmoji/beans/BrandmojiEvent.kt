/*
 * Groups an event's timestamp, md5, platform and app_bundle with its BrandmojiInfo list.
 */
package com.privavo.brandmoji.beans

data class BrandmojiEvent(
    val timestamp: Long,
    val md5 : String,
    val platform : String,
    val app_bundle : String,
    val brandmojis : List<BrandmojiInfo>
)
