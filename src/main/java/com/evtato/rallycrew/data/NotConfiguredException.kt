/*
 * Exception with an Italian user-facing message embedding the provider name.
 */
package com.evtato.rallycrew.data

class NotConfiguredException(provider: String) :
    Exception(
        "L'accesso con $provider non è ancora stato attivato.",
    )
