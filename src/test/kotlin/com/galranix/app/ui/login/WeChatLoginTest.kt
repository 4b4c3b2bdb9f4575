/*
 * Drives LoginActivity's WeChat login. Without WeChat installed, the tap only shows a toast. After
 * WeChatHost.install, a tap shows the busy label and starts an activity in package
 * "com.tencent.mm". WeChat's answer reaches WXEntryActivity, which hands it back to the login
 * screen as a new Intent. A cancel shows a toast and leaves the button usable. A success code
 * stores the user, marks privacy accepted, opens HomeActivity and finishes the login screen.
 */
package com.galranix.app.ui.login

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.galranix.app.CloudServerRule
import com.galranix.app.TestSupport
import com.galranix.app.WeChatHost
import com.galranix.app.data.repository.UserRepository
import com.galranix.app.ui.home.HomeActivity
import com.galranix.app.utils.UserPreferences
import com.galranix.app.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WeChatLoginTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val cloud = CloudServerRule()
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = TestSupport.resetSingletons()

    /** WeChat answers [resp] to the pending request; WXEntryActivity hands the result to the login screen. */
    private fun weChatAnswers(login: org.robolectric.android.controller.ActivityController<LoginActivity>, resp: BaseResp) {
        // WeChatHost.answer builds the Intent WXEntryActivity receives for this response.
        Robolectric.buildActivity(WXEntryActivity::class.java, WeChatHost.answer(app, resp)).setup()
        // WXEntryActivity's forwarded Intent is taken from the app's started list and delivered to
        // the login screen, the order a real return follows.
        login.newIntent(shadowOf(app).nextStartedActivity)
    }

    private fun tapLoginSendsRequestToWeChat() {
        compose.onNodeWithText("微信登录").performClick()
        compose.onNodeWithText("正在登录...").assertExists()
        assertEquals("com.tencent.mm", shadowOf(app).nextStartedActivity.component?.packageName)
    }

    @Test
    fun cancelledLoginLeavesButtonUsableAndCodeLoginSavesUserAndOpensHome() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup()
        compose.onNodeWithText("微信登录").performClick()
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast())

        WeChatHost.install(app)
        tapLoginSendsRequestToWeChat()
        weChatAnswers(login, SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_USER_CANCEL })
        assertEquals("取消登录", ShadowToast.getTextOfLatestToast())

        // A second tap after the cancel must send a new request, proving the button is usable
        // again.
        tapLoginSendsRequestToWeChat()
        weChatAnswers(login, SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK; code = "c1" })
        // The code exchange finishes off the main thread, so the test polls until an activity has
        // been started.
        TestSupport.waitFor { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(HomeActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        // The stored union id is built from the code "c1" that the CloudServerRule server
        // received.
        assertEquals("unionid-c1", TestSupport.io { UserRepository(app).getCurrentUser() }?.unionId)
        assertTrue(UserPreferences(app).isPrivacyAccepted())
        assertTrue(login.get().isFinishing)
    }
}
