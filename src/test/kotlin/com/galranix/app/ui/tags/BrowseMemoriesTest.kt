/*
 * Imports three photos and checks 回忆's layout options through its 更多 menu. List mode orders rows
 * by taken date, newest first. Tag grouping puts 无标签 above 猫 and shows 猫's count of two photos.
 * Month grouping sorts in calendar order, and switching back to grid removes the date rows. Order
 * is checked by comparing the top edges of nodes.
 */
package com.galranix.app.ui.tags

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.galranix.app.TestSupport
import com.galranix.app.ui.home.HomeActivity
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp") // every section on screen at once
class BrowseMemoriesTest {
    @get:Rule
    val rule = createAndroidComposeRule<HomeActivity>()

    @After
    fun tearDown() = TestSupport.resetSingletons()

    /**
     * Opens the overflow menu, picks the item, then waits for idle so the next lookup sees the new
     * layout.
     */
    private fun menu(item: String) {
        rule.onNodeWithContentDescription("更多").performClick()
        rule.awaitText(item).performClick()
        rule.waitForIdle()
    }

    @Test
    fun allPhotosNewestFirstAsListThenGroupedByTagAndByMonth() {
        MemoriesPhotos.import(rule.activity, "march", 2024, 3, 5, "猫")
        MemoriesPhotos.import(rule.activity, "december", 2024, 12, 17, "狗,猫")
        MemoriesPhotos.import(rule.activity, "july", 2023, 7, 1)

        rule.awaitText("回忆").performClick()
        menu("列表模式")
        // the list rows show the taken date, newest first
        assertTrue(rule.topOf("2024年12月17日") < rule.topOf("2024年3月5日"))
        assertTrue(rule.topOf("2024年3月5日") < rule.topOf("2023年7月1日"))

        menu("按标签分组")
        rule.awaitText("2 张") // the 猫 section holds two photos
        assertTrue(rule.topOf("无标签") < rule.topOf("猫"))
        rule.awaitText("狗")

        // months in calendar order, not as text ("2024年3月" > "2024年12月" as strings)
        menu("按时间分组")
        assertTrue(rule.topOf("2024年12月") < rule.topOf("2024年3月"))
        assertTrue(rule.topOf("2024年3月") < rule.topOf("2023年7月"))

        menu("所有照片")
        rule.awaitText("2024年12月17日")
        menu("网格模式")
        // Grid cells show no date text, so the date row disappearing shows that grid mode took
        // effect.
        rule.waitUntil(5000) { rule.gone("2024年12月17日") }
    }
}
