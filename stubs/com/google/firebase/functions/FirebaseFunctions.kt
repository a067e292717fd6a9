// Stand-in for firebase-functions (not served by any registry): of the app's callables only
// "deleteMyData" is done here, on the Firestore stand-in; any other callable fails. No network.
package com.google.firebase.functions

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

class FirebaseFunctions private constructor() {
    fun getHttpsCallable(name: String) = HttpsCallableReference(name)

    companion object {
        @JvmStatic fun getInstance(region: String) = FirebaseFunctions()
    }
}

class HttpsCallableReference internal constructor(private val name: String) {
    fun call(): Task<HttpsCallableResult> {
        if (name != "deleteMyData") return Tasks.forException(FirebaseFunctionsException("NOT_FOUND: callable $name is not available"))
        val uid = FirebaseAuth.getInstance().currentUser?.uid
            ?: return Tasks.forException(FirebaseFunctionsException("UNAUTHENTICATED: sign in first"))
        // The user's documents: the ones named by the uid and the ones with a field equal to it.
        val done = FirebaseFirestore.getInstance().write { docs ->
            docs.entries.removeAll { (path, data) -> path.substringAfterLast('/') == uid || data.values.any { it == uid } }
        }
        return if (done.isSuccessful) Tasks.forResult(HttpsCallableResult(null)) else Tasks.forException(done.exception!!)
    }
}

class HttpsCallableResult internal constructor(val data: Any?)

class FirebaseFunctionsException(message: String) : FirebaseException(message)
