/*
 * Checks the push path end to end under Robolectric. It covers the page asking for push through
 * the nativeBridge JavaScript interface and getting the device token back. It also covers messages
 * reaching NotificationMessagingService and becoming notifications on channels built from their
 * data, taps reopening MainActivity, and pushes that tell the open page to refetch. Messages are
 * plain string maps handed straight to onMessageReceived, and replies to the page are read as the
 * last JavaScript the WebView evaluated. Both helpers idle the main looper after each call, so
 * queued main-thread work has run before anything is asserted.
 */
package com.fennolia.patient.services

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.os.Parcel
import android.webkit.WebView
import com.fennolia.patient.R
import com.fennolia.patient.activities.MainActivity
import com.fennolia.patient.model.Config
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config as RobolectricConfig

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val portal = "https://portal.clinic.example"
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Getters fetch the manager and its shadow anew on each use, so every read sees the current
     * state of the notification service.
     */
    private val manager get() = app.getSystemService(NotificationManager::class.java)
    private val notifications get() = shadowOf(manager)

    private fun launch(intent: Intent = Intent()) =
        Robolectric.buildActivity(MainActivity::class.java, intent.setClass(app, MainActivity::class.java)).setup()

    private val MainActivity.web get() = shadowOf(findViewById<WebView>(R.id.appWebView))

    /** Calls window.nativeBridge.postMessage as the page's script does, then lets the main thread run. */
    private fun MainActivity.post(json: String) {
        val bridge = web.getJavascriptInterface("nativeBridge")
        // The bridge object's class need not be public, so postMessage is looked up by name and
        // made accessible before the raw JSON string is passed to it.
        bridge.javaClass.getMethod("postMessage", String::class.java).apply { isAccessible = true }.invoke(bridge, json)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Delivers a push message to the app's messaging service as Firebase Cloud Messaging does. */
    private fun push(vararg data: Pair<String, String>) {
        // setupService creates the service and runs onCreate before the message arrives; each push
        // gets a new service instance.
        Robolectric.setupService(NotificationMessagingService::class.java).onMessageReceived(RemoteMessage(mapOf(*data)))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun requestPushSendsDeviceTokenToPage() {
        // Permission is granted up front so requestPush needs no system prompt.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val activity = launch().get()
        activity.post("""{"esData":{"event":"requestPush"}}""")
        val token = FirebaseMessaging.getInstance().token.result
        // Reply format: the token inside a registerDevice event with service fcm, passed to
        // window.postMessage as one evaluated script.
        assertEquals("""window.postMessage({"esData":{"event":"registerDevice","params":{"token":"$token","service":"fcm"}}})""",
            activity.web.lastEvaluatedJavascript)
    }

    @Test
    fun requestPushDeniedMalformedOrUnknownSendsNothing() {
        val activity = launch().get()
        // Without the permission, requestPush asks the system for POST_NOTIFICATIONS, and a denial
        // must send nothing.
        activity.post("""{"esData":{"event":"requestPush","params":{}}}""")
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // JSON missing its closing brace and an unknown event name must both be dropped without a
        // reply, even with the permission now held.
        activity.post("""{"esData":{"event":"requestPush","params":{}""")
        activity.post("""{"esData":{"event":"unknown","params":{}}}""")
        assertNull(activity.web.lastEvaluatedJavascript)
    }

    @Test
    fun pushPostsNotificationOnItsChannel() {
        // Each data key fills one notification field; the tag is the group and the id is the hash
        // of the id string, so this one is found as tag g with id "7".hashCode().
        push("id" to "7", "group" to "g", "title" to "Title", "body" to "one\n two", "url" to "$portal/a",
            "channelId" to "high", "channelName" to "High", "channelDescription" to "About", "channelImportance" to "high")
        val notification = notifications.getNotification("g", "7".hashCode())
        assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("one\n two", notification.extras.getString(Notification.EXTRA_TEXT))
        // Body lines are split on newlines and trimmed, so the body "one", newline, " two" gives
        // the lines one and two.
        assertArrayEquals(arrayOf("one", "two"), notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES))
        assertEquals(R.drawable.ic_status, notification.smallIcon.resId)
        assertEquals(app.getColor(R.color.primary), notification.color)
        assertEquals("g", notification.group)
        assertEquals("high", notification.channelId)
        // The channel is created from the message's channel fields before the notification is
        // posted on it.
        val channel = manager.getNotificationChannel("high")
        assertEquals("High" to "About", channel.name to channel.description)

        // Importance text maps high to HIGH and low to LOW, and anything else, such as x, falls
        // back to DEFAULT.
        push("id" to "8", "title" to "t", "channelId" to "low", "channelName" to "Low", "channelImportance" to "low")
        push("id" to "9", "title" to "t", "channelId" to "other", "channelName" to "Other", "channelImportance" to "x")
        val importances = listOf("high", "low", "other").map {
            manager.getNotificationChannel(it).importance
        }
        assertEquals(listOf(NotificationManager.IMPORTANCE_HIGH, NotificationManager.IMPORTANCE_LOW,
            NotificationManager.IMPORTANCE_DEFAULT), importances)
    }

    @Test
    @RobolectricConfig(qualifiers = "night")
    fun pushWithoutChannelUsesDefaultChannelAndNightColour() {
        // With no channel fields the channel id comes from the default_notification_channel_id
        // string, and with no group the tag is null; in night mode the colour is primary_light
        // instead of primary.
        push("id" to "1", "body" to "text")
        val notification = notifications.getNotification(null, "1".hashCode())
        assertEquals(app.getString(R.string.default_notification_channel_id), notification.channelId)
        assertEquals(app.getColor(R.color.primary_light), notification.color)
    }

    @Test
    fun pushWithoutTitleAndBodyCancelsAndEmptyPushDoesNothing() {
        push("id" to "1", "group" to "g", "title" to "t")
        push("id" to "2", "group" to "g", "title" to "t")
        // A push with an id but no title or body cancels the notification with that id and group,
        // and a push with no data posts and cancels nothing, so only id 2 remains.
        push("id" to "1", "group" to "g")
        push()
        assertEquals(listOf("2".hashCode()), notifications.activeNotifications.map { it.id })
    }

    @Test
    fun notificationDataSurvivesParcel() {
        val channel = NotificationChannelData("c", "C", null, NotificationManager.IMPORTANCE_LOW)
        // Round trip over a parcel for a fully filled record and for one with only an id, so null
        // and default fields must be written and read back too; the channel's null description
        // checks the same for channels.
        for (data in listOf(NotificationData(channel, 1, "g", "t", "b", "u", listOf("a", "b")), NotificationData(id = 2))) {
            val parcel = Parcel.obtain()
            data.writeToParcel(parcel, 0)
            parcel.setDataPosition(0)
            assertEquals(data, NotificationData.createFromParcel(parcel))
            parcel.recycle()
        }
    }

    @Test
    fun tapOpensMainActivityOnTheNotificationsOwnUrl() {
        push("id" to "1", "title" to "A", "url" to "$portal/a")
        push("id" to "2", "title" to "B", "url" to "$portal/b")
        push("id" to "3", "title" to "C")
        // Reads the intent that a tap would send, as saved in the notification's PendingIntent.
        fun tap(id: String) = shadowOf(notifications.getNotification(null, id.hashCode()).contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap("1").component!!.className)
        assertEquals("$portal/a", launch(tap("1")).get().web.lastLoadedUrl)
        // Each notification keeps its own url, so a later push doesn't overwrite an earlier one's
        // intent; with no url the tap opens Config.INITIAL_URL.
        assertEquals("$portal/b", tap("2").getStringExtra("url"))
        assertEquals(Config.INITIAL_URL, tap("3").getStringExtra("url"))
    }

    @Test
    fun pushWithQueryKeyInvalidatesPageQueries() {
        val activity = launch().get()
        // The query key is split on slashes with empty parts dropped, so a//b/ becomes [a, b]; it
        // travels in a broadcast limited to the app's package, and the resumed activity passes it
        // on as an invalidateQueries message.
        push("id" to "1", "title" to "t", "query_key" to "a//b/")
        assertEquals(app.packageName, shadowOf(app).broadcastIntents.last().`package`)
        assertEquals("""window.postMessage({"esData":{"event":"invalidateQueries","params":{"queryKey":["a","b"]}}})""",
            activity.web.lastEvaluatedJavascript)
    }

    @Test
    fun pushWithoutQueryKeyOrWhilePausedLeavesPageAlone() {
        val controller = launch()
        // Without query_key there is nothing to send to the page.
        push("id" to "1", "title" to "t")
        // Once paused, the activity no longer passes query invalidations on, so the second push
        // leaves no script either.
        controller.pause()
        push("id" to "2", "title" to "t", "query_key" to "a")
        assertNull(controller.get().web.lastEvaluatedJavascript)
    }
}
