/*
 * WebViewClient that mirrors page loading into two Compose states: loading is set and the URL
 * recorded when a page starts, loading is cleared when it finishes, and failed main-frame search
 * requests fall back to the site's home page.
 */
package com.evtato.rallycrew.ui.screens

import android.graphics.Bitmap
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState

internal class EwrcImportWebViewClient(
    private val loading: MutableState<Boolean>,
    private val currentUrl: MutableState<String>
) : WebViewClient() {
    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        loading.value = true
        currentUrl.value = url
    }
    override fun onPageFinished(view: WebView, url: String) {
        loading.value = false
        currentUrl.value = url
        // Flushing writes cookies held in memory to persistent storage after each finished page.
        CookieManager.getInstance().flush()
    }
    override fun onReceivedHttpError(
        view: WebView,
        request: WebResourceRequest,
        response: WebResourceResponse
    ) {
        // A failed search page in the main frame falls back to the home page.
        if (request.isForMainFrame && request.url.toString().contains("/search/")
            && response.statusCode >= 400
        ) {
            // For example, a 404 on a main-frame search URL loads the home page, while the same
            // 404 on an image is ignored.
            view.loadUrl("https://www.ewrc-results.com/")
        }
    }
}
