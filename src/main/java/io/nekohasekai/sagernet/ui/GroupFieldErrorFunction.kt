package io.nekohasekai.sagernet.ui

// (String) -> Any? function forwarding to GroupSettingsActivity.GroupPreferenceFragment statics;
// classId picks which static.
internal class GroupFieldErrorFunction(val fragment: GroupSettingsActivity.GroupPreferenceFragment, val classId: Int) :
    (String) -> Any? {
    override fun invoke(p1: String): Any? {
        // Only classId 0 routes to updateIntervalError; any other value goes to headerValueError.
        return when (classId) {
            0 -> GroupSettingsActivity.GroupPreferenceFragment.updateIntervalError(fragment, p1)
            else -> GroupSettingsActivity.GroupPreferenceFragment.headerValueError(fragment,p1)
        }
    }
}
