/*
 * Starts HomeActivity with Compose under Robolectric and checks three things: the home tab's quick
 * entries, that the bottom bar switches to the memories and profile tabs, and that Back from a tab
 * returns to Home. Every wait allows five seconds, because the screens fill their content after
 * the first frame.
 */
package com.galranix.app.ui

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.galranix.app.TestSupport
import com.galranix.app.ui.home.HomeActivity
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val rule = createAndroidComposeRule<HomeActivity>()

    @After
    fun tearDown() = TestSupport.resetSingletons()

    @Test
    fun homeShowsQuickEntriesAndBottomBarSwitchesTabs() {
        // Waits for an entry's title instead of asserting at once, since the entries may not be
        // shown yet.
        rule.waitUntil(5000) { rule.onAllNodesWithText("工作记录").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("快捷入口").assertExists()
        // useUnmergedTree also finds text nodes merged into a clickable parent.
        rule.onNodeWithText("随手拍", useUnmergedTree = true).assertExists()
        rule.onNodeWithText("我的文件", useUnmergedTree = true).assertExists()

        rule.onNodeWithText("回忆", useUnmergedTree = true).performClick()
        rule.waitUntil(5000) { rule.onAllNodes(hasText("暂无照片")).fetchSemanticsNodes().isNotEmpty() }
        // The quick-entry heading must be gone, proving the tab replaced the home content rather
        // than stacking on it.
        rule.onNodeWithText("快捷入口").assertDoesNotExist()

        rule.onNodeWithText("我的", useUnmergedTree = true).performClick()
        rule.waitUntil(5000) { rule.onAllNodesWithText("未登录").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("备份与恢复", useUnmergedTree = true).assertExists()

        // Back from a tab returns to Home, not to the tab shown before it
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitUntil(5000) { rule.onAllNodesWithText("快捷入口").fetchSemanticsNodes().isNotEmpty() }
    }
}
