/*
 * Collects user feedback on a settings screen and posts it to a server. The feedback has a type
 * chosen from four radio buttons, a content text and an 11-digit phone number. initView wires the
 * header padding, click handlers, the content watcher and the type listener. The radio listener
 * writes selectedFeedbackType and the submit handler reads it. Submission checks the phone, then
 * the content, builds a FeedbackBean with app version and device id, and sends it from a
 * main-thread coroutine, closing the screen only when the response code is 200.
 */
package com.alteno.curriculum.nnxyy.feature.setting

import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.alteno.curriculum.nnxyy.R
import com.alteno.curriculum.nnxyy.feature.base.BaseActivity
import com.alteno.curriculum.nnxyy.network.bean.FeedbackBean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import com.alteno.curriculum.nnxyy.util.AppUtils
import com.alteno.curriculum.nnxyy.util.DeviceUtils
import com.alteno.curriculum.nnxyy.network.RetrofitClient
import com.alteno.curriculum.nnxyy.util.StatusBarUtils
import com.alteno.curriculum.nnxyy.util.ToastUtils

class FeedbackActivity : BaseActivity() {

    override val layoutId: Int
        get() = R.layout.activity_feedback

    /**
     * Starts as TYPE_SUGGESTION, so submitting without touching the radio group sends type 1. Only
     * updateFeedbackTypeSelection changes it afterwards.
     */
    private var selectedFeedbackType = TYPE_SUGGESTION
    /**
     * Created on the first showContactDialog call and kept for later calls, so copyContactNumber
     * can dismiss the same instance that is on screen.
     */
    private var contactDialog: Dialog? = null

    override fun initView(savedInstanceState: Bundle?) {
        setupStatusBar()
        setupClickListeners()
        setupContentTextWatcher()
        setupFeedbackTypeListener()
    }

    override fun initData() {}

    private fun setupStatusBar() {
        StatusBarUtils.adjustTopPadding(findViewById<RelativeLayout>(R.id.feedback_header))
        StatusBarUtils.setLightMode(this, true)
    }

    private fun setupClickListeners() {
        findViewById<ImageView>(R.id.feedback_back_button).setOnClickListener { finish() }
        findViewById<TextView>(R.id.feedback_submit_button).setOnClickListener { handleSubmitFeedback() }
        findViewById<TextView>(R.id.feedback_contact_service).setOnClickListener { showContactDialog() }
    }

    private fun setupFeedbackTypeListener() {
        findViewById<RadioGroup>(R.id.feedback_type_group).setOnCheckedChangeListener { _, checkedId ->
            updateFeedbackTypeSelection(checkedId)
        }
    }

