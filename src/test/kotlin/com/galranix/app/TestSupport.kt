/*
 * Helpers for Robolectric tests. resetSingletons clears static INSTANCE fields by reflection, io
 * runs suspend code to completion on the calling thread, and waitFor polls a condition while
 * draining the main looper.
 */
package com.galranix.app

import com.galranix.app.data.database.AppDatabase
import androidx.core.content.FileProvider
import com.galranix.app.data.repository.TagRepository
import kotlinx.coroutines.runBlocking

/** Clears the app's process-wide singletons between Robolectric tests, as a new process would. */
object TestSupport {
    fun resetSingletons() {
        // Only the AppDatabase instance is closed; the as? cast gives null for the repository,
        // which is simply dropped.
        listOf(AppDatabase::class.java, TagRepository::class.java).forEach { type ->
            val field = type.getDeclaredField("INSTANCE").apply { isAccessible = true }
            (field.get(null) as? AppDatabase)?.close()
            field.set(null, null)
        }
        // FileProvider keeps each authority's roots (the test's own data dir) in a static cache
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    fun <T> io(block: suspend () -> T): T = runBlocking { block() }

    /** Runs the main looper until [condition] holds (work the app finishes on other threads posts back to it). */
    fun waitFor(timeoutMs: Long = 5000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            // Checked before each sleep, so a condition that is still false after timeoutMs throws
            // IllegalStateException.
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
            Thread.sleep(20)
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        }
    }
}
