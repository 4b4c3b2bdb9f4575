/*
 * Robolectric tests of cloud sync for a logged-in user, run against the server that
 * CloudServerRule supplies. Every test starts by seeding the database and saving user "u1", the id
 * then passed to every SyncManager call. Each test drives SyncManager and checks results in two
 * places: the app database and getCloudSyncStatus. The first test covers the debounced auto-sync
 * and a restore into a freshly seeded install. The second walks the conflict path from asking the
 * caller to the restore after three skips. The third checks that failed HTTP steps come back as
 * the same Failed result.
 */
package com.galranix.app.sync

import com.galranix.app.CloudServerRule
import com.galranix.app.TestSupport
import com.galranix.app.data.database.AppDatabase
import com.galranix.app.data.database.DatabasePrepopulate
import com.galranix.app.data.entity.QuickEntryEntity
import com.galranix.app.data.repository.QuickEntryRepository
import com.galranix.app.data.repository.SyncManager
import com.galranix.app.data.repository.SyncManager.SyncResult
import com.galranix.app.data.repository.TagRepository
import com.galranix.app.data.repository.UserRepository
import com.galranix.app.utils.DeviceManager
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.delay
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class CloudSyncTest {
    @get:Rule val cloud = CloudServerRule()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, not a stored value, so each use calls AppDatabase.getInstance again and sees the
     * database made after resetSingletons and deleteDatabase in the first test.
     */
    private val db get() = AppDatabase.getInstance(app)

    @Before
    fun loggedIn() = TestSupport.io {
        DatabasePrepopulate.initDataSync(app)
        UserRepository(app).saveUser("o1", "u1", "小明", "")
    }

    @After
    fun tearDown() = TestSupport.resetSingletons()

    @Test
    fun tagEditAutoSyncsAndRestoreRefillsAnEmptyInstall() = TestSupport.io {
        // Quick entry 4 is changed first, so the restore later has to bring back an edited entry
        // and not just the seeded ones.
        QuickEntryRepository(app).updateEntry(QuickEntryEntity(4, "宠物", "猫", "#00AA00"))
        // a tag edit schedules the debounced auto-sync (MyApplication registered a SyncManager)
        TagRepository.getInstance(app).getOrCreateTag("家人", "#FF0000")
        val manager = SyncManager(app)
        // Polls up to 50 times at 100 ms, about five seconds, because the auto-sync is debounced
        // and runs in the background. The count reaches 2 once the seeded tag and "家人" are both in
        // the cloud.
        repeat(50) { if (manager.getCloudSyncStatus("u1")?.tagCount != 2) delay(100) }
        assertEquals(2, manager.getCloudSyncStatus("u1")?.tagCount)
        // Tags are compared as a set of (name, color, isPreset) triples, so ids and order may
        // differ after the restore.
        val tags = db.tagDao().getAllTagsSuspend().map { Triple(it.name, it.color, it.isPreset) }.toSet()
        val entries = db.quickEntryDao().getAllEntriesSuspend()

        // a new install on a new phone: empty database, new device id
        TestSupport.resetSingletons()
        // Deleting the database and clearing DeviceManager gives the next SyncManager an empty
        // store and a different device id, like a second phone.
        app.deleteDatabase("galranix_database")
        DeviceManager.clear(app)
        DatabasePrepopulate.initDataSync(app) // what a new install seeds at its first start
        // The fresh seed holds only one tag, so the set compared below can match only if the
        // restore wrote the others.
        assertEquals(listOf("隐私"), db.tagDao().getAllTagsSuspend().map { it.name })

        assertEquals(SyncResult.Success, SyncManager(app).restoreFromCloud("u1"))
        assertEquals(tags, db.tagDao().getAllTagsSuspend().map { Triple(it.name, it.color, it.isPreset) }.toSet())
        // Quick entries are compared as whole entity lists, so ids, fields and order must all
        // survive the round trip.
        assertEquals(entries, db.quickEntryDao().getAllEntriesSuspend())
    }

    @Test
    fun conflictGoesToCallerUntilThreeSkipsThenRestores() = TestSupport.io {
        val manager = SyncManager(app)
        // nothing in the cloud yet: no conflict, the local tags go up
        assertEquals(SyncResult.Success, manager.sync(isManual = true))
        // A second upload from the same device id is a plain backup, not a conflict.
        assertEquals(SyncResult.Success, manager.sync(isManual = true)) // same device: backup again

        // The cloud now holds one tag stored by "other-phone", so the next manual sync reports
        // Conflict(1) instead of uploading.
        cloud.holdTags("u1", "other-phone", "旅行")
        assertEquals(SyncResult.Conflict(1), manager.sync(isManual = true))
        repeat(3) { manager.incrementConflictSkipCount("u1") }
        // After three skips, an automatic sync no longer returns the conflict: it restores from
        // the cloud, as the local "旅行" tag below shows.
        assertEquals(SyncResult.Success, manager.sync(isManual = false))
        assertNotNull(TagRepository.getInstance(app).getTagByName("旅行"))

        // the restore reset the skips, so the next sync asks again; keeping local uploads it
        assertTrue(manager.sync(isManual = true) is SyncResult.Conflict)
        manager.resolveConflict("u1", chooseLocal = true)
        assertEquals(DeviceManager.getDeviceId(app), manager.getCloudSyncStatus("u1")?.deviceId)
        // Two tags: the seeded one plus "旅行" from the restore, now uploaded under this device's
        // id.
        assertEquals(2, manager.getCloudSyncStatus("u1")?.tagCount)
    }

    @Test
    fun conflictStepsThatFailReachTheCaller() = TestSupport.io {
        // a cloud that reports another phone's tags, but whose syncTags calls fail
        val failing = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                val status = """{"success":true,"tagCount":1,"deviceId":"other-phone"}""".toByteArray()
                // Only /getUserSyncStatus answers 200, with one tag from "other-phone", so
                // SyncManager sees a conflict. Every other path gets 500 with length -1, meaning
                // no body.
                val ok = exchange.requestURI.path == "/getUserSyncStatus"
                exchange.sendResponseHeaders(if (ok) 200 else 500, if (ok) status.size.toLong() else -1)
                exchange.responseBody.use { if (ok) it.write(status) }
            }
            start()
        }
        // Set before the SyncManager is created on the next lines, so that manager's calls go to
        // this server.
        System.setProperty("galranix.cloud.base", "http://127.0.0.1:${failing.address.port}")
        try {
            val manager = SyncManager(app)
            repeat(3) { manager.incrementConflictSkipCount("u1") }
            // The one message expected from all three steps when the server answers 500.
            val failed = SyncResult.Failed("HTTP错误: 500")
            assertEquals(failed, manager.sync(isManual = false)) // the automatic restore
            // Keeping local data and taking the cloud's data must both report the failure, not
            // Success.
            assertEquals(failed, manager.resolveConflict("u1", chooseLocal = true))
            assertEquals(failed, manager.resolveConflict("u1", chooseLocal = false))
        } finally {
            // stop(0) closes the server at once, without waiting for open exchanges.
            failing.stop(0)
        }
    }
}
