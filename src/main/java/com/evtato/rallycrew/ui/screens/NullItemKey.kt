/*
 * Returns null as the key for every item passed in.
 */
package com.evtato.rallycrew.ui.screens

private object NullItemKey : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
