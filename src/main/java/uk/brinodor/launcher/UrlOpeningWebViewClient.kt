package uk.brinodor.launcher

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/** Hands main-frame navigations to [openUrl] instead of loading them in the view. */
internal class UrlOpeningWebViewClient(private val openUrl: (String) -> Unit) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // Iframes and other subframe loads stay inside the view.
        if (!request.isForMainFrame) {
            return false
        }
        openUrl(request.url.toString())
        // True stops the WebView from loading the URL itself.
        return true
    }
}
