// Stand-in for Firebase Cloud Messaging's client, which needs Google Play services and Google's servers:
// the device token is made once per app run.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    val token: Task<String>
        get() = Tasks.forResult(deviceToken)

    companion object {
        private val deviceToken = UUID.randomUUID().toString()
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
