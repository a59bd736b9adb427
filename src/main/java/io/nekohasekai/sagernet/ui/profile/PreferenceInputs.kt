@file:JvmName("PreferenceInputs")

package io.nekohasekai.sagernet.ui.profile

import android.text.InputType
import android.widget.EditText
import androidx.annotation.StringRes
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import androidx.preference.TwoStatePreference
import io.nekohasekai.sagernet.R

// Input and summary helpers for the profile editors' preference rows. Each is called both as an
// extension of the fragment and with the fragment as first argument, so both forms exist.

private fun PreferenceFragmentCompat.editRows(keys: Array<out String>, setup: (EditText) -> Unit) {
    for (key in keys) findPreference<EditTextPreference>(key)?.setOnBindEditTextListener { setup(it) }
}

/** Digits only. */
fun PreferenceFragmentCompat.numberInput(vararg keys: String) = editRows(keys) {
    it.inputType = InputType.TYPE_CLASS_NUMBER
    it.setSingleLine(true)
}

@JvmName("numberInputOf")
fun numberInput(f: PreferenceFragmentCompat, vararg keys: String) = f.numberInput(*keys)

/** Digits with an optional minus sign. */
fun PreferenceFragmentCompat.signedNumberInput(vararg keys: String) = editRows(keys) {
    it.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
    it.setSingleLine(true)
}

@JvmName("signedNumberInputOf")
fun signedNumberInput(f: PreferenceFragmentCompat, vararg keys: String) = f.signedNumberInput(*keys)

/** Free text over several lines. */
fun PreferenceFragmentCompat.multilineInput(vararg keys: String) = editRows(keys) {
    it.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or
            InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
    it.isSingleLine = false
}

@JvmName("multilineInputOf")
fun multilineInput(f: PreferenceFragmentCompat, vararg keys: String) = f.multilineInput(*keys)

/** A port: digits only. */
fun PreferenceFragmentCompat.portInput(vararg keys: String) = numberInput(*keys)

@JvmName("portInputOf")
fun portInput(f: PreferenceFragmentCompat, vararg keys: String) = f.portInput(*keys)

/** Hidden input, and a summary of bullets instead of the secret. */
fun PreferenceFragmentCompat.passwordSummary(vararg keys: String) {
    editRows(keys) {
        it.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
    }
    for (key in keys) {
        findPreference<EditTextPreference>(key)?.summaryProvider =
            Preference.SummaryProvider<EditTextPreference> { p ->
                val text = p.text.orEmpty()
                if (text.isEmpty()) p.context.getString(R.string.not_set) else "\u2022".repeat(text.length.coerceAtMost(16))
            }
    }
}

@JvmName("passwordSummaryOf")
fun passwordSummary(f: PreferenceFragmentCompat, vararg keys: String) = f.passwordSummary(*keys)

/** Runs [block] with the menu's value now and after each change. */
fun PreferenceFragmentCompat.onMenu(key: String, block: (String) -> Unit) {
    val list = findPreference<ListPreference>(key) ?: return
    block(list.value.orEmpty())
    val previous = list.onPreferenceChangeListener
    list.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference, value ->
        val accepted = previous?.onPreferenceChange(preference, value) ?: true
        if (accepted) block(value as String)
        accepted
    }
}

@JvmName("onMenuOf")
fun onMenu(f: PreferenceFragmentCompat, key: String, block: (String) -> Unit) = f.onMenu(key, block)

/** Runs [block] with the switch's state now and after each change. */
fun PreferenceFragmentCompat.onSwitch(key: String, block: (Boolean) -> Unit) {
    val switch = findPreference<TwoStatePreference>(key) ?: return
    block(switch.isChecked)
    val previous = switch.onPreferenceChangeListener
    switch.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference, value ->
        val accepted = previous?.onPreferenceChange(preference, value) ?: true
        if (accepted) block(value as Boolean)
        accepted
    }
}

@JvmName("onSwitchOf")
fun onSwitch(f: PreferenceFragmentCompat, key: String, block: (Boolean) -> Unit) = f.onSwitch(key, block)

fun PreferenceFragmentCompat.setVisible(visible: Boolean, vararg keys: String) {
    for (key in keys) findPreference<Preference>(key)?.isVisible = visible
}

@JvmName("setVisibleOf")
fun setVisible(f: PreferenceFragmentCompat, visible: Boolean, vararg keys: String) = f.setVisible(visible, *keys)

fun PreferenceFragmentCompat.setVisible(key: String, visible: Boolean) = setVisible(visible, key)

/** Shows or hides every child of the group, except the keys in [except]. */
fun PreferenceGroup.setChildrenVisible(visible: Boolean, except: Set<String> = emptySet()) {
    for (index in 0 until preferenceCount) {
        val child = getPreference(index)
        if (child.key !in except) child.isVisible = visible
    }
}

@JvmName("setChildrenVisibleOf")
fun setChildrenVisible(group: PreferenceGroup, visible: Boolean, except: Set<String> = emptySet()) =
    group.setChildrenVisible(visible, except)

/** Shows the entered text; while it is empty, the global [preset] or else [default]. */
fun PreferenceFragmentCompat.presetTextSummary(key: String, preset: String, default: String) {
    findPreference<EditTextPreference>(key)?.summaryProvider =
        Preference.SummaryProvider<EditTextPreference> { p ->
            val text = p.text?.trim().orEmpty()
            when {
                text.isNotEmpty() -> text
                preset.isNotEmpty() -> p.context.getString(R.string.setting_default_value, preset)
                default.isNotEmpty() -> p.context.getString(R.string.setting_default_value, default)
                else -> p.context.getString(R.string.setting_default)
            }
        }
}

