package com.syvitix.rideracceptor

import android.content.Context
import android.net.Uri
import android.os.Looper
import com.google.firebase.FirebaseApp
import com.google.firebase.Timestamp
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.messaging.FirebaseMessaging
import java.util.Date
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlanRepositoryTest {
    private val context = RuntimeEnvironment.getApplication()
    private val repo = PlanRepository(context)

    @Test
    fun signUpStoresTheProfileWithTheGivenCountryOrMx() {
        // The country " us " is stored trimmed and upper-cased as US; the second sign-up passes no
        // country and gets MX.
        val email = signUp(" us ")
        val user = document("users", repo.currentUserId())!!
        assertEquals(repo.currentUserId(), user["uid"])
        assertEquals(email, user["userEmail"])
        assertEquals("password", user["authProvider"])
        assertEquals("US", user["userCountry"])

        signUp()
        assertEquals("MX", document("users", repo.currentUserId())!!["userCountry"])

        assertEquals("The email address is already in use by another account.",
            run { onDone, onError -> repo.createAccountWithEmail(email, PASSWORD, onDone, onError) })
        assertFalse(repo.hasSignedInUser())
    }

    @Test
    fun signInWithEmailTakesTheRightPasswordOnly() {
        val email = signUp()
        repo.signOut()
        assertEquals(DONE, run { onDone, onError -> repo.signInWithEmail(" $email ", PASSWORD, onDone, onError) })
        assertEquals(email, repo.currentUserEmail())

        // A wrong password reaches onError with Auth's message and leaves no user; currentUserId
        // is then the empty string, not null.
        val refused = run { onDone, onError -> repo.signInWithEmail(email, "wrong-password", onDone, onError) }
        assertTrue(refused.startsWith("The password is invalid"))
        assertFalse(repo.hasSignedInUser())
        assertEquals("", repo.currentUserId())
    }

    @Test
    fun signInWithCredentialSignsInAndSyncsTheProvider() {
        val email = "google-${UUID.randomUUID()}@example.com"
        assertEquals(DONE, run { onDone, onError -> repo.signInWithCredential(AuthCredential("google.com", email), onDone, onError) })
        assertEquals(email, repo.currentUserEmail())
        assertEquals("google.com", document("users", repo.currentUserId())!!["authProvider"])
    }

    @Test
    fun sessionEndsWithSignOut() {
        assertTrue(repo.isConfigured())
        val email = signUp()
        assertTrue(repo.hasSignedInUser())
        assertEquals(email, repo.currentUserEmail())
        assertTrue(repo.currentUserId().isNotEmpty())

        repo.signOut()
        assertFalse(repo.hasSignedInUser())
        assertEquals("", repo.currentUserEmail())
        assertEquals("", repo.currentUserId())
        // Once signed out, ensureReady answers through onError with its login message instead of
        // calling onDone.
        assertEquals("Please login first", run { onDone, onError -> repo.ensureReady(onDone, onError) })
    }

    @Test
    fun notificationTokenIsSavedOnceAndNeverBlank() {
        signUp()
        val installationToken = FirebaseMessaging.getInstance().token.result
        // device-token is saved twice but must appear once in fcmTokens; the blank save at the end
        // must change nothing that the assertions read.
        repo.saveSupportNotificationToken("device-token")
        repo.saveSupportNotificationToken("device-token")
        repo.registerSupportNotificationToken()
        // Lets any main-looper work that registerSupportNotificationToken posted finish before the
        // blank save.
        idle()
        repo.saveSupportNotificationToken("  ")

        val user = document("users", repo.currentUserId())!!
        assertEquals(listOf(installationToken, "device-token"), user["fcmTokens"])
        assertEquals(installationToken, user["lastFcmToken"])
        assertEquals("android", user["fcmPlatform"])
    }

    @Test
    fun phoneAndCountryUpdatesAreCleanedBeforeTheyAreSaved() {
        signUp()
        val uid = repo.currentUserId()
        // The number typed with +52 and spaces is saved as the ten digits 5512345678; "55 1234"
        // has too few digits, is refused, and leaves the saved number as it was.
        assertEquals(DONE, run { onDone, onError -> repo.updateUserPhone("+52 55 1234 5678", onDone, onError) })
        assertEquals("Enter a valid 10 digit phone number",
            run { onDone, onError -> repo.updateUserPhone("55 1234", onDone, onError) })
        assertEquals("5512345678", document("users", uid)!!["userPhone"])

        // The country is trimmed and upper-cased both in the user document and in the user_country
        // preference.
        assertEquals(DONE, run { onDone, onError -> repo.updateUserCountry(" ca ", onDone, onError) })
        assertEquals("CA", document("users", uid)!!["userCountry"])
        assertEquals("CA", savedCountry())
    }

    @Test
    fun listenPlanFollowsTheUsersDocumentUntilReleased() {
        repo.signOut()
        FirebaseAuth.getInstance(FirebaseApp.getInstance())
            .createUserWithEmailAndPassword("no-document-${UUID.randomUUID()}@example.com", PASSWORD)
        val statuses = mutableListOf<PlanStatus>()
        repo.listenPlan({ statuses += it }, { fail(it) })
        idle()
        // With no profile document, listenPlan reports exactly one inactive status and no error.
        assertEquals(listOf(PlanStatus.inactive()), statuses)

        signUp("us")
        val uid = repo.currentUserId()
        repo.listenPlan({ statuses += it }, { fail(it) })
        // The expiry is one hour ahead, so the plan reads as active, with the exact millisecond
        // expiry and the US country given at sign-up.
        val expires = System.currentTimeMillis() + 3_600_000
        adminWrite(uid, mapOf("planId" to "1_day", "planExpiresAt" to Timestamp(Date(expires)), "paymentStatus" to "approved"))
        idle()
        with(statuses.last()) {
            assertTrue(active)
            assertEquals("1_day", planId)
            assertEquals("Active Plan", planTitle)
            assertEquals(expires, expiresAtMillis)
            assertEquals("US", userCountry)
        }
        assertEquals("US", savedCountry())

        // paymentStatus "paused" alone turns the plan off and sets planPaused, even though the
        // expiry is still ahead.
        adminWrite(uid, mapOf("paymentStatus" to "paused"))
        idle()
        assertFalse(statuses.last().active)
        assertTrue(statuses.last().planPaused)

        // planPaused is written as false while paymentStatus is still "paused", and the status
        // then reports not paused; the suspended account keeps the plan inactive.
        adminWrite(uid, mapOf("planPaused" to false, "accountStatus" to "suspended"))
        idle()
        assertFalse(statuses.last().active)
        assertFalse(statuses.last().planPaused)

        // After release, a further write to the document adds no status, so release has stopped
        // the plan listener.
        repo.release()
        val heard = statuses.size
        adminWrite(uid, mapOf("accountStatus" to "active"))
        idle()
        assertEquals(heard, statuses.size)
    }

    @Test
    fun remainingTextCountsDownToTheExpiry() {
        assertEquals("No active plan", repo.remainingText(PlanStatus.inactive()))
        val active = PlanStatus.inactive().copy(active = true)
        // 90_061_500 ms is 86_400_000 (1d) + 3_600_000 (1h) + 60_000 (1m) + 1_000 (1s) + 500. The
        // extra 500 ms covers the time between computing the expiry and formatting it, so the
        // seconds still read 1.
        assertEquals("1d 1h 1m 1s left",
            repo.remainingText(active.copy(expiresAtMillis = System.currentTimeMillis() + 90_061_500)))
        // With less than a day left the day part is dropped but hours stay: 120_500 ms reads as 0h
        // 2m 0s.
        assertEquals("0h 2m 0s left",
            repo.remainingText(active.copy(expiresAtMillis = System.currentTimeMillis() + 120_500)))
        assertEquals("Expired", repo.remainingText(active.copy(expiresAtMillis = System.currentTimeMillis() - 1)))
    }

    @Test
    fun supportMessagesAreSentAndHeardNewestFirst() {
        signUp()
        // The text is trimmed before the five-character check, so "  hi  " counts as two
        // characters and is refused.
        assertEquals("Write your issue in at least 5 characters",
            run { onDone, onError -> repo.sendSupportMessage("  hi  ", onDone, onError) })
        val heard = mutableListOf<List<SupportMessage>>()
        repo.listenSupportMessages({ heard += it }, { fail(it) })
        idle()
        // A user with no messages hears an empty list at once.
        assertEquals(emptyList<SupportMessage>(), heard.last())

        assertEquals(DONE, run { onDone, onError -> repo.sendSupportMessage("First problem", onDone, onError) })
        // The pause makes the two messages' times differ, so the newest-first order is fixed.
        Thread.sleep(5)
        assertEquals(DONE, run { onDone, onError -> repo.sendSupportMessage("  Second problem ", onDone, onError) })
        // The second message is heard first and trimmed, and each new message starts with status
        // open.
        assertEquals(listOf("Second problem", "First problem"), heard.last().map { it.userMessage })
        assertEquals("open", heard.last().first().status)
    }

    @Test
    fun paymentRequestsKeepOnlyTheGivenProofAndMarkTheUserPending() {
        signUp()
        val uid = repo.currentUserId()
        // plans[2] is the 7_days plan, as the link test also shows.
        val plan = repo.plans[2]
        // The first request gives no proof (empty text, null fields), and its name, UTR, phone and
        // driver id carry spaces that the repository must trim.
        assertEquals(DONE, run { onDone, onError ->
            repo.createPaymentRequest(plan, " Ana Payer ", " UTR1 ", "", null, null, null, null, null,
                " Ana ", " 5512345678 ", " D-1 ", onDone, onError)
        })
        assertEquals(DONE, run { onDone, onError ->
            repo.createPaymentRequest(plan, "Ana Payer", "UTR2", "paid 99", 99, "receipt.jpg", "Rider Acceptor",
                "Ana", "2026-12-01", "Ana", "5512345678", "D-1", onDone, onError)
        })

        val requests = paymentRequests(uid)
        assertEquals(2, requests.size)
        with(requests[0]) {
            assertEquals("UTR1", this["utr"])
            assertEquals("Ana Payer", this["payerName"])
            assertEquals(plan.id, this["planId"])
            assertEquals("pending", this["status"])
            assertFalse(keys.any { it.startsWith("proof") })
        }
        with(requests[1]) {
            assertEquals("paid 99", this["proofText"])
            assertEquals(99, this["proofAmount"])
            assertEquals("2026-12-01", this["proofDate"])
        }
        // Each request also marks the user document pending with the plan's id and price, and
        // stores the driver id trimmed.
        val user = document("users", uid)!!
        assertEquals("pending", user["paymentStatus"])
        assertEquals(plan.id, user["pendingPlanId"])
        assertEquals(plan.price, user["pendingPrice"])
        assertEquals("D-1", user["userDriverId"])
    }

    @Test
    fun clearPendingPaymentRemovesOnlyThePendingFields() {
        signUp()
        val uid = repo.currentUserId()
        // Pending fields are written next to an unrelated phone, so that clearing must delete the
        // former and keep the latter.
        adminWrite(uid, mapOf("paymentStatus" to "pending", "pendingPlanId" to "7_days", "pendingAmount" to "3.99",
            "pendingGateway" to "paypal", "userPhone" to "5512345678"))
        assertEquals(DONE, run { onDone, onError -> repo.clearPendingPayment(onDone, onError) })

        val user = document("users", uid)!!
        // paymentStatus becomes none and the deleted fields are absent, so reading them gives
        // null.
        assertEquals("none", user["paymentStatus"])
        assertNull(user["pendingPlanId"])
        assertNull(user["pendingAmount"])
        assertNull(user["pendingGateway"])
        assertEquals("5512345678", user["userPhone"])
    }

    @Test
    fun refreshPaymentConfigTakesTheServersPricesForKnownPlans() {
        withPaymentsServer {
            signUp()
            // A fresh account defaults to MX, the only country priced here, so the server's answer
            // is taken: MercadoPago becomes mercadopago and mxn becomes MXN.
            assertEquals(DONE, await { onDone, onError -> repo.refreshPaymentConfig(onDone, onError) })
            with(repo.paymentConfig) {
                assertEquals("mercadopago", gateway)
                assertEquals("MXN", currency)
                assertEquals("MX", country)
                // The server also prices 2_days, but only 1_day and 7_days are kept, so only the
                // repository's own plan ids survive.
                assertEquals(setOf("1_day", "7_days"), planAmounts.keys)
            }
            assertEquals("25", repo.paymentAmount(repo.plans[1]))
            // The text puts a dollar sign before the amount even though the currency is MXN.
            assertEquals("$25", repo.paymentAmountText(repo.plans[1]))
            // plans[0] has no server amount, so it falls back to its usdPrice, 0.99.
            assertEquals("0.99", repo.paymentAmount(repo.plans[0]))
        }
    }

    @Test
    fun refreshPaymentConfigFallsBackToUsdPaypalWhenTheServerRefuses() {
        withPaymentsServer {
            signUp("us")
            // The server answers 404 for US, yet onDone still comes, with PayPal, USD, every plan
            // at its usdPrice, and the account's own country.
            assertEquals(DONE, await { onDone, onError -> repo.refreshPaymentConfig(onDone, onError) })
            with(repo.paymentConfig) {
                assertEquals("paypal", gateway)
                assertEquals("USD", currency)
                assertEquals("US", country)
                assertEquals(repo.plans.associate { it.id to it.usdPrice }, planAmounts)
            }
        }
    }

    @Test
    fun websitePaymentUrlCarriesThePlanPriceAndUserAtTheSetServer() {
        withPaymentsServer { server ->
            signUp()
            // Refreshing first makes the link carry the MX gateway, currency and prices.
            await { onDone, onError -> repo.refreshPaymentConfig(onDone, onError) }
            var link = ""
            // link is read with no idle or wait, so createWebsitePaymentUrl calls back before it
            // returns.
            repo.createWebsitePaymentUrl(repo.plans[2], " Ana ", " 5512345678 ", " D-1 ", { link = it }, { fail(it) })
            val url = Uri.parse(link)
            // The part before ? is the set server's address plus /rider-pay.html; the amount is
            // the MX price of 7_days, and the name, phone and driver id arrive trimmed.
            assertEquals("${server.address}/rider-pay.html", link.substringBefore("?"))
            assertEquals("7_days", url.getQueryParameter("planId"))
            assertEquals("99", url.getQueryParameter("amount"))
            assertEquals("MXN", url.getQueryParameter("currency"))
            assertEquals("mercadopago", url.getQueryParameter("gateway"))
            assertEquals("Ana", url.getQueryParameter("name"))
            assertEquals("5512345678", url.getQueryParameter("phone"))
            assertEquals("D-1", url.getQueryParameter("driverId"))
            assertEquals(repo.currentUserEmail(), url.getQueryParameter("email"))
            assertEquals("MX", url.getQueryParameter("country"))
        }
    }

    @Test
    fun verifyPaymentOrderReadsTheServersAnswerEvenForUnknownOrders() {
        withPaymentsServer { server ->
            server.addOrder("order-1", "paypal")
            server.pay("order-1")
            // The empty gateway argument is not what the result shows: a known order takes its
            // gateway from the server's answer.
            assertEquals(PaymentCheckResult("PAID", true, "paypal"), check("order-1", ""))
            // An unknown order still comes through the result callback, not onError, and with
            // gateway cashfree, since the server's 404 body names no gateway.
            assertEquals(PaymentCheckResult("NOT_FOUND", false, "cashfree"), check("order-2", ""))
            // Unlike check this does not wait, so "" only means that no callback with text came
            // during one idle of the looper.
            assertEquals("", run { onDone, onError -> repo.verifyPaymentOrder(" ", "paypal", { onDone() }, onError) })
        }
    }

    @Test
    fun verifyCashfreeOrderGivesTheStatusAndActivation() {
        withPaymentsServer { server ->
            server.addOrder("cf-1", "cashfree")
            var answer: Pair<String, Boolean>? = null
            repo.verifyCashfreeOrder("cf-1", { status, activated -> answer = status to activated }, { fail(it) })
            awaitUntil { answer != null }
            // A cashfree order that was never paid comes back as ACTIVE and not activated.
            assertEquals("ACTIVE" to false, answer)
        }
    }

    /** Starts the payments stand-in with MX prices and points the app's setting at it. */
    private fun withPaymentsServer(test: (PaymentsServer) -> Unit) {
        // 2_days is priced here although the repository keeps no such plan, which the refresh test
        // relies on.
        val prices = PaymentsServer.CountryPrices("MercadoPago", "Mercado Pago", "mxn",
            mapOf("1_day" to "25", "7_days" to "99", "2_days" to "45"))
        val server = PaymentsServer(mapOf("MX" to prices)).start()
        context.getSharedPreferences("rider_acceptor", Context.MODE_PRIVATE).edit()
            .putString("payment_server", server.address).commit()
        // The server is stopped even when the test fails, so its port and thread do not outlive
        // the test.
        try {
            test(server)
        } finally {
            server.stop()
        }
    }

    /**
     * Waits up to ten seconds for the answer, since it comes from another thread rather than from
     * one idle; any error fails the test.
     */
    private fun check(orderId: String, gateway: String): PaymentCheckResult {
        var result: PaymentCheckResult? = null
        repo.verifyPaymentOrder(orderId, gateway, { result = it }, { fail(it) })
        awaitUntil { result != null }
        return result!!
    }

    /** Like [run], for calls that answer from a thread of their own. */
    private fun await(call: (() -> Unit, (String) -> Unit) -> Unit): String {
        // Empty means "no answer yet", so an error with an empty message would look like silence
        // and time out.
        var outcome = ""
        call({ outcome = DONE }, { outcome = it })
        awaitUntil { outcome.isNotEmpty() }
        return outcome
    }

    private fun signUp(country: String? = null): String {
        val email = "rider-${UUID.randomUUID()}@example.com"
        assertEquals(DONE, run { onDone, onError ->
            if (country == null) repo.createAccountWithEmail(email, PASSWORD, onDone, onError)
            else repo.createAccountWithEmail(email, PASSWORD, country, onDone, onError)
        })
        return email
    }

    /** Runs a call and the main looper; gives DONE, the error message, or "" when neither callback came. */
    private fun run(call: (() -> Unit, (String) -> Unit) -> Unit): String {
        // Only callbacks that have come by the end of one idle count; later answers are lost,
        // which is why payment-server calls use await.
        var outcome = ""
        call({ outcome = DONE }, { outcome = it })
        idle()
        return outcome
    }

    /**
     * getInstance throws unless the default FirebaseApp was already initialized by the time this
     * runs.
     */
    private fun db() = FirebaseFirestore.getInstance(FirebaseApp.getInstance())

    /** Writes a user's document as the admin side would. */
    private fun adminWrite(uid: String, fields: Map<String, Any>) {
        db().collection("users").document(uid).set(fields, SetOptions.merge())
    }

    private fun document(collection: String, id: String): Map<String, Any?>? {
        var data: Map<String, Any?>? = null
        // The listener's first delivery is posted to the main looper, so idling lets it set data
        // before removal; data stays null when the document does not exist.
        db().collection(collection).document(id).addSnapshotListener { snapshot, _ -> data = snapshot?.data }
            .also { idle() }.remove()
        return data
    }

    private fun paymentRequests(uid: String): List<Map<String, Any?>> {
        var requests = emptyList<Map<String, Any?>>()
        // The query keeps only the documents whose uid equals the given one, in the order they
        // were added.
        db().collection("paymentRequests").whereEqualTo("uid", uid)
            .addSnapshotListener { snapshot, _ -> requests = snapshot!!.documents.map { it.data!! } }
            .also { idle() }.remove()
        return requests
    }

    private fun savedCountry() =
        context.getSharedPreferences("rider_acceptor", Context.MODE_PRIVATE).getString("user_country", null)

    private companion object {
        // A marker that run and await return when onDone was called.
        const val DONE = "done"
        const val PASSWORD = "secret-123"
    }
}

/** Idles the main looper until [done], for at most ten seconds; the example waits with it too. */
internal fun awaitUntil(done: () -> Boolean) {
    // Sleeps 10 ms between idles so that other threads can post their answers; after the deadline
    // a final check decides, failing with the message.
    val deadline = System.currentTimeMillis() + 10_000
    while (!done() && System.currentTimeMillis() < deadline) {
        Thread.sleep(10)
        idle()
    }
    assertTrue("no reply within ten seconds", done())
}

internal fun idle() = shadowOf(Looper.getMainLooper()).idle()
