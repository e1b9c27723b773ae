// Stand-in for Firebase Cloud Messaging (Google's push service, not served here): one token per
// installation, handed back in a real play-services-tasks Task.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    private val installationToken = UUID.randomUUID().toString()

    /**
     * Already complete here; the SDK's task may finish later.
     */
    val token: Task<String>
        get() = Tasks.forResult(installationToken)

    companion object {
        private val instance = FirebaseMessaging()

        fun getInstance(): FirebaseMessaging = instance
    }
}
