/*
 * Builds a SeekBar listener for a setting whose value is the slider progress offset by min.
 */
package io.secure.keyboard

import android.widget.SeekBar
import android.widget.TextView

internal fun OfflineKeyboardService.createSliderChangeListener(
    title: TextView,
    name: String,
    min: Int,
    change: (Int) -> Unit,
): SeekBar.OnSeekBarChangeListener =
    object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(
            seekBar: SeekBar,
            progress: Int,
            fromUser: Boolean,
        ) {
            // Only user drags apply; programmatic progress changes leave the title and value
            // untouched. Example: with min 10 and progress 5, the title shows 15, change gets 15,
            // and the layout is reapplied live.
            if (fromUser) {
                title.text = "$name  ${min + progress}"
                change(progress + min)
                applyLiveLayout()
            }
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {}

        override fun onStopTrackingTouch(seekBar: SeekBar) {}
    }
