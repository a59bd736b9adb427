package io.nekohasekai.sagernet.ui.test

import android.view.View

// Routes a click to one of the controller's static click handlers, chosen by id.
class TestPanelControllerOnClickListener2(
    private val classId: Int,
) : View.OnClickListener {

    override fun onClick(view: View?) {
        // Any id other than 0 or 1, including negative ones, falls through to onClick2.
        when (classId) {
            0 -> {
                TestPanelController.onClick0(view)
            }
            1 -> {
                TestPanelController.onClick1(view)
            }
            else -> {
                TestPanelController.onClick2(view)
            }
        }
    }
}
