package io.secure.keyboard

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

/** Callback that hands the chosen container and its three size states to the activity. */
class ContainerSelectLambda(
    private val label: String,
    private val expanded: MutableState<Boolean>,
    private val valueA: MutableFloatState,
    private val valueB: MutableFloatState,
    private val valueC: MutableFloatState,
) : () -> Any? {
    /**
     * Returns whatever selectContainer returns. The three size states go over as live mutable
     * states, so the activity can read and write them.
     */
    override fun invoke(): Any? = SettingsActivity.selectContainer(label, expanded, valueA, valueB, valueC)
}
