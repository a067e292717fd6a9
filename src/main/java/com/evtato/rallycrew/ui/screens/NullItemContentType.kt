/*
 * Gives null as the content type for any item, whatever it is.
 */
package com.evtato.rallycrew.ui.screens

private object NullItemContentType : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
