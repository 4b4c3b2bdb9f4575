/*
 * Opens the home screen for a saved user, switches to the 我的 tab, and checks the name, the points,
 * which tools are shown, and the activity started by 备份与恢复. It then shares four times, alternating
 * targets. Points must rise by one per share for the first three and then stop, both on screen and
 * in PointsRepository.
 */
package com.galranix.app.ui.profile

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.galranix.app.TestSupport
import com.galranix.app.WeChatHost
import com.galranix.app.data.repository.PointsRepository
import com.galranix.app.data.repository.UserRepository
import com.galranix.app.ui.backup.BackupRestoreActivity
import com.galranix.app.ui.home.HomeActivity
import com.galranix.app.utils.BackupReminderManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = TestSupport.resetSingletons()

    /**
     * Uses the unmerged tree so text inside merged rows is still found; the wait length comes from
     * waitFor's default.
     */
    private fun see(text: String) =
        TestSupport.waitFor { compose.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun profileShowsUserPointsAndToolsAndSharingEarnsPointsUpToDailyCap() {
        // The user is saved before HomeActivity is built, so the profile reads it on start.
        TestSupport.io { UserRepository(app).saveUser("o1", "u1", "小明", "") }
        BackupReminderManager.init(app)
        BackupReminderManager.setNeverRemind(true)
        WeChatHost.install(app)
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        see("我的")
        compose.onNodeWithText("我的", useUnmergedTree = true).performClick()
        see("小明")
        see("积分：0")

        compose.onNodeWithText("U盘导入").assertExists()
        compose.onNodeWithText("相册导入").assertDoesNotExist()
        compose.onNodeWithText("备份与恢复").performScrollTo().performClick()
        assertEquals(BackupRestoreActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

        fun share(target: String) {
            compose.onNodeWithText(target).performScrollTo().performClick()
            // nextStartedActivity consumes the started intent, so each share checks its own
            // launch, which must target the com.tencent.mm package.
            assertEquals("com.tencent.mm", shadowOf(app).nextStartedActivity.component?.packageName)
        }
        // For i of 0, 1 and 2 the targets are 微信好友, 朋友圈 and 微信好友, and the expected totals are
        // 积分：1, 2 and 3.
        repeat(3) { i ->
            share(if (i % 2 == 0) "微信好友" else "朋友圈")
            see("积分：${i + 1}")
        }
        share("微信好友") // a fourth share today earns nothing
        // The pause gives any work started by the fourth share time to finish before the daily
        // text and the stored total are checked.
        Thread.sleep(300)
        see("今日 +3")
        assertEquals(3, TestSupport.io { PointsRepository(app).getTotalPoints("o1") })
    }
}
