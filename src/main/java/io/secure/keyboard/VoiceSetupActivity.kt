/*
 * Opens the shared settings activity on its "voice" page.
 */
package io.secure.keyboard

class VoiceSetupActivity : SettingsActivity() {
    override val initialPage: String = "voice"
}
