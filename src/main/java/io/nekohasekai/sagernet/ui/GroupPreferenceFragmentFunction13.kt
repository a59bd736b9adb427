package io.nekohasekai.sagernet.ui

// (String) -> Any? function forwarding to GroupSettingsActivity.GroupPreferenceFragment statics;
// classId picks which static.
internal class GroupPreferenceFragmentFunction13(val fragment: GroupSettingsActivity.GroupPreferenceFragment, val classId: Int) :
    (String) -> Any? {
    override fun invoke(p1: String): Any? {
        // Only classId 0 routes to input0; any other value goes to input1.
        return when (classId) {
            0 -> GroupSettingsActivity.GroupPreferenceFragment.input0(fragment, p1)
            else -> GroupSettingsActivity.GroupPreferenceFragment.input1(fragment,p1)
        }
    }
}
