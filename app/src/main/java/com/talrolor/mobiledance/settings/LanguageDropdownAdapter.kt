/*
 * Builds the language picker rows and marks the entry whose tag equals the current language.
 */
package com.talrolor.mobiledance.settings

import android.graphics.Color
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

/**
 * 语言下拉项: 白字 14sp、透明背景、padding 16/13,
 * 当前语言追加 "  ✓"。
 */
internal class LanguageDropdownAdapter(
    private val activity: SettingsActivity,
    private val labels: List<String>,
    private val tags: List<String>,
    private val current: String
) : ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, labels) {
    /**
     * labels and tags are parallel lists read at the same position, so tags must be at least as
     * long as labels.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Styling is applied again on every call because super may return a reused convertView;
        // the cast relies on simple_list_item_1 being a TextView.
        val v = (super.getView(position, convertView, parent) as TextView).apply {
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            setBackgroundColor(Color.TRANSPARENT)
            val hPad = activity.dp(16); val vPad = activity.dp(13)
            setPadding(hPad, vPad, hPad, vPad)
        }
        // The text is set on every call, so a reused row never keeps an earlier row's check mark.
        v.text = labels[position] + if (tags[position] == current) "  ✓" else ""
        return v
    }
}
