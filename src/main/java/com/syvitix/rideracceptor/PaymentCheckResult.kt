package com.syvitix.rideracceptor

/**
 * What the payments server says of an order: its status, whether it activated the plan, and the
 * gateway that took it.
 */
data class PaymentCheckResult(val status: String, val activated: Boolean, val gateway: String)
