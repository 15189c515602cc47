/*
 * Adapts the per-container size section into a (ColumnScope, Composer, Int) function object.
 * Eleven values are fixed when it is built, and each call forwards them, plus the scope, composer
 * and changed that arrive on that call, to SettingsActivity.containerSizeSection.
 */
package io.secure.keyboard

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

/** Column content of the per-container size section. */
class ContainerSizeSectionLambda(
    private val enabled: Boolean,
    private val editValue: Function3<String, String, Function0<Unit>, Unit>,
    private val activity: SettingsActivity,
    private val onChange: Function1<String, Unit>,
    private val onDismiss: Function0<Unit>,
    private val expanded: MutableState<Boolean>,
    private val pending: MutableState<String?>,
    private val title: String,
    private val floatingWidth: MutableFloatState,
    private val floatingHeight: MutableFloatState,
    private val splitGap: MutableFloatState,
) : (ColumnScope, Composer, Int) -> Any? {
    /**
     * Argument order must match containerSizeSection: the captured values come first, in
     * declaration order, then the three per-call arguments, and that function's result is returned
     * unchanged.
     */
    override fun invoke(scope: ColumnScope, composer: Composer, changed: Int): Any? =
        SettingsActivity.containerSizeSection(
            enabled,
            editValue,
            activity,
            onChange,
            onDismiss,
            expanded,
            pending,
            title,
            floatingWidth,
            floatingHeight,
            splitGap,
            scope,
            composer,
            changed,
        )
}
