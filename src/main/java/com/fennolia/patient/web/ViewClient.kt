package com.fennolia.patient.web

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.fennolia.patient.model.Loadable
import com.fennolia.patient.model.LoadingState

class ViewClient(
    private var loadable: Loadable,
    private var host: String
) : WebViewClient() {
    private var isError = false
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        // Redirects call this again mid-load, and the guard keeps an error already recorded in
        // that load.
        if (loadable.loadingState != LoadingState.LOADING) {
            isError = false
            loadable.loadingState = LoadingState.LOADING
        }
    }
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // Once SUCCESS, later finish callbacks leave the state unchanged.
        if (loadable.loadingState != LoadingState.SUCCESS) {
            if (isError) {
                loadable.loadingState = LoadingState.ERROR
            } else {
                loadable.loadingState = LoadingState.SUCCESS
            }
        }
    }
    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        super.onReceivedError(view, request, error)
        // Only main-frame errors count; sub-resource errors and errors arriving after a successful
        // load are ignored, so they cannot turn the page into an error.
        if (request?.isForMainFrame == true && loadable.loadingState != LoadingState.SUCCESS) {
            isError = true
        }
    }
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // Only an exact host match stays in the WebView, so subdomains open in an external app.
        return if (request?.url?.host == host) {
            false // keep the navigation process in the webview
        } else {
            try {
                view?.context?.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        request?.url
                    )
                )
            } catch (e: ActivityNotFoundException) {
                // no installed app handles the link, so it is not opened
            }
            true // handle the navigation in a different way
        }
    }
}
