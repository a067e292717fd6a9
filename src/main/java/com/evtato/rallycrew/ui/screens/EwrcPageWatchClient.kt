/*
 * WebViewClient that, when a page finishes loading, schedules a single extractEwrcPage call 1.5
 * seconds later, but only while the finished flag is unset and the attempt counter is still zero.
 */
package com.evtato.rallycrew.ui.screens

import android.webkit.WebView
import android.webkit.WebViewClient
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation

internal class EwrcPageWatchClient(
    private val finished: Ref.BooleanRef,
    private val attempts: Ref.IntRef,
    private val wv: WebView,
    private val url: String,
    private val cont: CancellableContinuation<EwrcData?>
) : WebViewClient() {
    override fun onPageFinished(view: WebView, pageUrl: String) {
        if (!finished.element && attempts.element == 0) {
            view.postDelayed(
                {
                    // Both conditions are checked again after the delay, because the flag or
                    // counter may change during the 1500 ms wait.
                    if (!finished.element && attempts.element == 0) {
                        extractEwrcPage(wv, url, attempts, finished, cont)
                    }
                },
                1500L
            )
        }
    }
}
