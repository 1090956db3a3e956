/*
 * Hosts the clinic portal in a single WebView and connects it to native Android features. Messages
 * flow in both directions as JSON of the form {"esData":{"event","params"}}: the page calls the
 * nativeBridge object, which passes the event to handleWebEvent, and broadcastWebEvent sends
 * events back through window.postMessage. The loadingState setter switches between the loading
 * overlay, the error overlay and the animated web content. Push setup runs as a chain: a page
 * request, then the permission check, then the token fetch, then a registerDevice event to the
 * page. While the activity is resumed, in-app broadcasts are turned into invalidateQueries events.
 */
package com.fennolia.patient.activities

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.fennolia.patient.R
import com.fennolia.patient.model.Loadable
import com.fennolia.patient.model.LoadingState
import com.fennolia.patient.services.NotificationData
import com.fennolia.patient.web.ChromeClient
import com.fennolia.patient.web.ViewClient
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.messaging.FirebaseMessaging

import org.json.JSONArray
import org.json.JSONObject

class MainActivity : AppCompatActivity(), Loadable, View.OnClickListener {
  private var webView: WebView? = null
  private var swipeRefreshLayout: SwipeRefreshLayout? = null

  // states
  var errorView: ConstraintLayout? = null
  var loadingView: ConstraintLayout? = null
  /**
   * The setter returns early when the value is unchanged, so setting SUCCESS again does not
   * restart the entrance animation. The backing field is assigned last, after the views have been
   * updated.
   */
  override var loadingState: LoadingState = LoadingState.LOADING
    set(value) {
      if (value == field) return
      if (value == LoadingState.SUCCESS) {
        swipeRefreshLayout?.isRefreshing = false
        swipeRefreshLayout?.let {
          // Content starts transparent, scaled to 1.05 and shifted 88 px down, then animates to
          // normal over 500 ms. The overlays are hidden only when the animation ends, so they
          // cover the screen until the content is in place.
          it.alpha = 0.0f
          it.scaleX = 1.05f
          it.scaleY = 1.05f
          it.translationY = 88.0f
          it.visibility = View.VISIBLE
          it.animate()
            .alpha(1.0f)
            .scaleX(1.0f)
            .scaleY(1.0f)
            .translationY(0.0f)
            .setDuration(500)
            .setListener(object : AnimatorListenerAdapter() {
              override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                it.clearAnimation()
                loadingView?.visibility = View.INVISIBLE
                errorView?.visibility = View.INVISIBLE
              }
            })
        }
      } else {
        // Any state other than SUCCESS hides the web content. LOADING also shows the refresh
        // spinner and the loading overlay, and ERROR shows the error overlay instead.
        swipeRefreshLayout?.visibility = View.INVISIBLE
        if (value == LoadingState.LOADING) {
          swipeRefreshLayout?.isRefreshing = true
          loadingView?.visibility = View.VISIBLE
          errorView?.visibility = View.INVISIBLE
        } else if (value == LoadingState.ERROR) {
          swipeRefreshLayout?.isRefreshing = false
          loadingView?.visibility = View.INVISIBLE
          errorView?.visibility = View.VISIBLE
        }
      }
      field = value
    }

  private var retryButton: Button? = null

  // file upload
  var fileUploadCallback: ValueCallback<Array<Uri>>? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_main)

    // set up views
    swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)
    webView = findViewById(R.id.appWebView)

    errorView = findViewById(R.id.errorView)
    loadingView = findViewById(R.id.loadingView)
    retryButton = findViewById(R.id.retryButton)
    retryButton?.setOnClickListener(this)

    // If the layout has no WebView, setup stops here: no settings, refresh listener or intent
    // navigation are applied.
    if (webView == null) return

    webView?.let { webView ->
      // get data we need to establish identity
      val context = applicationContext
      val packageManager: PackageManager = context.packageManager
      // API 33 and later need the PackageInfoFlags overload. Flags of 0 request no extra package
      // details.
      val packageInfo: PackageInfo = run {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          val flags = PackageManager.PackageInfoFlags.of(0L)
          packageManager.getPackageInfo(context.packageName, flags)
        } else {
          packageManager.getPackageInfo(context.packageName, 0)
        }
      }
      val appName = packageInfo.applicationInfo.loadLabel(packageManager).toString()
      val versionName = packageInfo.versionName
      val deviceInfo = "Android ${Build.VERSION.RELEASE}" +
              "; ${Build.MODEL}"
      // This replaces the whole default user agent with "<label>/<versionName> (Android <release>;
      // <model>)".
      val userAgent = "$appName/$versionName ($deviceInfo)"

      val webSettings = webView.settings
      webSettings.javaScriptEnabled = true
      webSettings.allowContentAccess = true
      webSettings.allowFileAccess = true
      webSettings.domStorageEnabled = true
      webSettings.useWideViewPort = true
      webSettings.userAgentString = userAgent
      webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW

      webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
      webView.webViewClient = ViewClient(this, "portal.clinic.example")
      webView.webChromeClient = ChromeClient()

      // The page reaches this object as window.nativeBridge. It must pass a JSON string, for
      // example {"esData":{"event":"requestPush"}}.
      webView.addJavascriptInterface(object {
        @JavascriptInterface
        public fun postMessage(json: String) {
          try {
            val data = JSONObject(json)
            // get throws if esData is missing, and the catch below drops the message. A non-object
            // esData gives a null event, which is ignored. Missing params become an empty object.
            val esData = data.get("esData") as? JSONObject
            val event = esData?.get("event") as? String
            val params = esData?.opt("params") as? JSONObject
            if (event != null) {
              handleWebEvent(event, params ?: JSONObject())
            }
          } catch (e: Exception) {
            // do nothing
          }
        }
      }, "nativeBridge")
    }

    // Pull-to-refresh reloads the current page, whereas the retry button loads the portal home.
    swipeRefreshLayout?.setOnRefreshListener {
      webView?.reload()
    }

    handleIntent(intent)
  }

  /**
   * A new intent delivered to this existing activity navigates the same WebView instead of being
   * ignored.
   */
  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    handleIntent(intent)
  }

  override fun onClick(view: View?) {
    if (view?.id == R.id.retryButton) reload()
  }

  /**
   * Back first walks the WebView history and closes the activity only when no earlier page is
   * left.
   */
  override fun onBackPressed() {
    if (webView?.canGoBack() == true) {
      webView?.goBack()
    } else {
      finish()
    }
  }

  private fun handleIntent(intent: Intent?) {
    var uri: Uri? = null

    // The "url" extra takes precedence; the intent's data URI is used only when no usable extra
    // exists.
    val path = intent?.getStringExtra("url")
    uri = if (path != null) {
      try {
        Uri.parse(path)
      } catch (e: Exception) {
        null
      }
    } else {
      null
    }
    if(uri == null) {
      val dataUri = intent?.data
      if(dataUri != null) {
        uri = dataUri
      }
    }

    if (uri != null && "https".equals(uri.scheme, ignoreCase = true) &&
      uri.host.equals("portal.clinic.example")) {
      navigateTo(uri.toString())
    } else {
      navigateTo("https://portal.clinic.example")
    }
  }

  /**
   * Retry always goes to the portal home, not to the page that failed.
   */
  private fun reload() {
    webView?.loadUrl("https://portal.clinic.example")
  }

  private fun navigateTo(url: String) {
    // An in-flight load is stopped before the new URL starts, but only while the state is LOADING.
    if (loadingState == LoadingState.LOADING) webView?.stopLoading()
    webView?.loadUrl(url)
  }

  /**
   * On API 33 and later, notifications need a runtime permission, so the token is fetched only
   * once it is granted. A denial sends nothing to the page.
   */
  private fun setupPushNotifications() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
        PackageManager.PERMISSION_GRANTED
      ) {
        requestPermissionLauncher.launch(
            Manifest.permission.POST_NOTIFICATIONS
        )
      } else {
        refreshDeviceToken()
      }
    } else {
      refreshDeviceToken()
    }
  }

  /**
   * The launcher is registered in a property initializer so that registration happens during
   * construction, before the activity starts, which the Activity Result API requires.
   */
  private val requestPermissionLauncher =
      registerForActivityResult(
          ActivityResultContracts.RequestPermission()
      ) { isGranted: Boolean ->
        if (isGranted) {
          refreshDeviceToken()
        }
      }

  /**
   * Fetches the FCM token asynchronously. A failed task is silently ignored; a success posts
   * registerDevice with {"token":…,"service":"fcm"} to the page.
   */
  private fun refreshDeviceToken() {
    FirebaseMessaging.getInstance().token.addOnCompleteListener(
        OnCompleteListener { task ->
          if (!task.isSuccessful) {
            return@OnCompleteListener
          }

          val token = task.result
          val params = JSONObject()
          params.put("token", token)
          params.put("service", "fcm")
          broadcastWebEvent("registerDevice", params)
        })
  }

  /**
   * Only notification data with a non-null queryKey is forwarded. For example, ["appointments"]
   * becomes {"queryKey":["appointments"]} in an invalidateQueries event.
   */
  private val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      val intentData: NotificationData? = if (Build.VERSION.SDK_INT >=
        Build.VERSION_CODES.TIRAMISU) {
          intent.getParcelableExtra("notification_data", NotificationData::class.java)
      } else {
          intent.getParcelableExtra("notification_data")
      }
      val queryKey: List<String>? = intentData?.queryKey
      if (queryKey != null) {
        val params = JSONObject().apply {
          put(
              "queryKey",
              JSONArray(queryKey)
          )
        }
        broadcastWebEvent("invalidateQueries", params)
      }
    }
  }

  override fun onResume() {
    super.onResume()

    // The receiver is registered in onResume and unregistered in onPause, so broadcasts sent while
    // the activity is paused are not received. RECEIVER_NOT_EXPORTED blocks other apps from
    // sending broadcasts to this receiver.
    ContextCompat.registerReceiver(
      this,
      broadcastReceiver,
      IntentFilter("main_activity_broadcasts"),
      ContextCompat.RECEIVER_NOT_EXPORTED
    )
  }

  override fun onPause() {
    super.onPause()

    unregisterReceiver(broadcastReceiver)
  }

  /**
   * Only "requestPush" is acted on; any other event name is ignored.
   */
  fun handleWebEvent(event: String, params: JSONObject) {
    when (event) {
      "requestPush" -> setupPushNotifications()
    }
  }

  /**
   * Builds the same esData envelope that postMessage accepts. The JSONObject's string form is a
   * valid JavaScript object literal, giving for example
   * window.postMessage({"esData":{"event":"registerDevice","params":{…}}}).
   */
  fun broadcastWebEvent(event: String, params: JSONObject) {
    val outProps = JSONObject()
    val dataProps = JSONObject()
    dataProps.put("event", event)
    dataProps.put("params", params)
    outProps.put("esData", dataProps)
    webView?.evaluateJavascript("window.postMessage($outProps)", null)
  }

  /**
   * On RESULT_OK with data, parseResult turns the result into a Uri array. A cancellation or
   * missing data yields null, so the WebView still ends its chooser. Clearing the callback ensures
   * it is answered only once.
   */
  val fileUploadActivityResultLauncher = registerForActivityResult(
      ActivityResultContracts.StartActivityForResult()
  ) { result ->
    if (result.resultCode == Activity.RESULT_OK) {
      val intent = result.data
      val data = if (intent != null) {
        WebChromeClient.FileChooserParams.parseResult(result.resultCode, intent)
      } else {
        null
      }
      fileUploadCallback?.onReceiveValue(data)
    } else {
      fileUploadCallback?.onReceiveValue(null)
    }
    fileUploadCallback = null
  }
}
