package io.secure.keyboard

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

/** Callback that hands the chosen container and its three size states to the activity. */
class ContainerSelectLambda(
    private val label: String,
    private val expanded: MutableState<Boolean>,
    private val floatingWidth: MutableFloatState,
    private val floatingHeight: MutableFloatState,
    private val splitGap: MutableFloatState,
) : () -> Any? {
    /**
     * Returns whatever selectContainer returns. The three size states go over as live mutable
     * states, so the activity can read and write them.
     */
    override fun invoke(): Any? = SettingsActivity.selectContainer(label, expanded, floatingWidth, floatingHeight, splitGap)
}
