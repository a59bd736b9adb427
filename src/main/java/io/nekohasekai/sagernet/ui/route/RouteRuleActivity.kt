package io.nekohasekai.sagernet.ui.route

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContract
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.outbound.json.JsonInput
import io.nekohasekai.sagernet.route.RouteRule
import io.nekohasekai.sagernet.ui.ThemedActivity

/**
 * Edits one rule of a route profile. Opened through [Contract] with the rule and its place in the
 * profile; gives back the edited rule with the same place, or nothing when left without saving.
 */
class RouteRuleActivity : ThemedActivity(R.layout.layout_config_settings) {

    companion object {
        /** The rule as [RouteRule.toJson] text. */
        const val EXTRA_RULE = "rule"

        /** The rule's index in the profile's rules; -1 for a new rule. */
        const val EXTRA_INDEX = "index"

        fun ruleOf(intent: Intent?): RouteRule? {
            val text = intent?.getStringExtra(EXTRA_RULE) ?: return null
            val json = JsonInput.parseObjectOrNull(text) ?: return null
            return RouteRule().also { it.readJson(json, null) }
        }
    }

    /** A rule and its index in the profile's rules (-1: a new rule). */
    class Edit(val index: Int, val rule: RouteRule)

    /** Input: the rule to edit; output: the edited rule, or null when nothing was saved. */
    class Contract : ActivityResultContract<Edit, Edit?>() {
        override fun createIntent(context: Context, input: Edit) =
            Intent(context, RouteRuleActivity::class.java)
                .putExtra(EXTRA_INDEX, input.index)
                .putExtra(EXTRA_RULE, input.rule.toJson().toCompact())

        override fun parseResult(resultCode: Int, intent: Intent?): Edit? {
            if (resultCode != Activity.RESULT_OK) return null
            val rule = ruleOf(intent) ?: return null
            return Edit(intent!!.getIntExtra(EXTRA_INDEX, -1), rule)
        }
    }

    var rule = RouteRule()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        rule = ruleOf(intent) ?: RouteRule()
    }

    /** Hands [edited] back to the caller and closes. */
    fun finishWithRule(edited: RouteRule) {
        setResult(
            Activity.RESULT_OK,
            Intent()
                .putExtra(EXTRA_INDEX, intent.getIntExtra(EXTRA_INDEX, -1))
                .putExtra(EXTRA_RULE, edited.toJson().toCompact())
        )
        finish()
    }
}
