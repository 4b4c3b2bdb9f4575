package com.galranix.app

import com.galranix.app.data.database.AppDatabase
import com.galranix.app.data.repository.TagRepository
import kotlinx.coroutines.runBlocking

/** Clears the app's process-wide singletons between Robolectric tests, as a new process would. */
object TestSupport {
    fun resetSingletons() {
        listOf(AppDatabase::class.java, TagRepository::class.java).forEach { type ->
            val field = type.getDeclaredField("INSTANCE").apply { isAccessible = true }
            (field.get(null) as? AppDatabase)?.close()
            field.set(null, null)
        }
    }

    fun <T> io(block: suspend () -> T): T = runBlocking { block() }
}
