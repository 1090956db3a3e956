/*
 * Turns incoming Firebase data messages into NotificationData, posts or cancels the notification
 * through NotificationService, and broadcasts the same object within the app. Messages with an
 * empty data map are ignored. deserializeNotification builds a channel only when both channelId
 * and channelName are present. The resulting object is both displayed and attached as a Parcelable
 * extra.
 */
package com.fennolia.patient.services

import android.app.NotificationManager
import android.content.Intent
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class NotificationMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        if (remoteMessage.data.isEmpty()) {
            return
        }

        with(remoteMessage.data) {
            val notificationData = deserializeNotification(this)

            // deserializeNotification always returns an object, so this block runs for every
            // message that has data.
            notificationData?.let {
                val notificationService = NotificationService(this@NotificationMessagingService)
                notificationService.sendNotification(it)

                // The same data is also broadcast so a registered receiver can react; the action
                // string must match that receiver's filter, and the package keeps it inside this app.
                val i = Intent("main_activity_broadcasts")
                i.setPackage(packageName)
                i.putExtra("notification_data", it)
                sendBroadcast(i)
            }
        }
    }

    private fun deserializeNotification(data: Map<String, String>): NotificationData? {
        val channelId = data["channelId"]
        val channelName = data["channelName"]

        var channel: NotificationChannelData? = null

        channelId?.let {
            channelName?.let {
                // Importance stays DEFAULT unless the value is exactly "high" or "low"; for
                // example, "High" or "urgent" keep DEFAULT.
                var channelImportance = NotificationManager.IMPORTANCE_DEFAULT
                data["channelImportance"]?.let {
                    channelImportance = when (it) {
                        "high" -> NotificationManager.IMPORTANCE_HIGH
                        "low" -> NotificationManager.IMPORTANCE_LOW
                        else -> NotificationManager.IMPORTANCE_DEFAULT
                    }
                }

                channel = NotificationChannelData(
                    id = channelId,
                    name = channelName,
                    description = data["channelDescription"],
                    importance = channelImportance,
                )
            }
        }

        // The string id is hashed into the Int that notify and cancel need, so the same id string
        // always targets the same notification; a missing id gives -1. A query_key of "a//b/"
        // splits into a, "", b, "" and the filter keeps [a, b].
        return NotificationData(
            channel = channel,
            id = data["id"]?.hashCode() ?: -1,
            group = data["group"],
            title = data["title"],
            body = data["body"],
            url = data["url"],
            queryKey = data["query_key"]?.split("/")?.filter { it.trim() != "" },
        )
    }
}
