/*
 * Carries a token and a request source for an ad detail request; the source defaults to APP.
 */
package com.selvetix.group.model.dto

data class AdDetailRequest (var token:String="",var source:String="APP")
