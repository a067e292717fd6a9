/*
 * Callback that ignores the throwable it receives and posts finishEwrc with a null result to the
 * main looper, passing the finished flag, WebView and continuation it shares with the extraction
 * code.
 */
package com.evtato.rallycrew.ui.screens

import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation

internal class EwrcFinishCallback(
    private val finished: Ref.BooleanRef,
    private val wv: WebView,
    private val cont: CancellableContinuation<EwrcData?>
) : (Throwable?) -> Unit {
    override fun invoke(e: Throwable?) {
        // The WebView must be touched on the main thread.
        Handler(Looper.getMainLooper()).post {
            finishEwrc(finished, wv, cont, null)
        }
    }
}
