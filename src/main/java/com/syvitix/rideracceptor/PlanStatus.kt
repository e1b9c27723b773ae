/*
 * Immutable snapshot of one user's plan, payment, account, profile and pending-order state. Only
 * the first seven fields must be given; the rest fall back to defaults.
 */
package com.syvitix.rideracceptor

data class PlanStatus(
    val active: Boolean,
    val planId: String,
    val planTitle: String,
    val expiresAtMillis: Long,
    val paymentStatus: String,
    val accountStatus: String,
    val planPaused: Boolean,
    val userName: String = "",
    val userEmail: String = "",
    val userPhone: String = "",
    val userDriverId: String = "",
    val userCountry: String = "MX",
    val pendingCashfreeOrderId: String = "",
    val pendingPaymentOrderId: String = "",
    val pendingGateway: String = "paypal",
    val pendingCurrency: String = "USD",
    val pendingAmount: String = ""
) {
    companion object {
        /**
         * Builds a status with active false, expiry 0, account "active" and not paused. Every
         * other field keeps its default, so callers may pass only paymentStatus.
         */
        fun inactive(paymentStatus: String = "none") = PlanStatus(
            active = false, planId = "", planTitle = "No active plan",
            expiresAtMillis = 0L, paymentStatus = paymentStatus,
            accountStatus = "active", planPaused = false
        )
    }
}
