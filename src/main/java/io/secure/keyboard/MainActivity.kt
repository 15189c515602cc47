/*
 * Opens the shared settings activity on its "dashboard" page.
 */
package io.secure.keyboard

class MainActivity : SettingsActivity() {
    override val initialPage: String = "dashboard"
}
