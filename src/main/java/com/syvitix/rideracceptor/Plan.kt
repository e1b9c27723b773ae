/*
 * Immutable plan record, where minutes and usdPrice are optional with defaults.
 */
package com.syvitix.rideracceptor

data class Plan(val id: String, val title: String, val days: Int, val price: Int, val minutes: Int = 0, val usdPrice: String = "")
