// Stand-in for firebase-storage (not served by any registry): object bytes kept in memory per path,
// one store per process. No network.
package com.google.firebase.storage

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException

class FirebaseStorage private constructor() {
    /** Bytes and upload count by path ("users/u1/avatar.jpg"). */
    internal val objects = HashMap<String, Pair<ByteArray, Int>>()
    private var uploads = 0

    val reference: StorageReference get() = StorageReference(this, "")

    internal fun put(path: String, bytes: ByteArray) = synchronized(objects) { objects[path] = bytes.copyOf() to ++uploads }
    internal fun find(path: String) = synchronized(objects) { objects[path] } ?: throw StorageException("Object does not exist at location: $path")

    companion object {
        private val shared by lazy { FirebaseStorage() }
        @JvmStatic fun getInstance() = shared
    }
}

class StorageReference internal constructor(private val storage: FirebaseStorage, internal val path: String) {
    fun child(pathString: String) =
        StorageReference(storage, (path.split('/') + pathString.split('/')).filter { it.isNotEmpty() }.joinToString("/"))

    fun putBytes(bytes: ByteArray, metadata: StorageMetadata): Task<StorageMetadata> {
        storage.put(path, bytes)
        return Tasks.forResult(metadata)
    }

    /** Fails when the object is missing or larger than [maxDownloadSizeBytes]. */
    fun getBytes(maxDownloadSizeBytes: Long): Task<ByteArray> = task {
        val bytes = storage.find(path).first
        if (bytes.size > maxDownloadSizeBytes) throw StorageException("Object $path is larger than $maxDownloadSizeBytes bytes")
        bytes.copyOf()
    }

    fun delete(): Task<Void> = task<Void> {
        storage.find(path)
        synchronized(storage.objects) { storage.objects.remove(path) }
        null
    }

    /** Names the stored object; the generation changes with each upload, as a new download token would. */
    val downloadUrl: Task<Uri>
        get() = task {
            val generation = storage.find(path).second
            Uri.Builder().scheme("gs").authority("stand-in").path(path)
                .appendQueryParameter("generation", generation.toString()).build()
        }

    private fun <T> task(block: () -> T?): Task<T> =
        try { Tasks.forResult(block()) } catch (e: Exception) { Tasks.forException(e) }
}

class StorageMetadata private constructor(val contentType: String?) {
    class Builder {
        private var contentType: String? = null
        fun setContentType(contentType: String?) = apply { this.contentType = contentType }
        fun build() = StorageMetadata(contentType)
    }
}

class StorageException(message: String) : FirebaseException(message)
