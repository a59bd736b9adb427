package io.nekohasekai.sagernet.ui.settings

import android.os.Bundle
import androidx.annotation.StringRes
import androidx.annotation.XmlRes
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.preference.EditTextPreferenceModifiers
import io.nekohasekai.sagernet.ktx.needReload
import io.nekohasekai.sagernet.ui.ValidationForm

/**
 * A settings sub-screen over [DataStore.configurationStore], built from [xmlRes]. Subclasses wire
 * their preferences in [bind]; the [validation] form starts after it, so its gates wrap the change
 * listeners set there.
 */
abstract class SettingsScreenFragment(@XmlRes private val xmlRes: Int) : PreferenceFragmentCompat() {

    lateinit var validation: ValidationForm
        private set

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        preferenceManager.preferenceDataStore = DataStore.configurationStore
        addPreferencesFromResource(xmlRes)
        validation = ValidationForm(this)
        bind()
        validation.start()
    }

    open fun bind() {}

    fun pref(key: String): Preference = findPreference(key)!!

    /** A number field: a value that [rule] rejects is refused; an accepted change reloads. */
    fun gateInt(key: String, rule: (String) -> String) {
        (pref(key) as? EditTextPreference)
            ?.setOnBindEditTextListener(EditTextPreferenceModifiers.Number.INSTANCE)
        validation.bind(key, rule).gate()
        reloadOn(key)
    }

    /**
     * A text field whose value must pass [accept]; a refused value is explained by [rule]'s
     * message, or by [errRes] when the rule has none. An accepted change reloads.
     */
    fun gateText(key: String, rule: (String) -> String, @StringRes errRes: Int, accept: (String) -> Boolean) {
        validation.bind(key) { value ->
            if (accept(value)) "" else rule(value).ifEmpty { getString(errRes) }
        }.gate()
        reloadOn(key)
    }

    /** A change of any of [keys] reloads the running service. */
    fun reloadOn(vararg keys: String) {
        for (key in keys) {
            pref(key).setOnPreferenceChangeListener { _, _ ->
                needReload()
                true
            }
        }
    }
}

/** Shows a text preference's value, or [default] (the value in effect) while it is empty. */
class DefaultSummaryProvider(private val default: String) : Preference.SummaryProvider<EditTextPreference> {
    override fun provideSummary(preference: EditTextPreference): CharSequence =
        preference.text?.takeIf { it.isNotBlank() } ?: default
}
