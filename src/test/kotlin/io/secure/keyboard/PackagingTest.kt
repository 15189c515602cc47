/*
 * Checks the packaged app under Robolectric. One test reads the input-method XML resource and
 * queries the launcher, and both must name MainActivity. The other resolves hand-written resource
 * ids back to their full names and reads one colour value.
 */
package io.secure.keyboard

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.xmlpull.v1.XmlPullParser

@RunWith(RobolectricTestRunner::class)
class PackagingTest {
    @Test
    fun manifestDeclaresTheLauncherAndTheKeyboardSettings() {
        val context = RuntimeEnvironment.getApplication()
        val xml = context.resources.getXml(R.xml.input_method)
        // Skips parser events up to the first start tag, which is the root element whose
        // settingsActivity attribute is read next; the loop body is just Unit.
        while (xml.next() != XmlPullParser.START_TAG) Unit
        assertEquals(MainActivity::class.java.name, xml.getAttributeValue("http://schemas.android.com/apk/res/android", "settingsActivity"))
        // single() fails unless exactly one activity in this package answers MAIN with the
        // LAUNCHER category.
        val launcher = context.packageManager.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName), 0,
        ).single()
        assertEquals(MainActivity::class.java.name, launcher.activityInfo.name)
    }

    @Test
    fun handWrittenIdsNameThePackagedResources() {
        val resources = RuntimeEnvironment.getApplication().resources
        assertEquals("io.secure.keyboard:drawable/ic_miuix_mic", resources.getResourceName(R.drawable.ic_miuix_mic))
        assertEquals("io.secure.keyboard:style/Theme.SKey.Settings.Dialog", resources.getResourceName(R.style.Theme_SKey_Settings_Dialog))
        // The colour literal is a Long in Kotlin, so toInt() keeps its low 32 bits for comparison
        // with the Int that getColor returns.
        assertEquals(0xFF2B2B2B.toInt(), resources.getColor(R.color.settings_accent, null))
    }
}
