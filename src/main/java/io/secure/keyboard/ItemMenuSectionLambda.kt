/*
 * Wraps SettingsActivity.itemMenuSection as a column-content function object, holding the menu's
 * expanded state, items, title, subtitle and activity.
 */
package io.secure.keyboard

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

/** Column content of a dropdown menu over a list of items. */
class ItemMenuSectionLambda(
    private val expanded: MutableState<Boolean>,
    private val items: List<String>,
    private val title: String,
    private val subtitle: String,
    private val activity: SettingsActivity,
) : (ColumnScope, Composer, Int) -> Any? {
    /**
     * The five held values go first and the per-call scope, composer and changed go last, matching
     * itemMenuSection's parameter order.
     */
    override fun invoke(scope: ColumnScope, composer: Composer, changed: Int): Any? =
        SettingsActivity.itemMenuSection(expanded, items, title, subtitle, activity, scope, composer, changed)
}
