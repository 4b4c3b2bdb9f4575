/*
 * Walks through the settings screen for a logged-in user, with a cloud server supplied by a rule.
 * It turns auto sync off, then checks the stored config and the Switch. It confirms an automatic
 * sync returns SyncDisabled while a manual one still succeeds. It then places another device's
 * tags on the server so the next manual sync reports a conflict, which is resolved by using the
 * cloud side. Last it logs out and checks that LoginActivity is started, that the screen shows
 * 未登录, and that no current user remains.
 */
package com.galranix.app.ui.settings

import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.galranix.app.CloudServerRule
import com.galranix.app.TestSupport
import com.galranix.app.data.database.DatabasePrepopulate
import com.galranix.app.data.repository.SyncManager
import com.galranix.app.data.repository.SyncRepository
import com.galranix.app.data.repository.TagRepository
import com.galranix.app.data.repository.UserRepository
import com.galranix.app.ui.home.HomeActivity
import com.galranix.app.ui.login.LoginActivity
import com.galranix.app.utils.BackupReminderManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * The rule is used below to put tags on the server for user u1 as if another device had
     * uploaded them.
     */
    @get:Rule val cloud = CloudServerRule()
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = TestSupport.resetSingletons()

    private fun see(text: String) =
        TestSupport.waitFor { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun settingsTogglesAutoSyncSyncsSettlesConflictAndLogsOut() {
        TestSupport.io {
            // Both writes finish inside one io call before the activity is built, so the screen
            // sees a prepared database and a logged-in user from the start.
            DatabasePrepopulate.initDataSync(app)
            UserRepository(app).saveUser("o1", "u1", "小明", "")
        }
        BackupReminderManager.init(app)
        BackupReminderManager.setNeverRemind(true)
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        // 快捷入口 showing means the home screen has loaded before the settings icon is clicked.
        TestSupport.waitFor { compose.onAllNodesWithText("快捷入口").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("设置").performClick()
        see("已登录：小明")

        // auto-sync off: automatic syncs stop, a manual one still runs
        compose.onNode(isToggleable()).performClick()
        // Each poll reads the config in its own io call; a null config keeps the wait going, since
        // null == false is false.
        TestSupport.waitFor { TestSupport.io { SyncRepository(app).getSyncConfig("u1") }?.autoSyncEnabled == false }
        // the Switch shows the config read back after the write, a moment after the row changes
        TestSupport.waitFor { compose.onAllNodes(isToggleable() and isOff()).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(SyncManager.SyncResult.SyncDisabled, TestSupport.io { SyncManager(app).sync(isManual = false) })
        compose.onNodeWithText("立即同步").performClick()
        see("同步成功")

        // another phone uploaded since: the conflict dialog, taking the cloud's side
        cloud.holdTags("u1", "other-phone", "旅行")
        compose.onNodeWithText("立即同步").performClick()
        see("同步冲突")
        compose.onNodeWithText("使用云端").performClick()
        // Choosing 使用云端 must bring the cloud's 旅行 into the local tag table.
        TestSupport.waitFor { TestSupport.io { TagRepository.getInstance(app).getTagByName("旅行") } != null }
        see("同步成功")

        compose.onNodeWithText("退出登录").performScrollTo().performClick()
        // peekNextStartedActivity does not consume the intent, so the nextStartedActivity call
        // that follows still returns it.
        TestSupport.waitFor { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        see("未登录")
        assertNull(TestSupport.io { UserRepository(app).getCurrentUser() })
    }
}
