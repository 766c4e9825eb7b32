/*
 * Turns SeekBar drags into a callback that receives min plus progress.
 */
package com.talrolor.mobiledance.settings

import android.widget.SeekBar

internal class SeekBarChangeListener(
    private val onChanged: (Int) -> Unit,
    private val min: Int
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(sb: SeekBar, progress: Int, fromUser: Boolean) {
        // Progress set from code arrives with fromUser false and is dropped; with min 40, progress
        // 20 reports 60.
        if (fromUser) onChanged(min + progress)
    }

    override fun onStartTrackingTouch(sb: SeekBar) = Unit
    override fun onStopTrackingTouch(sb: SeekBar) = Unit
}
