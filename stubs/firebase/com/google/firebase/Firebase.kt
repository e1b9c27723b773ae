// Stand-in for the Firebase Android SDK's app and Timestamp classes (Google's SDK is not served by
// the registries here): just the members that PlanRepository calls.
package com.google.firebase

import android.content.Context
import java.util.Date

/** One default app per process, made by initializeApp; getInstance throws until then. */
class FirebaseApp private constructor() {
    companion object {
        private var default: FirebaseApp? = null

        fun getInstance(): FirebaseApp =
            default ?: throw IllegalStateException("Default FirebaseApp is not initialized in this process.")

        fun initializeApp(context: Context, options: FirebaseOptions): FirebaseApp =
            FirebaseApp().also { default = it }
    }
}

class FirebaseOptions private constructor() {
    class Builder {
        /**
         * The setters ignore their values here, unlike the SDK's.
         */
        fun setApiKey(apiKey: String) = this
        fun setApplicationId(applicationId: String) = this
        fun setProjectId(projectId: String) = this
        fun setStorageBucket(storageBucket: String) = this
        fun build() = FirebaseOptions()
    }
}

class Timestamp(private val date: Date) {
    fun toDate(): Date = date
}
