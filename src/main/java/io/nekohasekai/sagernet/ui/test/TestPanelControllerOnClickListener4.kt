/*
 * Implements a click listener that holds a controller and an integer id, and on each click passes
 * the controller and the clicked view to one of seven static handlers on TestPanelController,
 * chosen by that id.
 */
package io.nekohasekai.sagernet.ui.test

import android.view.View

// Routes a click to one of the controller's click handlers, chosen by id.
class TestPanelControllerOnClickListener4(
    private val controller: TestPanelController,
    private val classId: Int,
) : View.OnClickListener {

    override fun onClick(view: View?) {
        when (classId) {
            0 -> {
                TestPanelController.onControllerClick0(controller, view)
            }
            1 -> {
                TestPanelController.onControllerClick1(controller, view)
            }
            2 -> {
                TestPanelController.onControllerClick2(controller, view)
            }
            3 -> {
                TestPanelController.onControllerClick3(controller, view)
            }
            4 -> {
                TestPanelController.onControllerClick4(controller, view)
            }
            5 -> {
                TestPanelController.onControllerClick5(controller, view)
            }
            else -> {
                // Any id outside 0 to 5, including negative ones, falls through to this seventh
                // handler.
                TestPanelController.onControllerClick6(controller, view)
            }
        }
    }
}
