/*
 * Adapts a lambda into an OnSuccessListener that forwards each result to it.
 */
package com.evtato.rallycrew.data

import com.google.android.gms.tasks.OnSuccessListener

internal class SuccessCallback(
    private val block: (Any?) -> Unit,
) : OnSuccessListener<Any?> {
    override fun onSuccess(result: Any?) = block(result)
}
