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
            b: SeekBar,
            p: Int,
            user: Boolean,
        ) {
            // Only user drags count. Progress starts at 0, so min is added: min 20 and progress 5
            // give 25.
            if (user) {
                title.text = "$name  ${min + p}"
                change(p + min)
                applyLiveLayout()
            }
        }

        override fun onStartTrackingTouch(b: SeekBar) {}

        override fun onStopTrackingTouch(b: SeekBar) {}
    }
