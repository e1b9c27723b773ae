/*
 * Connects the app to Firebase Auth and Firestore for rider sign-in, the per-user profile
 * document, plan status, support messages and payment requests. It also calls a payments server
 * over HTTP for pricing and order status. Every public method except paymentAmount,
 * paymentAmountText, remainingText, verifyPaymentOrder and release goes through configureFirebase,
 * which gets or initializes the default FirebaseApp and refreshes the auth and db fields; most
 * then pass ensureReady, which also requires a non-anonymous user. Results return through
 * onDone/onError callbacks, and the two HTTP calls post theirs back to the main looper. The
 * "rider_acceptor" preferences hold the user's country, which is written at signup, on country
 * update and on every plan snapshot, and read wherever a request needs a country.
 */
package com.syvitix.rideracceptor

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.Timestamp
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.SetOptions
import com.google.firebase.messaging.FirebaseMessaging
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class PlanRepository(private val context: Context) {
    /**
     * auth and db stay null until configureFirebase runs, so every use goes through a ?. chain; a
     * null here silently skips the Firestore call.
     */
    private var auth: FirebaseAuth? = null
    private var db: FirebaseFirestore? = null
    /**
     * Holds at most one live snapshot listener of each kind: listenPlan and listenSupportMessages
     * remove the old registration before storing a new one, and release clears both.
     */
    private var planListener: ListenerRegistration? = null
    private var supportListener: ListenerRegistration? = null
    /**
     * Written only by refreshPaymentConfig, from its worker thread. paymentAmount and
     * createWebsitePaymentUrl read it, so before the first refresh they see PaymentConfig's
     * default values.
     */
    var paymentConfig = PaymentConfig()
        private set

    /**
     * Each id is the key looked up in the server's "plans" JSON and in countryPaymentConfig, so an
     * id must match the server's key for a server amount to apply.
     */
    val plans = listOf(
        Plan("12_hours", "12 Hours Plan", 0, 16, 720, "0.99"),
        Plan("1_day", "1 Day Plan", 1, 25, 0, "1.49"),
        Plan("7_days", "7 Days Plan", 7, 99, 0, "3.99"),
        Plan("15_days", "15 Days Plan", 15, 189, 0, "5.99"),
        Plan("30_days", "30 Days Plan", 30, 289, 0, "8.99"),
        Plan("1_year", "1 Year Plan", 365, 987, 0, "59.99")
    )

    /**
     * Returns false while any of the three required resource strings, after trimming, still starts
     * with the case-sensitive "PASTE_" prefix; the storage bucket is not checked.
     */
    fun isConfigured(): Boolean {
        val api = firebaseValue(R.string.firebase_api_key)
        val appId = firebaseValue(R.string.firebase_application_id)
        val projectId = firebaseValue(R.string.firebase_project_id)
        return !(api.startsWith("PASTE_") || appId.startsWith("PASTE_") || projectId.startsWith("PASTE_"))
    }

    /**
     * Gate used by most operations: it configures Firebase, then rejects both no user and an
     * anonymous user with "Please login first". onReady runs synchronously on the caller's thread,
     * and nothing is posted.
     */
    fun ensureReady(onReady: () -> Unit, onError: (String) -> Unit) {
        if (!configureFirebase(onError)) return
        val currentAuth = auth ?: run {
            onError("Firebase Auth unavailable")
            return
        }
        if (currentAuth.currentUser == null || currentAuth.currentUser?.isAnonymous == true) {
            onError("Please login first")
            return
        }
        onReady()
    }

    /**
     * A null user makes the comparison null == false, so "no user" and "anonymous user" both
     * return false.
     */
    fun hasSignedInUser(): Boolean {
        // The empty error handler swallows the missing-config message, so these getters quietly
        // return defaults (false or "") instead of reporting.
        if (!configureFirebase {}) return false
        return auth?.currentUser?.isAnonymous == false
    }

    /**
     * Empty when Firebase is unconfigured, nobody is signed in, or the account has no email;
     * listenPlan and createWebsitePaymentUrl fall back to this value.
     */
    fun currentUserEmail(): String {
        if (!configureFirebase {}) return ""
        return auth?.currentUser?.email.orEmpty()
    }

    fun currentUserId(): String {
        if (!configureFirebase {}) return ""
        return auth?.currentUser?.uid.orEmpty()
    }

    fun signOut() {
        if (!configureFirebase {}) return
        auth?.signOut()
    }

    fun signInWithEmail(email: String, password: String, onDone: () -> Unit, onError: (String) -> Unit) {
        if (!configureFirebase(onError)) return
        // Signing out before the attempt means a failed login leaves no user signed in, rather
        // than the previous session.
        auth?.signOut()
        // The email is trimmed but the password is passed as typed. On success the profile merge
        // must finish before onDone runs.
        auth?.signInWithEmailAndPassword(email.trim(), password)
            ?.addOnSuccessListener { syncCurrentUserProfile(onDone, onError) }
            ?.addOnFailureListener { onError(it.message ?: "Login failed") }
    }

    fun createAccountWithEmail(email: String, password: String, onDone: () -> Unit, onError: (String) -> Unit) {
        // Overload that uses "MX" as the country.
        createAccountWithEmail(email, password, "MX", onDone, onError)
    }

    fun createAccountWithEmail(email: String, password: String, country: String, onDone: () -> Unit, onError: (String) -> Unit) {
        if (!configureFirebase(onError)) return
        auth?.signOut()
        auth?.createUserWithEmailAndPassword(email.trim(), password)
            ?.addOnSuccessListener {
                // The country is saved locally right after the account exists, so selectedCountry
                // returns it even if the later Firestore country write fails.
                context.getSharedPreferences("rider_acceptor", Context.MODE_PRIVATE)
                    .edit()
                    .putString("user_country", normalizeCountry(country))
                    .apply()
                // Runs in order: profile merge, then the country write, then onDone. A failure at
                // either step reaches onError after the account has already been created.
                syncCurrentUserProfile({ updateUserCountry(country, onDone, onError) }, onError)
            }
            ?.addOnFailureListener { onError(it.message ?: "Signup failed") }
    }

    /**
     * Unlike the email methods, this one does not sign out before signing in.
     */
    fun signInWithCredential(credential: AuthCredential, onDone: () -> Unit, onError: (String) -> Unit) {
        if (!configureFirebase(onError)) return
        auth?.signInWithCredential(credential)
            ?.addOnSuccessListener { syncCurrentUserProfile(onDone, onError) }
            ?.addOnFailureListener { onError(it.message ?: "Google login failed") }
    }

    /**
     * Merges uid, email, provider and a server timestamp into users/{uid}, so plan and payment
     * fields written elsewhere survive. The provider is the first providerData entry whose id
     * isn't "firebase"; with only that entry present it records "email".
     */
    fun syncCurrentUserProfile(onDone: () -> Unit, onError: (String) -> Unit) {
        ensureReady({
            val user = auth?.currentUser ?: run {
                onError("User unavailable")
                return@ensureReady
            }
            val profile = mapOf(
                "uid" to user.uid,
                "userEmail" to user.email.orEmpty(),
                "authProvider" to (user.providerData.firstOrNull { it.providerId != "firebase" }?.providerId ?: "email"),
                "updatedAt" to FieldValue.serverTimestamp()
            )
            db?.collection("users")
                ?.document(user.uid)
                ?.set(profile, SetOptions.merge())
                ?.addOnSuccessListener {
                    // Token registration is started but not awaited, so onDone does not depend on
                    // it succeeding.
                    registerSupportNotificationToken()
                    onDone()
                }
                ?.addOnFailureListener { onError(it.message ?: "Profile sync failed") }
        }, onError)
    }

    /**
     * Passes an empty error handler to ensureReady, so a missing login or config does nothing; the
     * token fetch has no failure listener either.
     */
    fun registerSupportNotificationToken() {
        ensureReady({
            FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
                saveSupportNotificationToken(token)
            }
        }, {})
    }

    /**
     * Needs only a current user, not a non-anonymous one as ensureReady does. arrayUnion adds the
     * token only if it is absent, while lastFcmToken is always overwritten with this one.
     */
    fun saveSupportNotificationToken(token: String) {
        if (token.isBlank()) return
        if (!configureFirebase({})) return
        val user = auth?.currentUser ?: return
        db?.collection("users")
            ?.document(user.uid)
            ?.set(
                mapOf(
                    "fcmTokens" to FieldValue.arrayUnion(token),
                    "lastFcmToken" to token,
                    "fcmPlatform" to "android",
                    "fcmUpdatedAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp()
                ),
                SetOptions.merge()
            )
    }

    fun updateUserPhone(phone: String, onDone: () -> Unit, onError: (String) -> Unit) {
        ensureReady({
            val uid = auth?.currentUser?.uid ?: run {
                onError("User ID unavailable")
                return@ensureReady
            }
            // Strips every non-digit, then keeps the last ten, so a leading country code is
            // dropped: "+1 (555) 123-4567" gives 11 digits and then "5551234567"; input with fewer
            // than ten digits is rejected.
            val cleanPhone = phone.replace(Regex("\\D"), "").takeLast(10)
            if (cleanPhone.length != 10) {
                onError("Enter a valid 10 digit phone number")
                return@ensureReady
            }
            db?.collection("users")
                ?.document(uid)
                ?.set(
                    mapOf(
                        "uid" to uid,
                        "userPhone" to cleanPhone,
                        "updatedAt" to FieldValue.serverTimestamp()
                    ),
                    SetOptions.merge()
                )
                ?.addOnSuccessListener { onDone() }
                ?.addOnFailureListener { onError(it.message ?: "Phone update failed") }
        }, onError)
    }

    /**
     * Reports an error and returns false only when the config still holds placeholders.
     * FirebaseApp.getInstance throws when no default app exists, and the catch then initializes
     * one from the resource strings. auth and db are re-read from the app on every call.
     */
    private fun configureFirebase(onError: (String) -> Unit): Boolean {
        if (!isConfigured()) {
            onError("Firebase config missing")
            return false
        }
        val app = try {
            FirebaseApp.getInstance()
        } catch (_: Throwable) {
            FirebaseApp.initializeApp(context, firebaseOptions())
        }
        auth = FirebaseAuth.getInstance(app)
        db = FirebaseFirestore.getInstance(app)
        return true
    }

    /**
     * Converts every change to users/{uid} into a PlanStatus, and a missing document yields
     * PlanStatus.inactive(). Calling this again replaces the earlier listener, so only the latest
     * onChange keeps receiving updates.
     */
    fun listenPlan(onChange: (PlanStatus) -> Unit, onError: (String) -> Unit) {
        ensureReady({
            val uid = auth?.currentUser?.uid ?: run {
                onError("User ID unavailable")
                return@ensureReady
            }
            planListener?.remove()
            planListener = db?.collection("users")
                ?.document(uid)
                ?.addSnapshotListener { snapshot, error ->
                    if (error != null) {
                        onError(error.message ?: "Plan listener failed")
                        return@addSnapshotListener
                    }
                    val data = snapshot?.data
                    if (data == null) {
                        onChange(PlanStatus.inactive())
                        return@addSnapshotListener
                    }
                    // A missing or non-Timestamp expiry becomes 0, which is always in the past, so
                    // the plan reads as inactive.
                    val expires = (data["planExpiresAt"] as? Timestamp)?.toDate()?.time ?: 0L
                    val accountStatus = data["accountStatus"] as? String ?: "active"
                    val paymentStatus = data["paymentStatus"] as? String ?: "none"
                    // An explicit planPaused flag wins; otherwise the payment status decides.
                    val paused = (data["planPaused"] as? Boolean) ?: (paymentStatus == "paused")
                    // All three conditions must hold. active is computed only when a snapshot
                    // arrives, so it stays true past expiry until the next snapshot; remainingText
                    // rechecks the clock and then shows "Expired".
                    val active = expires > System.currentTimeMillis()
                        && !paused
                        && accountStatus != "suspended"
                    // A missing or non-two-character country becomes "MX", and this normalized
                    // value is also what gets saved locally below.
                    val country = normalizeCountry(data["userCountry"] as? String ?: "MX")
                    // pendingAmount accepts either a number or a string: a stored 8.99 becomes
                    // "8.99", a stored 10 becomes "10", and any other type becomes "".
                    onChange(
                        PlanStatus(
                            active = active,
                            planId = data["planId"] as? String ?: "",
                            planTitle = data["planTitle"] as? String ?: if (active) "Active Plan" else "No active plan",
                            expiresAtMillis = expires,
                            paymentStatus = paymentStatus,
                            accountStatus = accountStatus,
                            planPaused = paused,
                            userName = data["userName"] as? String ?: "",
                            userEmail = data["userEmail"] as? String ?: currentUserEmail(),
                            userPhone = data["userPhone"] as? String ?: "",
                            userDriverId = data["userDriverId"] as? String ?: "",
                            userCountry = country,
                            pendingCashfreeOrderId = data["pendingCashfreeOrderId"] as? String ?: "",
                            pendingPaymentOrderId = data["pendingPaymentOrderId"] as? String ?: "",
                            pendingGateway = data["pendingGateway"] as? String ?: "cashfree",
                            pendingCurrency = data["pendingCurrency"] as? String ?: "USD",
                            pendingAmount = when (val amount = data["pendingAmount"]) {
                                is Number -> amount.toString()
                                is String -> amount
                                else -> ""
                            }
                        )
                    )
                    // Every snapshot saves the document's country, so selectedCountry() sends it.
                    context.getSharedPreferences("rider_acceptor", Context.MODE_PRIVATE)
                        .edit()
                        .putString("user_country", country)
                        .apply()
                }
        }, onError)
    }

    /**
     * Merges only uid, userCountry and updatedAt. The local preference changes only after the
     * server write succeeds, so on failure selectedCountry keeps the old value. Input is
     * normalized first: "in " becomes "IN", and "usa" becomes "MX" because it isn't two
     * characters.
     */
    fun updateUserCountry(country: String, onDone: () -> Unit, onError: (String) -> Unit) {
        ensureReady({
            val uid = auth?.currentUser?.uid ?: run {
                onError("User ID unavailable")
                return@ensureReady
            }
            val selected = normalizeCountry(country)
            db?.collection("users")
                ?.document(uid)
                ?.set(
                    mapOf(
                        "uid" to uid,
                        "userCountry" to selected,
                        "updatedAt" to FieldValue.serverTimestamp()
                    ),
                    SetOptions.merge()
                )
                ?.addOnSuccessListener {
                    context.getSharedPreferences("rider_acceptor", Context.MODE_PRIVATE)
                        .edit()
                        .putString("user_country", selected)
                        .apply()
                    onDone()
                }
                ?.addOnFailureListener { onError(it.message ?: "Country update failed") }
        }, onError)
    }

    /**
     * Uses the server amount for the plan id when one was loaded and is non-blank; otherwise it
     * uses the plan's own usdPrice.
     */
    fun paymentAmount(plan: Plan): String {
        return paymentConfig.planAmounts[plan.id].orEmpty().ifBlank { plan.usdPrice }
    }

    fun paymentAmountText(plan: Plan): String {
        val amount = paymentAmount(plan)
        // "$$amount" is a literal "$" followed by the template value, so "8.99" becomes "$8.99"
        // whatever paymentConfig.currency is.
        return "$$amount"
    }

    /**
     * Fetches the country's gateway and prices on a new thread once the login check passes. Every
     * failure after that (network, non-2xx, bad JSON) is caught and replaced with
     * countryPaymentConfig, and onDone still runs; onError only ever receives ensureReady's
     * errors.
     */
    fun refreshPaymentConfig(onDone: () -> Unit, onError: (String) -> Unit) {
        ensureReady({
            val uid = auth?.currentUser?.uid.orEmpty()
            Thread {
                try {
                    // path() sets the whole path, replacing any path already present in the server
                    // address.
                    val url = Uri.parse(paymentServer()).buildUpon()
                        .path("api/rider/payment/config")
                        .appendQueryParameter("uid", uid)
                        .appendQueryParameter("deviceId", deviceId())
                        .appendQueryParameter("country", selectedCountry())
                        .build()
                        .toString()
                    val connection = (URL(url).openConnection() as HttpURLConnection).apply {
                        requestMethod = "GET"
                        connectTimeout = 10000
                        readTimeout = 10000
                    }
                    val code = connection.responseCode
                    // Non-2xx responses are read from the error stream and parsed as JSON. The
                    // exception thrown below only sends control to the catch, which applies the
                    // fixed config.
                    val stream = if (code in 200..299) connection.inputStream else connection.errorStream
                    val body = stream.bufferedReader().use { it.readText() }
                    val json = JSONObject(body)
                    if (code !in 200..299) {
                        throw IllegalStateException(json.optString("message", "Payment config unavailable"))
                    }
                    // Missing fields take the defaults shown; gateway is lowercased and currency
                    // uppercased. Only ids in the local plans list are kept, and values are
                    // stringified: {"plans":{"7_days":79}} stores "79" for 7_days, while the other
                    // plans fall back to usdPrice in paymentAmount.
                    paymentConfig = PaymentConfig(
                        gateway = json.optString("gateway", "paypal").lowercase(Locale.ROOT),
                        gatewayLabel = json.optString("gatewayLabel", "PayPal secure checkout"),
                        currency = json.optString("currency", "USD").uppercase(Locale.ROOT),
                        country = json.optString("country", selectedCountry()),
                        planAmounts = buildMap {
                            val amounts = json.optJSONObject("plans")
                            plans.forEach { plan ->
                                amounts?.opt(plan.id)?.let { put(plan.id, it.toString()) }
                            }
                        }
                    )
                    // Posted to the main looper so callers can touch UI directly in onDone.
                    Handler(Looper.getMainLooper()).post { onDone() }
                } catch (_: Exception) {
                    // Falls back to the stored country with fixed gateway and currency, and each
                    // plan's usdPrice as its amount.
                    paymentConfig = countryPaymentConfig(selectedCountry())
                    Handler(Looper.getMainLooper()).post { onDone() }
                }
            }.start()
        }, onError)
    }

    private fun fallbackPaymentConfig(): PaymentConfig? {
        return try {
            val connection = (URL("https://ipapi.co/country_code/").openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 8000
                readTimeout = 8000
                setRequestProperty("User-Agent", "RiderAcceptAndroid/1.0")
            }
            val country = connection.inputStream.bufferedReader().use { it.readText() }.trim().uppercase(Locale.ROOT)
            if (country.isBlank() || country == "IN") return countryPaymentConfig(country.ifBlank { "MX" })
            PaymentConfig(
                gateway = "paypal",
                gatewayLabel = "PayPal secure checkout",
                currency = "USD",
                country = country,
                planAmounts = plans.associate { it.id to it.usdPrice }
            )
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Filters supportMessages by uid with no server-side order or limit. Each snapshot is mapped,
     * sorted newest first and cut to 100 on the client, and the whole list is handed to onChange.
     */
    fun listenSupportMessages(onChange: (List<SupportMessage>) -> Unit, onError: (String) -> Unit) {
        ensureReady({
            val uid = auth?.currentUser?.uid ?: run {
                onError("User ID unavailable")
                return@ensureReady
            }
            supportListener?.remove()
            supportListener = db?.collection("supportMessages")
                ?.whereEqualTo("uid", uid)
                ?.addSnapshotListener { snapshot, error ->
                    if (error != null) {
                        onError(error.message ?: "Support listener failed")
                        return@addSnapshotListener
                    }
                    // A missing or not-yet-resolved createdAt maps to 0, so such messages sort to
                    // the end of the list.
                    val messages = snapshot?.documents.orEmpty().map { document ->
                        val data = document.data.orEmpty()
                        SupportMessage(
                            id = document.id,
                            userMessage = data["userMessage"] as? String ?: "",
                            adminReply = data["adminReply"] as? String ?: "",
                            status = data["status"] as? String ?: "open",
                            createdAtMillis = (data["createdAt"] as? Timestamp)?.toDate()?.time ?: 0L,
                            updatedAtMillis = (data["updatedAt"] as? Timestamp)?.toDate()?.time ?: 0L,
                            repliedAtMillis = (data["repliedAt"] as? Timestamp)?.toDate()?.time ?: 0L
                        )
                    }.sortedByDescending { it.createdAtMillis }.take(100)
                    onChange(messages)
                }
        }, onError)
    }

    /**
     * Rejects a message shorter than 5 characters after trimming, and stores at most 800
     * characters. userName uses displayName, else the part of the email before "@" ("name@host"
     * gives "name"), else "Rider".
     */
    fun sendSupportMessage(message: String, onDone: () -> Unit, onError: (String) -> Unit) {
        ensureReady({
            val uid = auth?.currentUser?.uid ?: run {
                onError("User ID unavailable")
                return@ensureReady
            }
            val cleanMessage = message.trim()
            if (cleanMessage.length < 5) {
                onError("Write your issue in at least 5 characters")
                return@ensureReady
            }
            val user = auth?.currentUser
            val payload = hashMapOf(
                "uid" to uid,
                "userEmail" to user?.email.orEmpty(),
                "userName" to (user?.displayName ?: user?.email?.substringBefore("@") ?: "Rider"),
                "userMessage" to cleanMessage.take(800),
                "adminReply" to "",
                "status" to "open",
                "source" to "app",
                "createdAt" to FieldValue.serverTimestamp(),
                "updatedAt" to FieldValue.serverTimestamp()
            )
            db?.collection("supportMessages")
                ?.add(payload)
                ?.addOnSuccessListener { onDone() }
                ?.addOnFailureListener { onError(it.message ?: "Support message failed") }
        }, onError)
    }

    /**
     * Records a manual payment claim in paymentRequests with status "pending". Each optional proof
     * field is added only when present: proofText is cut to 2000 characters, the names and date to
     * 80, and proofAmount is stored as given.
     */
    fun createPaymentRequest(
        plan: Plan,
        payerName: String,
        utr: String,
        proofText: String,
        proofAmount: Int?,
        proofName: String?,
        proofToName: String?,
        proofFromName: String?,
        proofDate: String?,
        userName: String,
        userPhone: String,
        userDriverId: String,
        onDone: () -> Unit,
        onError: (String) -> Unit
    ) {
        ensureReady({
            val uid = auth?.currentUser?.uid ?: run {
                onError("User ID unavailable")
                return@ensureReady
            }
            val data = hashMapOf(
                "uid" to uid,
                "deviceId" to deviceId(),
                "planId" to plan.id,
                "planTitle" to plan.title,
                "days" to plan.days,
                "minutes" to plan.minutes,
                "price" to plan.price,
                "payerName" to payerName.trim(),
                "utr" to utr.trim(),
                "userName" to userName.trim(),
                "userPhone" to userPhone.trim(),
                "userDriverId" to userDriverId.trim(),
                "status" to "pending",
                "createdAt" to FieldValue.serverTimestamp(),
                "updatedAt" to FieldValue.serverTimestamp()
            )
            if (proofText.isNotBlank()) data["proofText"] = proofText.take(2000)
            if (proofAmount != null) data["proofAmount"] = proofAmount
            if (!proofName.isNullOrBlank()) data["proofName"] = proofName.take(80)
            if (!proofToName.isNullOrBlank()) data["proofToName"] = proofToName.take(80)
            if (!proofFromName.isNullOrBlank()) data["proofFromName"] = proofFromName.take(80)
            if (!proofDate.isNullOrBlank()) data["proofDate"] = proofDate.take(80)
            // The profile merge is started after the request is stored but not awaited: onDone
            // fires right away, and a failure of that merge is not reported.
            db?.collection("paymentRequests")
                ?.add(data)
                ?.addOnSuccessListener {
                    // Mark the user's profile as waiting for this payment to be reviewed.
                    db?.collection("users")
                        ?.document(uid)
                        ?.set(
                            mapOf(
                                "uid" to uid,
                                "paymentStatus" to "pending",
                                "pendingPlanId" to plan.id,
                                "pendingPlanTitle" to plan.title,
                                "pendingPrice" to plan.price,
                                "userName" to userName.trim(),
                                "userPhone" to userPhone.trim(),
                                "userDriverId" to userDriverId.trim(),
                                "updatedAt" to FieldValue.serverTimestamp()
                            ),
                            SetOptions.merge()
                        )
                    onDone()
                }
                ?.addOnFailureListener { onError(it.message ?: "Payment request failed") }
        }, onError)
    }

    /**
     * Builds the checkout page URL synchronously without writing to Firestore. Amount, currency
     * and gateway come from the current paymentConfig, so calling this before refreshPaymentConfig
     * finishes uses defaults and plan prices. "price" and "amount" carry the same value, and "v"
     * is the current time in milliseconds, so each URL differs.
     */
    fun createWebsitePaymentUrl(
        plan: Plan,
        userName: String,
        userPhone: String,
        userDriverId: String,
        onDone: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        ensureReady({
            val uid = auth?.currentUser?.uid ?: run {
                onError("User ID unavailable")
                return@ensureReady
            }
            val amount = paymentAmount(plan)
            val currency = paymentConfig.currency.uppercase(Locale.ROOT)
            val gateway = paymentConfig.gateway.lowercase(Locale.ROOT)
            val url = Uri.parse(paymentServer()).buildUpon()
                .path("rider-pay.html")
                .appendQueryParameter("uid", uid)
                .appendQueryParameter("deviceId", deviceId())
                .appendQueryParameter("planId", plan.id)
                .appendQueryParameter("planTitle", plan.title)
                .appendQueryParameter("price", amount)
                .appendQueryParameter("amount", amount)
                .appendQueryParameter("currency", currency)
                .appendQueryParameter("gateway", gateway)
                .appendQueryParameter("days", plan.days.toString())
                .appendQueryParameter("minutes", plan.minutes.toString())
                .appendQueryParameter("name", userName.trim())
                .appendQueryParameter("email", currentUserEmail())
                .appendQueryParameter("phone", userPhone.trim())
                .appendQueryParameter("driverId", userDriverId.trim())
                .appendQueryParameter("country", selectedCountry())
                .appendQueryParameter("v", System.currentTimeMillis().toString())
                .build()
                .toString()
            onDone(url)
        }, onError)
    }

    /**
     * The inactive check comes first, and an active status whose time has passed reads "Expired".
     * Smaller units use modulo: diff 90,061,000 ms gives "1d 1h 1m 1s left", and under a day the
     * "d" part is omitted ("1h 1m 1s left" for 3,661,000 ms).
     */
    fun remainingText(status: PlanStatus): String {
        if (!status.active) return "No active plan"
        val diff = status.expiresAtMillis - System.currentTimeMillis()
        if (diff <= 0) return "Expired"
        val days = TimeUnit.MILLISECONDS.toDays(diff)
        val hours = TimeUnit.MILLISECONDS.toHours(diff) % 24
        val minutes = TimeUnit.MILLISECONDS.toMinutes(diff) % 60
        val seconds = TimeUnit.MILLISECONDS.toSeconds(diff) % 60
        val prefix = if (days > 0) "${days}d " else ""
        return "${prefix}${hours}h ${minutes}m ${seconds}s left"
    }

    /**
     * Adapter with a two-value callback over verifyPaymentOrder, with the gateway fixed to
     * "cashfree".
     */
    fun verifyCashfreeOrder(orderId: String, onDone: (String, Boolean) -> Unit, onError: (String) -> Unit) {
        verifyPaymentOrder(orderId, "cashfree", { onDone(it.status, it.activated) }, onError)
    }

    /**
     * A blank order id returns at once and calls neither callback. Runs without the login check. A
     * non-2xx response with a JSON body still reaches onDone with whatever status it holds; only
     * network or parse failures reach onError.
     */
    fun verifyPaymentOrder(orderId: String, gateway: String, onDone: (PaymentCheckResult) -> Unit, onError: (String) -> Unit) {
        if (orderId.isBlank()) return
        Thread {
            try {
                // The query string is built by concatenation, with each value passed through
                // Uri.encode; a blank gateway is sent as "cashfree".
                val endpoint = "${paymentServer()}/api/rider/payment/status?order_id=${Uri.encode(orderId)}&gateway=${Uri.encode(gateway.ifBlank { "cashfree" })}"
                val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = 12000
                    readTimeout = 12000
                }
                val code = connection.responseCode
                val stream = if (code in 200..299) connection.inputStream else connection.errorStream
                val body = stream.bufferedReader().use { it.readText() }
                val json = JSONObject(body)
                // A missing status reads "UNKNOWN" and a missing activated reads false; the
                // gateway echoes the server's value when it sends one.
                val status = json.optString("status", "UNKNOWN")
                val activated = json.optBoolean("activated", false)
                val resolvedGateway = json.optString("gateway", gateway.ifBlank { "cashfree" })
                Handler(Looper.getMainLooper()).post { onDone(PaymentCheckResult(status, activated, resolvedGateway)) }
            } catch (e: Exception) {
                Handler(Looper.getMainLooper()).post { onError(e.message ?: "Payment status check failed") }
            }
        }.start()
    }

    /**
     * Sets paymentStatus to "none" and deletes each listed pending field under merge, leaving
     * every other field in place. listenPlan then reports the defaults "cashfree", "USD" and ""
     * for the deleted ones.
     */
    fun clearPendingPayment(onDone: () -> Unit, onError: (String) -> Unit) {
        ensureReady({
            val uid = auth?.currentUser?.uid ?: run {
                onError("User ID unavailable")
                return@ensureReady
            }
            db?.collection("users")
                ?.document(uid)
                ?.set(
                    mapOf(
                        "paymentStatus" to "none",
                        "pendingPlanId" to FieldValue.delete(),
                        "pendingPlanTitle" to FieldValue.delete(),
                        "pendingPrice" to FieldValue.delete(),
                        "pendingCashfreeOrderId" to FieldValue.delete(),
                        "pendingGateway" to FieldValue.delete(),
                        "pendingPaymentOrderId" to FieldValue.delete(),
                        "pendingCurrency" to FieldValue.delete(),
                        "pendingAmount" to FieldValue.delete(),
                        "updatedAt" to FieldValue.serverTimestamp()
                    ),
                    SetOptions.merge()
                )
                ?.addOnSuccessListener { onDone() }
                ?.addOnFailureListener { onError(it.message ?: "Could not reset payment") }
        }, onError)
    }

    /**
     * Removes both listeners and nulls the fields, so a second call does nothing more; the listen
     * methods can register again afterwards.
     */
    fun release() {
        planListener?.remove()
        supportListener?.remove()
        planListener = null
        supportListener = null
    }

    /**
     * Uses the same trimmed resource strings that isConfigured checks, plus the storage bucket.
     * Only called when no default FirebaseApp exists yet.
     */
    private fun firebaseOptions(): FirebaseOptions {
        return FirebaseOptions.Builder()
            .setApiKey(firebaseValue(R.string.firebase_api_key))
            .setApplicationId(firebaseValue(R.string.firebase_application_id))
            .setProjectId(firebaseValue(R.string.firebase_project_id))
            .setStorageBucket(firebaseValue(R.string.firebase_storage_bucket))
            .build()
    }

    private fun firebaseValue(id: Int): String {
        return context.getString(id).trim()
    }

    /**
     * Reads the country saved at signup, on a country update or on a plan snapshot; unset it is
     * "MX", and normalizing guards against a bad stored value.
     */
    private fun selectedCountry(): String {
        return normalizeCountry(
            context.getSharedPreferences("rider_acceptor", Context.MODE_PRIVATE)
                .getString("user_country", "MX")
                .orEmpty()
        )
    }

    /**
     * The payments server's address, from the string preference "payment_server"; unset, it is
     * "https://payments.example".
     */
    private fun paymentServer(): String {
        return context.getSharedPreferences("rider_acceptor", Context.MODE_PRIVATE)
            .getString("payment_server", "https://payments.example")
            .orEmpty()
    }

    /**
     * Trims and uppercases, and anything not exactly two characters becomes "MX": " in " gives
     * "IN", while "" and "USA" give "MX". The characters themselves are not checked, so "12"
     * passes.
     */
    private fun normalizeCountry(country: String): String {
        val clean = country.trim().uppercase(Locale.ROOT)
        return if (clean.length == 2) clean else "MX"
    }

    /**
     * Gateway and currency are fixed, and every plan's amount is its usdPrice.
     */
    private fun countryPaymentConfig(country: String): PaymentConfig {
        return PaymentConfig(
            gateway = "paypal",
            gatewayLabel = "PayPal secure checkout",
            currency = "USD",
            country = normalizeCountry(country),
            planAmounts = plans.associate { it.id to it.usdPrice }
        )
    }

    /**
     * Settings.Secure.ANDROID_ID, or "unknown-device" when the lookup returns null; the value is
     * sent with config requests, payment requests and checkout URLs.
     */
    private fun deviceId(): String {
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown-device"
    }

}
