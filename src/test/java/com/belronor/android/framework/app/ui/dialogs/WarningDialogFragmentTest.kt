/*
 * Runs WarningDialogFragment under Robolectric in a bare Activity. Each test builds a dialog
 * through WarningDialogBuilder, shows it on the activity's fragment manager and drains the main
 * looper. It then checks the shown AlertDialog and the fragment's checkbox view. One test checks
 * that checkbox text plus a listener give a clickable checkbox, and the other that text alone
 * gives none.
 */
package com.belronor.android.framework.app.ui.dialogs

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import com.belronor.android.framework.app.ui.navigation.Navigator
import com.kytv.android.weather.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class WarningDialogFragmentTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val navigator = object : Navigator {}

    private fun show(builder: WarningDialogBuilder): WarningDialogFragment {
        val dialog = builder.setTitle("Warning").setMessage("Severe weather ahead").build()
        dialog.show(activity.fragmentManager, "warning")
        // show only commits the fragment transaction; idling the main looper runs it, so the
        // dialog and its views exist before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        return dialog
    }

    @Test
    fun showsMessageWithCheckbox() {
        var checked = 0
        val dialog = show(
            WarningDialogBuilder(navigator, 7)
                .setCheckBoxText("Do not show again")
                .setCheckBoxText(R.string.no_internet)
                .setCheckBoxListener { checked++ }
        )
        assertTrue(dialog.isWarningDialogFragment)
        val shown = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Severe weather ahead", shadowOf(shown).message.toString())
        // A resource id wins over a plain string.
        assertEquals(activity.getString(R.string.no_internet), dialog.checkedTextView.text.toString())
        dialog.checkedTextView.performClick()
        assertEquals(1, checked)
    }

    @Test
    fun noCheckboxWithoutListener() {
        val dialog = show(WarningDialogBuilder(navigator, 8).setCheckBoxText("Do not show again"))
        // Without setCheckBoxListener no checkbox view is created, even when checkbox text is set.
        assertNull(dialog.checkedTextView)
    }
}
