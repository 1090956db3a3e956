/*
 * Posts or cancels system notifications from NotificationData. sendNotification cancels when both
 * title and body are null. Otherwise it gets a builder from getNotificationBuilder, which on API
 * 26+ first registers the given or default channel. It then picks a colour by night mode, lays the
 * body out line by line in an InboxStyle, and attaches a PendingIntent from getPendingIntent that
 * opens MainActivity with the url. Notifications are keyed by the group tag plus the id, so a
 * later message with the same pair replaces or removes the earlier one.
 */
package com.fennolia.patient.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import com.fennolia.patient.R
import com.fennolia.patient.activities.MainActivity
import com.fennolia.patient.model.Config

class NotificationService(private val context: Context) {
    private fun getNotificationManager(): NotificationManager {
        return context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    private fun getNotificationBuilder(channel: NotificationChannelData?): Notification.Builder {
        val notificationManager = getNotificationManager()
        val notificationBuilder: Notification.Builder

        // Channels exist only from API 26; below that the builder is created without a channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // When the message named no channel, a default channel built from string resources is
            // used.
            val finalChannel = channel ?: NotificationChannelData(
                id = context.resources.getString(R.string.default_notification_channel_id),
                name = context.resources.getString(R.string.default_notification_channel_name),
                importance = NotificationManager.IMPORTANCE_DEFAULT,
            )

            val notificationChannel = NotificationChannel(
                finalChannel.id,
                finalChannel.name,
                finalChannel.importance
            )
            finalChannel.description?.let { notificationChannel.description = it }
            // This runs on every post; re-creating an existing channel id updates its name and
            // description, but the importance stays as first registered.
            notificationManager.createNotificationChannel(notificationChannel)
            notificationBuilder = Notification.Builder(context, notificationChannel.id)
        } else {
            notificationBuilder = Notification.Builder(context)
        }

        return notificationBuilder
    }

    private fun getPendingIntent(url: String): PendingIntent {
        // A tap opens MainActivity carrying the target address in the "url" extra.
        val intent = Intent(context, MainActivity::class.java).apply {
            putExtra("url", url)
        }
        // The request code comes from the url, so each url keeps its own PendingIntent and a tap
        // opens that notification's url. FLAG_IMMUTABLE is required from API 31.
        return PendingIntent.getActivity(
            context.applicationContext,
            url.hashCode(),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    fun sendNotification(notificationData: NotificationData) {
        val notificationManager = getNotificationManager()

        with(notificationData) {
            if (title == null && body == null) {
                // A message with neither title nor body acts as a cancel for the notification with
                // the same group tag and id; a null group cancels an untagged one.
                notificationManager.cancel(group, id)
            } else {
                // Without a url, a tap falls back to the base address from Config.
                val finalUrl = url ?: Config.INITIAL_URL

                val notificationBuilder = getNotificationBuilder(channel)

                // Uses the lighter primary colour when the current configuration is in night mode.
                val color = if ((context.resources.configuration.uiMode and
                            Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
                ) context.getColor(R.color.primary_light) else
                    context.getColor(R.color.primary)

                // A body of "a \n b" becomes the rows "a" and "b" in the InboxStyle; no body gives
                // an empty style.
                val lines = body?.split("\n")?.map { it.trim() } ?: listOf()
                val style = Notification.InboxStyle()
                lines.forEach { style.addLine(it) }

                notificationBuilder
                    .setSmallIcon(R.drawable.ic_status)
                    .setColor(color)
                    .setContentIntent(getPendingIntent(finalUrl))
                    .setStyle(style)
                    .setAutoCancel(true)

                // Title, text and group are set only when present, so null fields leave the
                // builder's defaults.
                title?.let { notificationBuilder.setContentTitle(it) }
                body?.let { notificationBuilder.setContentText(it) }
                group?.let { notificationBuilder.setGroup(it) }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // setColorized is available only from API 26.
                    notificationBuilder.setColorized(true)
                }

                // The tag and id together identify the notification and match the cancel call
                // above, so a later message with the same pair replaces this one.
                notificationManager.notify(group, id, notificationBuilder.build())
            }
        }
    }
}
