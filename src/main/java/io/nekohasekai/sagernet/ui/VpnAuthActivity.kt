package io.nekohasekai.sagernet.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.google.android.material.textfield.TextInputLayout
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.aidl.ISagerNetService
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.bg.SagerConnection
import io.nekohasekai.sagernet.bg.VpnAuthClient
import io.nekohasekai.sagernet.bg.VpnAuthState
import io.nekohasekai.sagernet.databinding.LayoutVpnAuthBinding
import io.nekohasekai.sagernet.ktx.getReadableMessage
import io.nekohasekai.sagernet.outbound.json.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Dialog that answers a VPN endpoint's authentication challenge or shows why it failed.
 */
class VpnAuthActivity : ThemedActivity(), SagerConnection.Callback {

    private val connection = SagerConnection(6, true)

    private lateinit var binding: LayoutVpnAuthBinding
    private var endpointTag: String? = null
    private var shown: VpnAuthState.Challenge? = null
    private var shownFailure: VpnAuthState.Failure? = null
    private var answered: String? = null
    private var busy = false
    private var closing = false
    private var fresh = false
    private var deadlineJob: Job? = null
    private var waitJob: Job? = null
    private val inputs = ArrayList<Input>()

    override val isDialog = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        theme.applyStyle(R.style.ThemeOverlay_SagerNet_Dialog_WrapHeight, true)
        binding = LayoutVpnAuthBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setFinishOnTouchOutside(false)
        endpointTag = intent.getStringExtra(EXTRA_TAG)
    }

    // Switch to another endpoint only while nothing is being answered.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val next = intent.getStringExtra(EXTRA_TAG) ?: return
        // An answer in flight or awaiting connection keeps the dialog on its endpoint; switching
        // would drop that submission's state.
        if (next == endpointTag || busy || answered != null) {
            return
        }
        endpointTag = next
        reset()
        // Render here only if a callback has arrived since onStart; otherwise the first
        // cbVpnAuthUpdate renders the new endpoint.
        if (fresh) {
            render(VpnAuthClient.state.value)
        }
    }

    override fun onStart() {
        super.onStart()
        connection.connect(this, this)
    }

    override fun onStop() {
        // Cleared so that after a restart onNewIntent waits for a fresh callback instead of
        // rendering the state from before the stop.
        fresh = false
        connection.disconnect(this)
        super.onStop()
    }

    override fun onBinderDied() {
        connection.disconnect(this)
        connection.connect(this, this)
    }

    override fun onServiceConnected(service: ISagerNetService) {}

    override fun stateChanged(state: BaseService.State, profileName: String?, msg: String?) {}

    override fun cbVpnAuthUpdate() {
        fresh = true
        render(VpnAuthClient.state.value)
    }

    private fun render(state: VpnAuthState?) {
        if (state == null || closing) return
        val tag = endpointTag
        // An expired challenge counts as absent, so the failure or adoption branches below apply
        // instead.
        val challenge = tag?.let { state.challenge(it) }?.takeIf { !it.expired() }
        if (challenge != null) {
            // Rebuilding for the challenge already on screen or already answered would wipe typed
            // input, so only a new key triggers showChallenge.
            if (challenge.key != answered && challenge.key != shown?.key) {
                showChallenge(challenge)
            }
            return
        }
        val failure = tag?.let { state.failure(it) }
        if (failure != null) {
            if (failure != shownFailure) {
                showFailure(failure)
            }
            return
        }
        // Checks run in order: a live challenge beats a failure, which beats waiting on an answer,
        // so a follow-up challenge after submitting is still shown.
        if (answered != null) {
            // Submission succeeded — wait for the connection, then close.
            if (state.connected.contains(tag)) {
                finish()
            }
            return
        }
        if (shownFailure != null) {
            // The failure shown earlier has cleared; nothing is left to show.
            finish()
            return
        }
        // Our endpoint has nothing pending; adopt any other live challenge.
        val other = state.challenges.firstOrNull { !it.expired() }
        if (other != null) {
            endpointTag = other.tag
            reset()
            showChallenge(other)
            return
        }
        // The toast appears only if this dialog never showed a challenge.
        if (shown == null) {
            Toast.makeText(this, R.string.vpn_auth_gone, Toast.LENGTH_SHORT).show()
        }
        finish()
    }

    private fun reset() {
        shown = null
        shownFailure = null
        answered = null
        busy = false
        inputs.clear()
        binding.fields.removeAllViews()
        // Stops the previous countdown and answer wait so they cannot finish the dialog for the
        // next challenge.
        deadlineJob?.cancel()
        waitJob?.cancel()
        binding.progress.isVisible = false
        status(null)
    }

    private fun showChallenge(challenge: VpnAuthState.Challenge) {
        reset()
        shown = challenge
        VpnAuthClient.markPrompted(challenge)
        binding.title.setText(R.string.vpn_auth_title)
        binding.endpoint.text = challenge.name
        binding.error.text(challenge.error)
        binding.banner.text(challenge.banner)
        binding.message.text(challenge.message)
        binding.url.text(null)

        val cancel = getString(android.R.string.cancel) to { cancelChallenge(challenge) }
        when (challenge.kind) {
            "secret" -> {
                val field = textField(ANSWER_SECRET, getString(R.string.vpn_auth_answer), "", !challenge.echo)
                field.requestFocus()
                buttons(
                    negative = cancel,
                    positive = getString(R.string.vpn_auth_sign_in) to { submit(challenge) },
                )
            }
            "form" -> {
                formFields(challenge)
                buttons(
                    negative = cancel,
                    positive = getString(R.string.vpn_auth_sign_in) to { submit(challenge) },
                )
            }
            "credentials" -> {
                val user = textField(ANSWER_USERNAME, getString(R.string.username), challenge.username, false)
                val password = textField(ANSWER_PASSWORD, getString(R.string.password), "", true)
                textField(
                    ANSWER_SECRET,
                    challenge.message.ifEmpty { getString(R.string.vpn_auth_answer) },
                    "",
                    !challenge.echo,
                )
                // The server's prose already became the second-factor hint; repeating it as the
                // dialog body would say the same thing twice.
                binding.message.text(null)
                // With a username prefilled, focus goes straight to the password.
                if (challenge.username.isNotEmpty()) {
                    password
                } else {
                    user
                }.requestFocus()
                buttons(
                    negative = cancel,
                    positive = getString(R.string.vpn_auth_sign_in) to { submit(challenge) },
                )
            }
            "message" -> {
                // Never leave the user staring at a blank sheet.
                if (challenge.message.isEmpty() && challenge.banner.isEmpty()) {
                    binding.message.text(getString(R.string.vpn_auth_server_message))
                }
                buttons(positive = getString(android.R.string.ok) to { submit(challenge) })
            }
            "open-url" -> {
                binding.url.text(challenge.url)
                if (challenge.message.isEmpty()) {
                    binding.message.text(getString(R.string.vpn_auth_open_url_hint))
                }
                buttons(
                    neutral = challenge.url.takeIf { it.isNotEmpty() }?.let {
                        getString(R.string.vpn_auth_open_browser) to { openUrl(challenge.url) }
                    },
                    negative = cancel,
                    positive = getString(R.string.vpn_auth_done) to { finish() },
                )
            }
            "browser" -> {
                // Not supported here; only offer to cancel.
                binding.url.text(challenge.url)
                binding.message.text(getString(R.string.vpn_auth_browser_unsupported))
                buttons(negative = cancel)
            }
            else -> {
                binding.url.text(challenge.url)
                binding.message.text(getString(R.string.vpn_auth_unsupported, challenge.kind))
                buttons(negative = cancel)
            }
        }

        // deadline is compared with epoch seconds; zero or less means no countdown.
        if (challenge.deadline > 0) {
            deadlineJob = lifecycleScope.launch { countDown(challenge) }
        }
    }

    private fun showFailure(failure: VpnAuthState.Failure) {
        reset()
        shownFailure = failure
        binding.title.setText(
            if (failure.authFailed) R.string.vpn_auth_refused else R.string.vpn_auth_failed,
        )
        binding.endpoint.text = failure.name
        binding.error.text(failure.error)
        binding.banner.text(null)
        binding.message.text(getString(R.string.vpn_auth_refused_hint))
        binding.url.text(null)
        buttons(
            negative = getString(R.string.vpn_auth_close) to { finish() },
            positive = getString(R.string.vpn_auth_restart) to {
                // Restarting the service is the only retry offered after a failure. Set first, so
                // this closing dialog does not show the restarted core's challenge, which would
                // take down the notification that opens it.
                closing = true
                SagerNet.reloadService()
                finish()
            },
        )
    }

    private fun cancelChallenge(challenge: VpnAuthState.Challenge) {
        if (busy) return
        setBusy(true, null)
        // Set before awaiting the service so state updates during cancellation cannot show another
        // challenge in this closing dialog.
        closing = true
        lifecycleScope.launch {
            val service = awaitService()
            if (service != null) {
                withContext(Dispatchers.IO) {
                    // Failures are swallowed; the dialog finishes whether or not the cancel
                    // reached the service.
                    runCatching { service.cancelVpnChallenge(challenge.tag, challenge.id) }
                }
            }
            finish()
        }
    }

    private fun openUrl(url: String) {
        try {
            // NEW_TASK keeps the browser out of this dialog's task.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, R.string.vpn_auth_no_browser, Toast.LENGTH_SHORT).show()
        }
    }

    private suspend fun countDown(challenge: VpnAuthState.Challenge) {
        while (true) {
            val remaining = challenge.deadline - System.currentTimeMillis() / 1000
            if (remaining <= 0) {
                Toast.makeText(this, R.string.vpn_auth_expired, Toast.LENGTH_SHORT).show()
                finish()
                return
            }
            // While submitting or awaiting connection, the countdown leaves the status line alone.
            if (!busy && answered == null) {
                status(
                    getString(
                        R.string.vpn_auth_expires_in,
                        if (remaining >= 60) "${remaining / 60}m ${remaining % 60}s" else "${remaining}s",
                    ),
                )
            }
            delay(1000)
        }
    }

    private fun submit(challenge: VpnAuthState.Challenge) {
        if (busy) return
        val json = answerJson(challenge)
        setBusy(true, getString(R.string.vpn_auth_submitting))
        lifecycleScope.launch {
            val service = awaitService()
            if (service == null) {
                notRunning()
                return@launch
            }
            val error = withContext(Dispatchers.IO) {
                try {
                    service.submitVpnChallenge(challenge.tag, challenge.id, json).orEmpty()
                } catch (e: Exception) {
                    e.getReadableMessage()
                }
            }
            // The call suspended; if another challenge replaced this one meanwhile, its dialog
            // must not be touched by this stale result.
            if (shown?.key != challenge.key) return@launch // another challenge replaced this one
            if (error.isNotEmpty()) {
                setBusy(false, error)
                return@launch
            }
            // A message challenge has no connection to wait for, so success closes at once.
            if (challenge.kind == "message") {
                finish()
                return@launch
            }
            // Wait for the state callback to close the dialog, but not longer than the bound.
            answered = challenge.key
            // Otherwise the expiry toast could fire after a successful answer.
            deadlineJob?.cancel()
            waitJob = lifecycleScope.launch {
                // Bounds the wait for the connected state at 30 s; render finishes earlier once
                // the endpoint is connected.
                delay(ANSWER_WAIT_MS)
                finish()
            }
            buttons(negative = getString(R.string.vpn_auth_close) to { finish() })
            // The state may already show the endpoint connected, which no later callback would
            // report.
            render(VpnAuthClient.state.value)
        }
    }

    private suspend fun awaitService(): ISagerNetService? {
        // Up to 30 polls of 100 ms, about 3 s, before giving up with whatever the connection
        // holds.
        repeat(SERVICE_WAIT_STEPS) {
            connection.service?.let { return it }
            delay(100)
        }
        return connection.service
    }

    private fun notRunning() {
        Toast.makeText(this, R.string.vpn_auth_gone, Toast.LENGTH_SHORT).show()
        finish()
    }

    private fun setBusy(busy: Boolean, status: String?) {
        this.busy = busy
        binding.fields.isEnabled = !busy
        for (index in 0 until binding.fields.childCount) {
            binding.fields.getChildAt(index).isEnabled = !busy
        }
        binding.positive.isEnabled = !busy
        binding.negative.isEnabled = !busy
        binding.neutral.isEnabled = !busy
        binding.progress.isVisible = busy
        status(status)
    }

    private fun status(text: String?) {
        binding.status.text(text)
    }

    private fun answerJson(challenge: VpnAuthState.Challenge): String {
        val json = JsonObject()
        if (challenge.kind == "form") {
            val values = JsonObject()
            // Form answers are nested under form_values; other kinds put username, password or
            // secret at the top level.
            inputs.forEach { values.set(it.key, it.read()) }
            json.set(ANSWER_FORM_VALUES, values)
        } else {
            inputs.forEach { json.set(it.key, it.read()) }
        }
        return json.toCompact()
    }

    private fun textField(key: String, hint: String, value: String, password: Boolean): EditText {
        val field = layoutInflater
            .inflate(R.layout.layout_vpn_auth_text_field, binding.fields, false) as TextInputLayout
        field.hint = hint
        // The field layout must contain an EditText, or this throws.
        val edit = field.editText!!
        if (password) {
            edit.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            field.endIconMode = TextInputLayout.END_ICON_PASSWORD_TOGGLE
            // Keeps a typed password out of saved instance state.
            edit.isSaveEnabled = false
        }
        edit.setText(value)
        binding.fields.addView(field)
        inputs.add(Input(key) { edit.text?.toString().orEmpty() })
        return edit
    }

    private fun selectField(field: VpnAuthState.Field, hint: String): View {
        val layout = layoutInflater
            .inflate(R.layout.layout_vpn_auth_select_field, binding.fields, false) as TextInputLayout
        layout.hint = hint
        val view = layout.editText as AutoCompleteTextView
        val labels = field.options.map { it.label.ifEmpty { it.value } }
        view.setAdapter(ArrayAdapter(this, android.R.layout.simple_list_item_1, labels))
        // Preselects the option matching the field's value, else the first; with no options the
        // field's own value is submitted.
        var selected = field.options.firstOrNull { it.value == field.value } ?: field.options.firstOrNull()
        selected?.let { view.setText(it.label.ifEmpty { it.value }, false) }
        view.setOnItemClickListener { _, _, position, _ -> selected = field.options.getOrNull(position) }
        binding.fields.addView(layout)
        inputs.add(Input(field.submissionKey) { selected?.value ?: field.value })
        return view
    }

    private fun formFields(challenge: VpnAuthState.Challenge) {
        var focus: View? = null
        for (field in challenge.fields) {
            // Hint falls back from label to name to submission key.
            val hint = field.label.ifEmpty { field.name }.ifEmpty { field.submissionKey }
            val view = when (field.kind) {
                "select" -> selectField(field, hint)
                "hidden" -> {
                    // Hidden fields get no view but are still submitted with their given value.
                    inputs.add(Input(field.submissionKey) { field.value })
                    null
                }
                else -> textField(
                    field.submissionKey,
                    hint,
                    field.value,
                    password = field.kind == "password",
                )
            }
            if (focus == null && view != null) {
                focus = view
            }
        }
        focus?.requestFocus()
    }

    private fun buttons(
        neutral: Pair<String, () -> Unit>? = null,
        negative: Pair<String, () -> Unit>? = null,
        positive: Pair<String, () -> Unit>? = null,
    ) {
        fun bind(button: Button, pair: Pair<String, () -> Unit>?) {
            button.isVisible = pair != null
            // Re-enables buttons that setBusy may have disabled for an earlier challenge.
            button.isEnabled = true
            button.text = pair?.first
            button.setOnClickListener { pair?.second?.invoke() }
        }
        bind(binding.neutral, neutral)
        bind(binding.negative, negative)
        bind(binding.positive, positive)
    }

    private fun TextView.text(value: String?) {
        text = value.orEmpty()
        // Null and empty both hide the view, so callers clear a section by passing null.
        isVisible = !value.isNullOrEmpty()
    }

    class Input(val key: String, val read: () -> String)

    companion object {
        const val EXTRA_TAG = "endpointTag"

        // Polls of 100 ms while waiting for the service to bind.
        private const val SERVICE_WAIT_STEPS = 30
        private const val ANSWER_WAIT_MS = 30_000L

        private const val ANSWER_USERNAME = "username"
        private const val ANSWER_PASSWORD = "password"
        private const val ANSWER_SECRET = "secret"

        // Key holding the values of a form challenge.
        private const val ANSWER_FORM_VALUES = "form_values"

        /**
         * A null tag makes the dialog take whichever live challenge it finds first.
         */
        fun intent(context: Context, tag: String?): Intent =
            Intent(context, VpnAuthActivity::class.java).putExtra(EXTRA_TAG, tag)

        /** A text field's answer. */
        fun textAnswer(edit: EditText): Any? = edit.text?.toString().orEmpty()

        /** A hidden form field answers with its given value. */
        fun hiddenFieldAnswer(field: VpnAuthState.Field): Any? = field.value
    }
}
