/*
 * Tests search two ways. One goes through the home screen's search sheet, whose tag and time
 * pickers must include photos imported after start. The other calls TagsViewModel.runSearch
 * directly with query prefixes. Each direct search must leave the model in SEARCH mode with the
 * query stored, and return matching hashes newest first.
 */
package com.galranix.app.ui.tags

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.galranix.app.TestSupport
import com.galranix.app.ui.home.HomeActivity
import com.galranix.app.ui.tags.viewmodel.DataMode
import com.galranix.app.ui.tags.viewmodel.TagsViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class SearchMemoriesTest {
    @get:Rule
    val rule = createAndroidComposeRule<HomeActivity>()

    @After
    fun tearDown() = TestSupport.resetSingletons()

    @Test
    fun homeSearchFindsPhotosByTagAndByTakenMonth() {
        // imported after the app started: the sheet must still list their tags and months
        MemoriesPhotos.import(rule.activity, "march", 2024, 3, 5, "猫")
        MemoriesPhotos.import(rule.activity, "december", 2024, 12, 17, "狗")

        rule.awaitText("搜索标签或时间").performClick()
        rule.awaitText("检索")
        rule.onNode(hasSetTextAction()).performTextInput("猫")
        rule.awaitText("检索").performClick()
        // The search results screen shows a 列表模式 button; the test waits for it before clicking.
        rule.waitUntil(5000) { rule.onAllNodesWithContentDescription("列表模式").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("列表模式").performClick() // results as rows showing the taken date
        rule.awaitText("2024年3月5日")
        assertEquals(true, rule.gone("2024年12月17日"))

        rule.awaitText("首页").performClick()
        rule.awaitText("搜索标签或时间").performClick()
        rule.awaitText("时间").performClick()
        // The year picker comes first; its months appear only after a year is chosen.
        rule.awaitText("2024年").performClick()
        rule.awaitText("3月") // both months of 2024 are offered, from the photos' taken time
        rule.awaitText("12月").performClick()
        rule.awaitText("2024年12月17日")
        rule.awaitText("2024年12月") // the criterion chip
        assertEquals(true, rule.gone("2024年3月5日"))
    }

    @Test
    fun searchPrefixesPickTheirPhotos() {
        val app = rule.activity.application
        val march = MemoriesPhotos.import(app, "march", 2024, 3, 5, "猫").hash
        val december = MemoriesPhotos.import(app, "december", 2024, 12, 17, "狗").hash
        val july = MemoriesPhotos.import(app, "july", 2023, 7, 1).hash
        // A separate TagsViewModel on the application, apart from the one the screen uses.
        val viewModel = TagsViewModel(app)
        // Search and state reads share one io call, so runSearch must have filled uiState by the
        // time it returns.
        fun search(query: String): List<String> = TestSupport.io {
            viewModel.runSearch(query)
            assertEquals(DataMode.SEARCH, viewModel.uiState.value.dataMode)
            assertEquals(query, viewModel.uiState.value.searchQuery)
            viewModel.uiState.value.searchResults.map { it.hash }
        }

        // untagged and tag:无标签 both select only the photo that has no tags.
        assertEquals(listOf(july), search("untagged"))
        assertEquals(listOf(july), search("tag:无标签"))
        assertEquals(listOf(march), search("tag:猫"))
        assertEquals(listOf(december, march), search("tag:猫, 狗")) // any of the tags, newest first
        // 无标签 combines with real tags: march matches through 猫 and july through having no tags.
        assertEquals(listOf(march, july), search("tag:猫,无标签"))
        // With no prefix the query is read as comma-separated tags; 猫猫 finds nothing, so a tag
        // must match exactly, not as a substring.
        assertEquals(listOf(march), search("猫"))
        assertEquals(listOf(july), search("无标签"))
        assertEquals(listOf(december, march), search("狗,猫"))
        assertEquals(emptyList<String>(), search("猫猫"))
        // time: and year_month: both take a year and month in the 年/月 form.
        assertEquals(listOf(march), search("time:2024年3月"))
        assertEquals(listOf(december), search("year_month:2024年12月"))
        assertEquals(listOf(december, march), search("year:2024年"))
        // year: needs the full 年 form; a bare 24 matches nothing.
        assertEquals(emptyList<String>(), search("year:24"))
        // day: matches exactly one calendar day, so the day before finds nothing.
        assertEquals(listOf(december), search("day:2024年12月17日"))
        assertEquals(emptyList<String>(), search("day:2024年12月16日"))
        // month_day: matches that day in any year and needs the day; a bare month finds nothing.
        assertEquals(listOf(july), search("month_day:7月1日"))
        assertEquals(emptyList<String>(), search("month_day:7月"))
    }
}
