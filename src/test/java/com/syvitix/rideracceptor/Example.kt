/*
 * Walks one rider through PlanRepository against a local PaymentsServer: sign-up, plan listening,
 * price refresh, a website payment link, a support message and an order check, printing each
 * answer. Each step sets a variable in its callback, and awaitUntil idles the main looper until
 * that variable changes, so the steps run strictly in order. Errors are only printed, so a failing
 * step shows up as a ten-second timeout.
 */
package com.syvitix.rideracceptor

import android.content.Context
import java.util.UUID
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The README's example: one rider through the data layer, in the order the app's screens call it.
 * Robolectric plays the Android host; `mvn -q test -Dtest=Example` runs it.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun oneRider() {
        val context = RuntimeEnvironment.getApplication()
        val prices = PaymentsServer.CountryPrices("MercadoPago", "Mercado Pago", "mxn",
            mapOf("1_day" to "25", "7_days" to "99"))
        val server = PaymentsServer(mapOf("MX" to prices)).start()
        // Saving the server's address under payment_server is what sends the repository's payment
        // calls to this local server.
        context.getSharedPreferences("rider_acceptor", Context.MODE_PRIVATE).edit()
            .putString("payment_server", server.address).commit()
        val repo = PlanRepository(context)
        val onError: (String) -> Unit = { println("Error: $it") }

        val email = "rider-${UUID.randomUUID()}@example.com"
        var step = ""
        repo.createAccountWithEmail(email, "secret-123", "MX", { step = "Signed up as $email" }, onError)
        awaitUntil { step.isNotEmpty() }
        println(step)

        var status: PlanStatus? = null
        repo.listenPlan({
            status = it
            println("Plan: ${it.planTitle}, payment ${it.paymentStatus}, country ${it.userCountry}")
        }, onError)
        awaitUntil { status != null }

        // step is cleared first so that the next wait is for this call's callback, not for the
        // text left by the previous step.
        step = ""
        repo.refreshPaymentConfig({ step = "Prices from ${repo.paymentConfig.gatewayLabel}:" }, onError)
        awaitUntil { step.isNotEmpty() }
        println(step)
        repo.plans.forEach { println("  ${it.title}: ${repo.paymentAmountText(it)}") }

        step = ""
        repo.createWebsitePaymentUrl(repo.plans[1], "Ana", "5512345678", "D-1",
            { step = "Website payment link: $it" }, onError)
        awaitUntil { step.isNotEmpty() }
        println(step)

        var heard = false
        repo.listenSupportMessages({ messages ->
            println("Support messages: ${messages.map { it.userMessage }}")
            heard = messages.isNotEmpty()
        }, onError)
        repo.sendSupportMessage("My payment does not show yet", {}, onError)
        awaitUntil { heard }

        // The order is paid before it is checked, so the server answers PAID, activated, with
        // gateway mercadopago.
        server.addOrder("order-1", "mercadopago")
        server.pay("order-1")
        var result: PaymentCheckResult? = null
        repo.verifyPaymentOrder("order-1", "mercadopago", { result = it }, onError)
        awaitUntil { result != null }
        println("Order order-1: $result")

        println("Time left: ${repo.remainingText(status!!)}")
        repo.release()
        server.stop()
    }
}
