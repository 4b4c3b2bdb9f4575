/*
 * Drives the photo detail screen from 回忆. The test imports two photos and taps the older one.
 * Because 回忆 starts the detail screen for a result, the test relaunches it with ActivityScenario
 * using the captured intent. It then swipes between the photos, removes a tag by long press, and
 * checks both the repository and the interim result. Last, it taps the remaining tag and hands the
 * returned result back to the home activity, which must then show that tag's search. Each step
 * relies on the screen state that the step before it left.
 */
package com.galranix.app.ui.photos

import android.app.Activity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.test.core.app.ActivityScenario
import com.galranix.app.TestSupport
import com.galranix.app.data.repository.TagRepository
import com.galranix.app.ui.home.HomeActivity
import com.galranix.app.ui.tags.MemoriesPhotos
import com.galranix.app.ui.tags.awaitText
import com.galranix.app.ui.tags.awaitToast
import com.galranix.app.ui.tags.cells
import com.galranix.app.ui.tags.gone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class PhotoDetailTest {
    @get:Rule
    val rule = createAndroidComposeRule<HomeActivity>()

    @After
    fun tearDown() = TestSupport.resetSingletons()

    @Test
    fun detailSwipesRemovesATagAndATappedTagFiltersMemories() {
        val december = MemoriesPhotos.import(rule.activity, "december", 2024, 12, 17)
        val march = MemoriesPhotos.import(rule.activity, "march", 2024, 3, 5, "猫,狗")

        rule.awaitText("回忆").performClick()
        rule.waitUntil(5000) { rule.cells().fetchSemanticsNodes().size == 2 }
        // Index 1 is the march photo, because cells run newest first and december is at index 0.
        rule.cells()[1].performClick()
        // 回忆 starts the detail for a result; the test plays the system and starts it
        val request = shadowOf(rule.activity).nextStartedActivityForResult.intent
        val detail = ActivityScenario.launchActivityForResult<PhotoDetailActivity>(request)

        rule.awaitText("2024年3月5日") // opens on the tapped photo
        rule.onNodeWithContentDescription(march.name).performTouchInput { swipeRight() }
        rule.awaitText("2024年12月17日") // the newer photo, before it in the list
        rule.onNodeWithContentDescription(december.name).performTouchInput { swipeLeft() }
        rule.awaitText("2024年3月5日")
        rule.onNodeWithContentDescription(march.name).performClick()
        rule.onNodeWithContentDescription("退出全屏").performClick()

        // A long press on the tag chip shows its remove control, which the next step clicks by its
        // escaped character label.
        rule.awaitText("猫").performTouchInput { longClick() }
        rule.awaitText("\u2715").performClick()
        rule.waitUntil(5000) { rule.gone("猫") }
        rule.awaitToast("已移除标签「猫」")
        assertEquals(listOf("狗"), TestSupport.io { TagRepository.getInstance(rule.activity).getTagsForFile(march.hash) }.map { it.name })
        // Before any tag is tapped, the result already set on the detail activity carries
        // filter_type "refresh", marking that tags changed.
        detail.onActivity { assertEquals("refresh", shadowOf(it).resultIntent.getStringExtra("filter_type")) }

        rule.awaitText("狗").performClick()
        // The result is read after tapping 狗 finishes the activity, so it now holds that tag and
        // the "tag" filter type.
        val result = detail.result
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertEquals("狗", result.resultData.getStringExtra("filter_tag"))
        assertEquals("tag", result.resultData.getStringExtra("filter_type"))

        // the result comes back to 回忆, which searches the tapped tag
        detail.close()
        // This delivers the captured result to the pending request by hand, as the system would
        // once the detail activity has closed.
        shadowOf(rule.activity).receiveResult(request, result.resultCode, result.resultData)
        rule.awaitText("狗")
        rule.waitUntil(5000) { rule.cells().fetchSemanticsNodes().size == 2 } // the 狗 chip and the one photo
    }
}
