// Stand-in for Firebase Cloud Messaging's service, which needs Google Play services and Google's servers.
// The host (here a test, as Robolectric runs the app) delivers a message by calling onMessageReceived.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    open fun onMessageReceived(remoteMessage: RemoteMessage) {}
}
