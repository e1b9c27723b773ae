/*
 * Immutable support-message record with a status and three timestamps; repliedAtMillis defaults to
 * 0L when omitted.
 */
package com.syvitix.rideracceptor

data class SupportMessage(
    val id: String,
    val userMessage: String,
    val adminReply: String,
    val status: String,
    val createdAtMillis: Long,
    val updatedAtMillis: Long,
    val repliedAtMillis: Long = 0L
)
