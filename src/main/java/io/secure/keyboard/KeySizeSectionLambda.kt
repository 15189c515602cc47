/*
 * Wraps SettingsActivity.keySizeSection as a column-content function object for one layout
 * profile, holding the activity, profile, store and the enabled and outer flags.
 */
package io.secure.keyboard

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import io.secure.keyboard.data.SettingsStore

/** Column content of the key size section for one layout profile. */
class KeySizeSectionLambda(
    private val activity: SettingsActivity,
    private val profile: SettingsStore.LayoutProfile,
    private val store: SettingsStore,
    private val enabled: Boolean,
    private val outer: Boolean,
) : (ColumnScope, Composer, Int) -> Any? {
    /**
     * Fixed values lead and scope, composer and changed follow on each call; the order must match
     * keySizeSection's parameters.
     */
    override fun invoke(scope: ColumnScope, composer: Composer, changed: Int): Any? =
        SettingsActivity.keySizeSection(activity, profile, store, enabled, outer, scope, composer, changed)
}
