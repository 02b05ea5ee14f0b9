/*
 * Robolectric tests that fill in the feedback form, press its buttons and read back toasts, view
 * state, the clipboard and what StubServer received. JUnit makes a new test instance for each
 * test, so the field initializer gives every test a newly created activity. Only the
 * successful-post test starts a server, and tearDown stops it.
 */
package com.alteno.curriculum.nnxyy.feature.setting

import android.content.ClipboardManager
import android.graphics.Color
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import com.alteno.curriculum.nnxyy.R
import com.alteno.curriculum.nnxyy.feature.dcjh.waitUntil
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class FeedbackActivityTest {
    private val activity = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()
    private var server: StubServer? = null

    @After
    fun tearDown() {
        server?.stop()
    }

    private fun <T : View> view(id: Int) = activity.findViewById<T>(id)

    private fun submit(phone: String, content: String): String? {
        // Toasts are cleared first so that waitUntil waits for this submit's own toast, not one
        // left from an earlier call.
        ShadowToast.reset()
        view<EditText>(R.id.feedback_phone_input).setText(phone)
        view<EditText>(R.id.feedback_content_input).setText(content)
        view<View>(R.id.feedback_submit_button).performClick()
        waitUntil { ShadowToast.getLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun openPadsHeaderAndLightensStatusBar() {
        val header = view<View>(R.id.feedback_header)
        assertTrue(header.paddingTop > header.paddingBottom)
        assertTrue(activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR != 0)
    }

    @Test
    fun checkedTypeIsColoured() {
        // Checking one type gives it the dark text colour and leaves the others grey.
        view<RadioButton>(R.id.feedback_type_complaint).isChecked = true
        assertEquals(Color.parseColor("#383838"), view<RadioButton>(R.id.feedback_type_complaint).currentTextColor)
        assertEquals(Color.parseColor("#888888"), view<RadioButton>(R.id.feedback_type_other).currentTextColor)
    }

    @Test
    fun contentLimitWarnsAt200Characters() {
        // 199 characters give no toast, and the warning appears once the text reaches 200.
        view<EditText>(R.id.feedback_content_input).setText("字".repeat(199))
        assertNull(ShadowToast.getTextOfLatestToast())
        view<EditText>(R.id.feedback_content_input).setText("字".repeat(200))
        assertEquals("已达到最大输入限制", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun submitChecksPhoneThenContentThenNetwork() {
        // Both numbers fail the phone check: ten digits are too few, and 2 is outside 3-9 for the
        // second digit.
        assertEquals("请输入正确的手机号码", submit("1380013800", "好"))
        assertEquals("请输入正确的手机号码", submit("12800138000", "好"))
        // A valid phone with whitespace-only content shows that the phone is checked first and
        // that blank content counts as empty.
        assertEquals("反馈内容不能为空", submit("13800138000", "  "))
        // No server is running.
        assertEquals("网络异常，请稍后重试", submit("13800138000", "好"))
        // The failed send leaves the screen open.
        assertFalse(activity.isFinishing)
    }

    @Test
    fun submitPostsFeedbackAndCloses() {
        server = StubServer().start()
        // The bug type is sent as feedbackType 3.
        view<RadioButton>(R.id.feedback_type_bug).isChecked = true
        // The spaces around the content are trimmed before sending, as the expected JSON shows.
        assertEquals("提交成功", submit("13800138000", " 闪退了 "))
        assertTrue(activity.isFinishing)
        val sent = server!!.feedback.single()
        // deviceId is a random UUID, so the test only checks that it is non-empty and removes it.
        // The rest is compared as one string, so key order matters too.
        assertTrue(sent.remove("deviceId").asString.isNotEmpty())
        assertEquals("""{"appVersion":"1.0.0","contactInformation":"13800138000","content":"闪退了","feedbackType":3}""", "$sent")
    }

    @Test
    fun contactDialogClosesAndCopiesQq() {
        view<View>(R.id.feedback_contact_service).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // Closing with iv_fock hides the dialog. Opening it again shows the same dialog object, so
        // the screen keeps one instance.
        dialog.findViewById<View>(R.id.iv_fock).performClick()
        assertFalse(dialog.isShowing)
        view<View>(R.id.feedback_contact_service).performClick()
        assertTrue(dialog.isShowing)
        // Copy puts the number on the clipboard, shows a toast and closes the dialog.
        dialog.findViewById<View>(R.id.tv_copy).performClick()
        assertEquals("100000000", activity.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast())
        assertFalse(dialog.isShowing)
    }

    @Test
    fun backClosesTheScreen() {
        // The back button finishes the activity without any network call.
        view<View>(R.id.feedback_back_button).performClick()
        assertTrue(activity.isFinishing)
    }
}
