/*
 * Starts HomeActivity for a logged-in user and checks the startup reminders. When the cloud
 * already holds another device's tags, a restore reminder appears and "立即恢复" restores at once. A
 * user with nothing in the cloud gets a backup reminder instead, and the delayed startup check
 * then uploads. createEmptyComposeRule finds the Compose content of an activity built with
 * Robolectric.
 */
package com.galranix.app.ui.home

import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.galranix.app.CloudServerRule
import com.galranix.app.TestSupport
import com.galranix.app.data.database.DatabasePrepopulate
import com.galranix.app.data.repository.SyncManager
import com.galranix.app.data.repository.TagRepository
import com.galranix.app.data.repository.UserRepository
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartupSyncTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val cloud = CloudServerRule()
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun loggedIn() = TestSupport.io {
        DatabasePrepopulate.initDataSync(app)
        UserRepository(app).saveUser("o1", "u1", "小明", "")
    }

    @After
    fun tearDown() = TestSupport.resetSingletons()

    private fun startHomeAndSee(text: String) {
        // setup() runs the activity through create, start and resume before waiting on its text.
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        TestSupport.waitFor { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun restoreReminderShowsForUserWhoseCloudHoldsDataAndRestoresNow() {
        // Must come before the activity starts, because the startup check reads the cloud status.
        cloud.holdTags("u1", "other-phone", "旅行")
        startHomeAndSee("恢复提醒")
        compose.onNodeWithText("立即恢复").performClick()
        // Polls until the restored tag exists locally; the reminder must then be gone.
        TestSupport.waitFor { TestSupport.io { TagRepository.getInstance(app).getTagByName("旅行") } != null }
        compose.onNodeWithText("恢复提醒").assertDoesNotExist()
    }

    @Test
    fun newUserGetsBackupReminderAndStartupCheckUploadsAfterThreeSeconds() {
        startHomeAndSee("备份提醒")
        compose.onNodeWithText("不再提醒").performClick()
        // Moves the main looper's clock forward three seconds so the delayed startup check runs.
        // It then uploads the single seeded tag, giving a cloud tag count of 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        TestSupport.waitFor { TestSupport.io { SyncManager(app).getCloudSyncStatus("u1") }?.tagCount == 1 }
    }
}