    private fun setupContentTextWatcher() {
        val contentInput = findViewById<EditText>(R.id.feedback_content_input)
        contentInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                // Reads the whole field's length rather than the change counts, so the toast
                // appears on every edit while the length is 200 or more. For example, deleting
                // from 201 to 200 characters still shows it. It only warns and leaves the text as
                // typed.
                if (contentInput.text.length >= MAX_CONTENT_LENGTH) {
                    ToastUtils.showShort("已达到最大输入限制")
                }
            }
            override fun afterTextChanged(editable: Editable) {}
        })
    }

    /**
     * Maps the checked button to a type code and recolours all four labels so only the checked one
     * is dark. An id outside the four leaves both the type and the colours unchanged.
     */
    private fun updateFeedbackTypeSelection(checkedId: Int) {
        when (checkedId) {
            R.id.feedback_type_suggestion -> {
                selectedFeedbackType = TYPE_SUGGESTION
                updateFeedbackTypeColors(SELECTED_COLOR, UNSELECTED_COLOR, UNSELECTED_COLOR, UNSELECTED_COLOR)
            }
            R.id.feedback_type_complaint -> {
                selectedFeedbackType = TYPE_COMPLAINT
                updateFeedbackTypeColors(UNSELECTED_COLOR, SELECTED_COLOR, UNSELECTED_COLOR, UNSELECTED_COLOR)
            }
            R.id.feedback_type_bug -> {
                selectedFeedbackType = TYPE_BUG
                updateFeedbackTypeColors(UNSELECTED_COLOR, UNSELECTED_COLOR, SELECTED_COLOR, UNSELECTED_COLOR)
            }
            R.id.feedback_type_other -> {
                selectedFeedbackType = TYPE_OTHER
                updateFeedbackTypeColors(UNSELECTED_COLOR, UNSELECTED_COLOR, UNSELECTED_COLOR, SELECTED_COLOR)
            }
        }
    }

    /**
     * Arguments go to the suggestion, complaint, bug and other buttons in that order. Each hex
     * string is parsed on every call.
     */
    private fun updateFeedbackTypeColors(
        suggestionColor: String, complaintColor: String, bugColor: String, otherColor: String
    ) {
        findViewById<RadioButton>(R.id.feedback_type_suggestion).setTextColor(Color.parseColor(suggestionColor))
        findViewById<RadioButton>(R.id.feedback_type_complaint).setTextColor(Color.parseColor(complaintColor))
        findViewById<RadioButton>(R.id.feedback_type_bug).setTextColor(Color.parseColor(bugColor))
        findViewById<RadioButton>(R.id.feedback_type_other).setTextColor(Color.parseColor(otherColor))
    }

    private fun handleSubmitFeedback() {
        val contactInformation = findViewById<EditText>(R.id.feedback_phone_input).text.toString().trim()
        val content = findViewById<EditText>(R.id.feedback_content_input).text.toString().trim()

        // 统一判断手机号合法性
        if (!isValidPhoneNumber(contactInformation)) {
            ToastUtils.showShort("请输入正确的手机号码")
            return
        }

        // Content is checked after trimming, so whitespace-only text counts as empty. When both
        // checks would fail, only the phone message is shown because it runs first.
        if (content.isEmpty()) {
            ToastUtils.showShort("反馈内容不能为空")
            return
        }

        val feedbackBean = FeedbackBean()
        feedbackBean.appVersion = AppUtils.getAppVersionName()
        feedbackBean.deviceId = DeviceUtils.getUniqueDeviceId()
        feedbackBean.contactInformation = contactInformation
        feedbackBean.content = content
        feedbackBean.feedbackType = selectedFeedbackType

        // The toasts and finish() run on the main dispatcher. Any exception from building the
        // client or making the call shows the network toast instead of propagating. A non-200 code
        // keeps the screen open with the inputs intact, so the user can submit again.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val service = RetrofitClient(1).apiService()
                val response = service.submitFeedback(feedbackBean)

                if (response.code == 200) {
                    ToastUtils.showShort("提交成功")
                    finish()
                } else {
                    ToastUtils.showShort("提交失败")
                }
            } catch (e: Exception) {
                ToastUtils.showShort("网络异常，请稍后重试")
            }
        }
    }

    private fun showContactDialog() {
        if (contactDialog == null) {
            contactDialog = Dialog(this, R.style.DialogTheme)
        }
        contactDialog?.apply {
            // The layout is set again on every show, so both click listeners are bound to the
            // views of the newly set content each time.
            setContentView(R.layout.dialog_lxkf)
            findViewById<View>(R.id.iv_fock).setOnClickListener { dismiss() }
            findViewById<View>(R.id.tv_copy).setOnClickListener { copyContactNumber() }
            setCanceledOnTouchOutside(true)
            show()
        }
    }

    private fun copyContactNumber() {
        val clipboard = getSystemService(android.content.Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
        // Copies CONTACT_QQ as plain text, then closes the shared dialog so the user returns to
        // the form.
        val clip = android.content.ClipData.newPlainText("QQ Contact", CONTACT_QQ)
        clipboard.setPrimaryClip(clip)
        Toast.makeText(application, "复制成功", Toast.LENGTH_SHORT).show()
        contactDialog?.dismiss()
    }

    private fun isValidPhoneNumber(phone: String): Boolean {
        // The length test runs first. For example, a 10-digit input fails here without calling
        // AppUtils. The input is already trimmed by handleSubmitFeedback.
        return phone.length == PHONE_LENGTH && AppUtils.isValidChinesePhoneNumber(phone)
    }

    companion object {
        /**
         * Codes sent as feedbackType. The "other" type is 99, not 4.
         */
        const val TYPE_SUGGESTION = 1
        const val TYPE_COMPLAINT = 2
        const val TYPE_BUG = 3
        const val TYPE_OTHER = 99

        const val MAX_CONTENT_LENGTH = 200
        const val PHONE_LENGTH = 11
        const val CONTACT_QQ = "100000000"

        /**
         * Dark for the selected type label, grey for the other three.
         */
        const val SELECTED_COLOR = "#383838"
        const val UNSELECTED_COLOR = "#888888"
    }
}
