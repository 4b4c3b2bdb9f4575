/*
 * Checks that the poster screen combines two imported photos into a new image. The activity is
 * built directly with the selected_hashes extra. The test fills the text field, picks the bottom
 * text position and presses 生成 by calling semantics actions, then waits for the success toast. It
 * then finds the only file row that is neither source, decodes just its bounds to check the width,
 * and checks that the screen opened PhotoDetailActivity on that file and finished. The helpers
 * walk every compose root in the decor view because no compose test rule is present.
 */
package com.galranix.app.ui.poster

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.galranix.app.TestSupport
import com.galranix.app.data.database.AppDatabase
import com.galranix.app.data.entity.ImportedFile
import com.galranix.app.ui.photos.PhotoDetailActivity
import com.galranix.app.ui.tags.MemoriesPhotos
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * Runs the poster screen on the app's own main dispatcher (no compose test rule, whose test
 * dispatcher would resume the screen's coroutine on the IO thread), acting on its semantics nodes.
 */
@RunWith(RobolectricTestRunner::class)
class PosterTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = TestSupport.resetSingletons()

    /**
     * Collects every RootForTest under a view, depth-first, so compose content anywhere in the
     * window is reachable.
     */
    private fun roots(view: View): List<RootForTest> =
        (if (view is RootForTest) listOf(view) else emptyList()) +
            (if (view is ViewGroup) (0 until view.childCount).flatMap { roots(view.getChildAt(it)) } else emptyList())

    /**
     * Flattens a semantics tree in pre-order: the node itself, then each child's subtree in turn.
     */
    private fun nodes(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { nodes(it) }

    /**
     * Uses first, so it throws NoSuchElementException when no node in any root matches.
     */
    private fun node(view: View, match: (SemanticsNode) -> Boolean): SemanticsNode =
        roots(view).flatMap { nodes(it.semanticsOwner.rootSemanticsNode) }.first(match)

    /**
     * Matches a node with a Text entry exactly equal to text; a node without the Text property
     * gives false.
     */
    private fun withText(text: String) = { n: SemanticsNode -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }

    /**
     * Advances the main looper by 50 ms and runs the tasks that come due, which lets the screen's
     * main-thread work progress.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    @Test
    fun posterOfTwoPhotosIsWrittenImportedAndOpened() {
        val december = MemoriesPhotos.import(app, "december", 2024, 12, 17)
        val march = MemoriesPhotos.import(app, "march", 2024, 3, 5, "猫")
        // as 回忆's 海报 action starts it
        val intent = Intent(app, PosterGenerateActivity::class.java)
            .putStringArrayListExtra("selected_hashes", arrayListOf(december.hash, march.hash))
        val activity = Robolectric.buildActivity(PosterGenerateActivity::class.java, intent).setup().get()
        val root = activity.window.decorView
        // Twenty idles of 50 ms give the screen about 1000 ms of looper time to load the two
        // photos before any node is used.
        repeat(20) { idle() }

        // The first node with a SetText action is used as the text field, and its action is called
        // directly instead of typing.
        node(root) { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString("一年"))
        // the radios 顶部 / 底部 / 无: text at the bottom
        roots(root).flatMap { nodes(it.semanticsOwner.rootSemanticsNode) }.filter { SemanticsProperties.Selected in it.config }[1]
            .config[SemanticsActions.OnClick].action!!()
        node(root, withText("生成")).config[SemanticsActions.OnClick].action!!()
        // Each poll idles the looper first, so work posted back to the main thread can run before
        // the latest toast text is read.
        TestSupport.waitFor(10000) { idle(); ShadowToast.getTextOfLatestToast() == "海报已生成并保存" }

        // single fails the test unless exactly one file other than the two sources is stored.
        val made = TestSupport.io { AppDatabase.getInstance(app).fileDao().getAllFilesSuspend() }
            .single { it.hash != december.hash && it.hash != march.hash }
        val size = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(made.path, size)
        assertEquals(1080, size.outWidth) // the photos stacked at the poster's width
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(PhotoDetailActivity::class.java.name, opened.component!!.className)
        assertEquals(listOf(made.hash), opened.getParcelableArrayListExtra<ImportedFile>("extra_photos")!!.map { it.hash })
        assertEquals(true, activity.isFinishing)
    }
}
