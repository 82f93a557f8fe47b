/*
 * Holds an ad's target URL and its image URLs, both defaulting to empty.
 */
package com.selvetix.group.model.dto

data class AdDetailBean(var adsUrl :String="",var imageUrls:List<String> = arrayListOf())
