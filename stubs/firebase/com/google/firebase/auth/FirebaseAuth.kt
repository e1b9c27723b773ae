// Stand-in for Firebase Authentication (Google's sign-in service, not served here): accounts live
// in memory, with one current user per app. Tasks are real play-services-tasks Tasks.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.util.UUID

/** What a provider's sign-in gives the app: in the stand-in, the provider id and the account's email. */
class AuthCredential(val provider: String, val email: String)

class UserInfo(val providerId: String)

class FirebaseUser(val uid: String, val email: String?, val providerData: List<UserInfo>) {
    val isAnonymous = false
    val displayName: String? = null
}

class AuthResult(val user: FirebaseUser)

class FirebaseAuth private constructor() {
    private val users = mutableMapOf<String, FirebaseUser>()
    private val passwords = mutableMapOf<String, String>()

    var currentUser: FirebaseUser? = null
        private set

    fun signOut() {
        currentUser = null
    }

    /**
     * No email format or password length check here; the SDK refuses passwords under six
     * characters.
     */
    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        if (email in users) return failure("The email address is already in use by another account.")
        passwords[email] = password
        return signIn(newUser(email, "password").also { users[email] = it })
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val user = users[email] ?: return failure("There is no user record corresponding to this identifier.")
        if (passwords[email] != password) return failure("The password is invalid or the user does not have a password.")
        return signIn(user)
    }

    /** Signs in the credential's account, making it with the credential's provider on first use. */
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> =
        signIn(users.getOrPut(credential.email) { newUser(credential.email, credential.provider) })

    private fun newUser(email: String, providerId: String) =
        FirebaseUser(UUID.randomUUID().toString(), email, listOf(UserInfo("firebase"), UserInfo(providerId)))

    private fun signIn(user: FirebaseUser): Task<AuthResult> {
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    private fun failure(message: String): Task<AuthResult> = Tasks.forException(Exception(message))

    companion object {
        private val instances = mutableMapOf<FirebaseApp, FirebaseAuth>()

        fun getInstance(app: FirebaseApp): FirebaseAuth = instances.getOrPut(app) { FirebaseAuth() }
    }
}