@JvmName("presetTextSummaryOf")
fun presetTextSummary(f: PreferenceFragmentCompat, key: String, preset: String, default: String) =
    f.presetTextSummary(key, preset, default)

/** Shows the entered number; while it is empty or 0, the global [preset]. */
fun PreferenceFragmentCompat.presetIntSummary(key: String, preset: Int) {
    findPreference<EditTextPreference>(key)?.summaryProvider =
        Preference.SummaryProvider<EditTextPreference> { p ->
            val text = p.text?.trim().orEmpty()
            if (text.isNotEmpty() && text != "0") text
            else p.context.getString(R.string.setting_default_value, preset.toString())
        }
}

@JvmName("presetIntSummaryOf")
fun presetIntSummary(f: PreferenceFragmentCompat, key: String, preset: Int) = f.presetIntSummary(key, preset)

/** A tri-state menu ("0" follows the global setting): names the global [preset] while unspecified. */
fun PreferenceFragmentCompat.presetTriSummary(key: String, preset: Boolean) {
    findPreference<ListPreference>(key)?.summaryProvider =
        Preference.SummaryProvider<ListPreference> { p ->
            val value = p.value.orEmpty()
            if (value.isEmpty() || value == "0") {
                p.context.getString(
                    R.string.setting_default_value,
                    p.context.getString(if (preset) R.string.enabled else R.string.disabled),
                )
            } else p.entry ?: value
        }
}

@JvmName("presetTriSummaryOf")
fun presetTriSummary(f: PreferenceFragmentCompat, key: String, preset: Boolean) = f.presetTriSummary(key, preset)

/** Shows the chosen entry; while none is chosen, the global [preset]. */
fun PreferenceFragmentCompat.presetMenuSummary(key: String, preset: String) {
    findPreference<ListPreference>(key)?.summaryProvider =
        Preference.SummaryProvider<ListPreference> { p ->
            val value = p.value.orEmpty()
            when {
                value.isNotEmpty() -> p.entry ?: value
                preset.isNotEmpty() -> p.context.getString(R.string.setting_default_value, preset)
                else -> p.context.getString(R.string.setting_default)
            }
        }
}

@JvmName("presetMenuSummaryOf")
fun presetMenuSummary(f: PreferenceFragmentCompat, key: String, preset: String) = f.presetMenuSummary(key, preset)

/** A summary that does not follow the value. */
fun PreferenceFragmentCompat.fixedSummary(key: String, @StringRes text: Int) {
    findPreference<Preference>(key)?.let {
        it.summaryProvider = null
        it.setSummary(text)
    }
}

@JvmName("fixedSummaryOf")
fun fixedSummary(f: PreferenceFragmentCompat, key: String, @StringRes text: Int) = f.fixedSummary(key, text)

/** The ECH rows under [prefix]: the config is PEM text over several lines, the rest single lines. */
fun PreferenceFragmentCompat.echInputs(prefix: String) {
    multilineInput("$prefix.config")
    editRows(arrayOf("$prefix.config_path", "$prefix.serverName", "$prefix.resolver")) {
        it.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        it.setSingleLine(true)
    }
}

@JvmName("echInputsOf")
fun echInputs(f: PreferenceFragmentCompat, prefix: String) = f.echInputs(prefix)

/** Cipher suites, one per line in the field; the summary lists them joined by [separator]. */
fun PreferenceFragmentCompat.cipherSuitesInput(key: String, separator: String) {
    multilineInput(key)
    findPreference<EditTextPreference>(key)?.summaryProvider =
        Preference.SummaryProvider<EditTextPreference> { p ->
            val suites = p.text.orEmpty().split('\n', ':', ',').map { it.trim() }.filter { it.isNotEmpty() }
            if (suites.isEmpty()) p.context.getString(R.string.setting_default) else suites.joinToString(separator)
        }
}

@JvmName("cipherSuitesInputOf")
fun cipherSuitesInput(f: PreferenceFragmentCompat, key: String, separator: String) =
    f.cipherSuitesInput(key, separator)

/** Certificate hashes, one per line, without suggestions. */
fun PreferenceFragmentCompat.certificatePinsInput(vararg keys: String) = editRows(keys) {
    it.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or
            InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
    it.isSingleLine = false
}

@JvmName("certificatePinsInputOf")
fun certificatePinsInput(f: PreferenceFragmentCompat, vararg keys: String) = f.certificatePinsInput(*keys)

/**
 * A stored value that the menu does not list is added to it as its own entry, so it shows and
 * is kept instead of being dropped.
 */
fun ListPreference.keepUnlistedValue() {
    val value = value ?: return
    val values = entryValues ?: emptyArray()
    if (value.isEmpty() || values.any { it.toString() == value }) return
    entries = (entries ?: emptyArray()) + value
    entryValues = values + value
}

@JvmName("keepUnlistedValueOf")
fun keepUnlistedValue(list: ListPreference) = list.keepUnlistedValue()

/** Reruns the summary provider, for summaries that depend on other rows. */
fun Preference.refreshSummary() {
    val provider = summaryProvider ?: return
    summaryProvider = null
    summaryProvider = provider
}

/** Header lines as "Name: value", one per line; the message for the first bad line, else "". */
fun headerLines(text: String): String {
    for (line in text.lines()) {
        if (line.isBlank()) continue
        val colon = line.indexOf(':')
        if (colon <= 0 || line.substring(0, colon).isBlank()) {
            return io.nekohasekai.sagernet.validation.vtr(R.string.validation_header_line, line.trim())
        }
    }
    return ""
}
