package com.fennolia.patient

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.webkit.WebView
import com.fennolia.patient.activities.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start, not a test: Robolectric, the Android host, starts MainActivity as the launcher does
 * (with -Durl=... as the intent's "url" extra, as a link or notification does), then this prints what
 * the app shows and writes the window to target/screen.png. Run it by name: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        System.getProperty("url")?.let { intent.putExtra("url", it) }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val webView = activity.findViewById<WebView>(R.id.appWebView)
        fun shown(id: Int) = if (activity.findViewById<View>(id).visibility == View.VISIBLE) "visible" else "hidden"

        println("Loaded URL: " + shadowOf(webView).lastLoadedUrl)
        println("User agent: " + webView.settings.userAgentString)
        println("Loading state: " + activity.loadingState)
        println("loadingView: ${shown(R.id.loadingView)}, errorView: ${shown(R.id.errorView)}, " +
            "swipeRefreshLayout: ${shown(R.id.swipeRefreshLayout)}")

        val window = activity.window.decorView
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        val png = File("target/screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: " + png.absolutePath)
    }
}
