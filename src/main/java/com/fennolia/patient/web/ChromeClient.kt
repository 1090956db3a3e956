package com.fennolia.patient.web

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.fennolia.patient.activities.MainActivity

class ChromeClient : WebChromeClient() {
    /**
     * Hands the page's callback to the MainActivity that owns the WebView and opens the system
     * chooser through its launcher, which answers the callback.
     */
    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams
    ): Boolean {
        val activity = webView.context as MainActivity
        activity.fileUploadCallback = filePathCallback
        activity.fileUploadActivityResultLauncher.launch(fileChooserParams.createIntent())
        return true
    }
}
