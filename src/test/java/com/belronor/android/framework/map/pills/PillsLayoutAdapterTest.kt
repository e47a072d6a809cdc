/*
 * Drives PillsLayoutAdapter inside a RecyclerView set as the content of a Robolectric activity,
 * and records every click callback as a triple of item name, edit flag and add flag. The adapter
 * lays out one CustomPillView per settings item plus a trailing add view. Three items give four
 * children, and an empty list leaves only the add view, of view type 1. The tests read pill text,
 * part visibility and background drawable ids, then click parts and compare the recorded triples.
 */
package com.belronor.android.framework.map.pills

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belronor.android.framework.app.settings.ui.MapCarouselButtonSettings
import com.kytv.android.weather.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PillsLayoutAdapterTest {
    private val clicks = mutableListOf<Triple<String?, Boolean, Boolean>>()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun carousel(items: List<MapCarouselButtonSettings>) = RecyclerView(activity).apply {
        // Starts with position 0 selected; a null model, as from the add view of an empty list, is
        // recorded with a null name.
        adapter = PillsLayoutAdapter(items, 0) { model, edit, add -> clicks += Triple(model?.getName(null), edit, add) }
        activity.setContentView(this)
    }

    private fun RecyclerView.pill(position: Int) = getChildAt(position) as CustomPillView
    private fun CustomPillView.text() = findViewById<TextView>(R.id.text_view)!!.text.toString()
    /**
     * createdFromResId gives the drawable resource behind a background, which is how the tests
     * tell selected pills from normal ones.
     */
    private fun View.backgroundRes() = shadowOf(background).createdFromResId

    @Test
    fun showsOnePillPerItemAndReportsClicks() {
        val items = listOf(
            MapCarouselButtonSettings("custom", "My rain", "c1", true),
            MapCarouselButtonSettings("special", "Layers", "s1", true),
            MapCarouselButtonSettings("radar", "Radar A", "local_radar", false),
        )
        val carousel = carousel(items)
        assertEquals(4, carousel.childCount)
        // An item whose last flag is false gets an "(Offline)" suffix after its name, as the third
        // item shows.
        assertEquals(listOf("My rain", "Layers", "Radar A (Offline)"), (0..2).map { carousel.pill(it).text() })
        assertEquals(View.VISIBLE, carousel.pill(0).iconEdit.visibility)
        assertEquals(View.VISIBLE, carousel.pill(1).iconDropdown.visibility)
        assertEquals(View.GONE, carousel.pill(2).rightLayout.visibility)
        assertEquals(R.drawable.capsule_selected, carousel.pill(0).backgroundRes())

        carousel.pill(1).performClick()
        carousel.pill(0).rightLayout.performClick()
        // Child 3 is the add view that follows the three pills; its add icon reports the currently
        // selected item with the add flag set.
        carousel.getChildAt(3).findViewById<View>(R.id.add_icon)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(
            listOf(Triple("Layers", false, false), Triple("My rain", true, false), Triple("Radar A", false, true)),
            clicks,
        )
        // The click redraws the old and the new selection.
        assertEquals(R.drawable.capsule_normal, carousel.pill(0).backgroundRes())
        assertEquals(R.drawable.capsule_selected, carousel.pill(1).backgroundRes())
    }

    @Test
    fun localRadarInProgressAndEmptyList() {
        // A special item with id local_radar and the flag true shows its progress layout in place
        // of the button layout.
        val carousel = carousel(listOf(MapCarouselButtonSettings("special", "map_button_local_radar", "local_radar", true)))
        assertEquals(View.VISIBLE, carousel.pill(0).progressLayout.visibility)
        assertEquals(View.GONE, carousel.pill(0).buttonLayout.visibility)

        (carousel.adapter as PillsLayoutAdapter).updateListItems(emptyList())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, carousel.childCount)
        assertEquals(1, carousel.adapter!!.getItemViewType(0))
        carousel.getChildAt(0).findViewById<View>(R.id.add_icon)!!.performClick()
        assertEquals(listOf(Triple(null, false, true)), clicks)
    }
}
