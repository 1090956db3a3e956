/*
 * Drives MainActivity under Robolectric and checks how it sets up its WebView, picks the URL to
 * open, switches views as page callbacks arrive, and handles retry, pull-to-refresh, back, outside
 * links and file uploads. Each test starts a fresh activity through launch, then calls the
 * WebView's clients or the activity directly, the way the WebView and the system would. Results
 * are read from Robolectric shadows: the last loaded URL, counts of reload and goBack calls, and
 * activities started. The main looper is advanced in one place only, where the loading view is
 * hidden after a delay.
 */
package com.fennolia.patient.activities

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.fennolia.patient.R
import com.fennolia.patient.model.LoadingState
import com.fennolia.patient.web.ChromeClient
import com.fennolia.patient.web.ViewClient
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Root the activity opens by default; the tests expect it whenever a requested URL is refused
     * or absent.
     */
    private val portal = "https://portal.clinic.example"
    private val app = RuntimeEnvironment.getApplication()

    /**
     * setClass keeps the caller's action, data and extras but points the intent at MainActivity;
     * setup() runs create, start and resume, so the controller holds a resumed activity whose
     * first load is already issued.
     */
    private fun launch(intent: Intent = Intent()) =
        Robolectric.buildActivity(MainActivity::class.java, intent.setClass(app, MainActivity::class.java)).setup()

    private val MainActivity.web get() = findViewById<WebView>(R.id.appWebView)
    /**
     * URL of the last loadUrl call recorded by the WebView's shadow, not a page that actually
     * finished loading.
     */
    private val MainActivity.loaded get() = shadowOf(web).lastLoadedUrl
    private fun MainActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Minimal request for the clients: mainFrame false marks a sub-resource such as an image,
     * whose errors the page-load test expects to be ignored.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * A DNS lookup failure, the kind reported when the host can't be reached.
     */
    private val error = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "host lookup failed"
    }

    @Test
    fun startSetsUpWebViewAndLoadsPortal() {
        val activity = launch().get()
        val settings = activity.web.settings
        assertEquals(portal, activity.loaded)
        assertEquals("Patient Portal/1.0 (Android ${Build.VERSION.RELEASE}; ${Build.MODEL})", settings.userAgentString)
        assertTrue(settings.javaScriptEnabled && settings.domStorageEnabled)
        assertTrue(shadowOf(activity.web).webViewClient is ViewClient)
        assertTrue(shadowOf(activity.web).webChromeClient is ChromeClient)
        assertNotNull(shadowOf(activity.web).getJavascriptInterface("nativeBridge"))
        // Right after setup no page callback has run yet, so only the loading view shows.
        assertTrue(activity.shown(R.id.loadingView))
        assertFalse(activity.shown(R.id.errorView) || activity.shown(R.id.swipeRefreshLayout))
    }

    @Test
    fun opensPortalLinksOnlyAtLaunchAndWhileRunning() {
        // A browsable VIEW intent for a portal path must resolve to MainActivity, which needs a
        // matching intent filter in the manifest.
        val view = Intent(Intent.ACTION_VIEW, Uri.parse("$portal/b")).addCategory(Intent.CATEGORY_BROWSABLE)
        assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(view, 0)!!.activityInfo.name)
        // With both the url extra and a data URI present, the extra wins: /a opens, not /b.
        assertEquals("$portal/a", launch(Intent(view).putExtra("url", "$portal/a")).get().loaded)

        // Without the extra, the intent's data URI is the page opened.
        val controller = launch(view)
        assertEquals("$portal/b", controller.get().loaded)
        // Pairs of link and expected URL: an https link on the portal host opens as is, while
        // plain http or another host falls back to the root, so both scheme and host must match
        // the portal.
        val links = listOf("$portal/c" to "$portal/c", "http://portal.clinic.example/d" to portal,
            "https://other.example/e" to portal)
        for ((link, opened) in links) {
            controller.newIntent(Intent().putExtra("url", link))
            assertEquals(opened, controller.get().loaded)
        }
        // A new intent with no url returns to the root rather than keeping the current page.
        controller.newIntent(Intent())
        assertEquals(portal, controller.get().loaded)
    }

    @Test
    fun pageLoadCallbacksSwitchStatesAndViews() {
        val activity = launch().get()
        val client = shadowOf(activity.web).webViewClient
        // A main-frame error followed by onPageFinished must end in ERROR, not SUCCESS, so the
        // error has to be remembered until the page finishes.
        client.onReceivedError(activity.web, request(portal), error)
        client.onPageFinished(activity.web, portal)
        assertEquals(LoadingState.ERROR, activity.loadingState)
        assertTrue(activity.shown(R.id.errorView))
        assertFalse(activity.shown(R.id.loadingView) || activity.shown(R.id.swipeRefreshLayout))

        // Starting a new load clears the error state and shows the loading view again.
        client.onPageStarted(activity.web, portal, null)
        assertEquals(LoadingState.LOADING, activity.loadingState)
        assertTrue(activity.shown(R.id.loadingView))
        assertFalse(activity.shown(R.id.errorView))
        // A failed sub-resource doesn't fail the page.
        client.onReceivedError(activity.web, request("$portal/logo.png", mainFrame = false), error)
        client.onPageFinished(activity.web, portal)
        assertEquals(LoadingState.SUCCESS, activity.loadingState)
        // On success the loading view still shows next to the page and disappears only after 600
        // ms of main-thread time pass.
        assertTrue(activity.shown(R.id.swipeRefreshLayout) && activity.shown(R.id.loadingView))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertFalse(activity.shown(R.id.loadingView) || activity.shown(R.id.errorView))

        // An error with no onPageStarted before it leaves SUCCESS in place.
        client.onReceivedError(activity.web, request(portal), error)
        client.onPageFinished(activity.web, portal)
        assertEquals(LoadingState.SUCCESS, activity.loadingState)
    }

    @Test
    fun retryButtonLoadsPortalRoot() {
        val activity = launch(Intent().putExtra("url", "$portal/a")).get()
        // Retry opens the portal root, not the URL the activity was launched with.
        activity.findViewById<Button>(R.id.retryButton).performClick()
        assertEquals(portal, activity.loaded)
    }

    @Test
    fun swipeReloadsPage() {
        val activity = launch().get()
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        // Reads the refresh listener the activity registered on the layout through its private
        // field and fires it, as a pull gesture would.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // A swipe reloads the current page rather than loading the root again.
        assertEquals(1, shadowOf(activity.web).reloadInvocations)
    }

    @Test
    fun backGoesBackInHistoryElseFinishes() {
        val activity = launch().get()
        // setCanGoBack fakes history: with history, back steps into it and the activity stays
        // open; without it, the activity finishes.
        shadowOf(activity.web).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadowOf(activity.web).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(activity.web).setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun otherHostsOpenOutsideTheApp() {
        val activity = launch().get()
        val client = shadowOf(activity.web).webViewClient
        // false lets the WebView load a portal URL itself, and nothing is started outside the app.
        assertFalse(client.shouldOverrideUrlLoading(activity.web, request("$portal/x")))
        assertNull(shadowOf(app).nextStartedActivity)
        // A subdomain counts as another host: its URL goes out in an ACTION_VIEW intent, and true
        // stops the WebView loading it.
        assertTrue(client.shouldOverrideUrlLoading(activity.web, request("https://sub.portal.clinic.example/x")))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://sub.portal.clinic.example/x", started.dataString)
        // From here startActivity throws when no activity resolves the intent, so a scheme nothing
        // handles must still be consumed without the exception escaping the client.
        shadowOf(app).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(activity.web, request("nohandler:x")))
    }

    @Test
    fun fileChooserAnswersThePageOnce() {
        val activity = launch().get()
        val chooser = Intent(Intent.ACTION_GET_CONTENT)
        // The client reads only createIntent; the other members just satisfy the abstract class.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun createIntent() = chooser
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
        }
        val answers = mutableListOf<Array<Uri>?>()
        val file = Uri.parse("content://files/1")
        // Two rounds on one activity: a picked file, then a cancel with no data.
        for ((resultCode, data) in listOf(Activity.RESULT_OK to Intent().setData(file), Activity.RESULT_CANCELED to null)) {
            // true tells the WebView that the app will answer the callback itself.
            assertTrue(shadowOf(activity.web).webChromeClient.onShowFileChooser(activity.web, { answers.add(it) }, params))
            val started = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
            // Delivers the chooser's result to the activity's launcher, which must answer the
            // callback and clear it after every result, whether a file or a cancel.
            shadowOf(activity).receiveResult(started.intent, resultCode, data)
            assertNull(activity.fileUploadCallback)
        }
        assertEquals(2, answers.size)
        // A cancel is answered with null, not an empty array, and each chooser gets exactly one
        // answer.
        assertArrayEquals(arrayOf(file), answers[0])
        assertNull(answers[1])
    }
}
