package com.syvitix.rideracceptor

/**
 * The defaults hold until refreshPaymentConfig completes: PayPal secure checkout in USD for MX, with
 * no plan amounts, so paymentAmount falls back to each plan's usdPrice.
 */
data class PaymentConfig(
    val gateway: String = "paypal",
    val gatewayLabel: String = "PayPal secure checkout",
    val currency: String = "USD",
    val country: String = "MX",
    val planAmounts: Map<String, String> = emptyMap()
)
