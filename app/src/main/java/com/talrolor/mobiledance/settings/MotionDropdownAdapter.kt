/*
 * Adapts a list of motion labels to the platform's one-line text item, restyling each row as white
 * 14sp text on a transparent background with fixed padding.
 */
package com.talrolor.mobiledance.settings

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

class MotionDropdownAdapter(
    private val activity: SettingsActivity,
    labels: ArrayList<String>
) : ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, labels) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // The cast works because simple_list_item_1's root view is a TextView; styling is
        // reapplied on every call, including recycled rows.
        val v = super.getView(position, convertView, parent) as TextView
        v.setTextColor(Color.WHITE)
        v.textSize = 14f
        v.setBackgroundColor(Color.TRANSPARENT)
        v.setPadding(
            activity.dp(16),
            activity.dp(13),
            activity.dp(16),
            activity.dp(13)
        )
        return v
    }
}
