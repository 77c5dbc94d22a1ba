/*
 * Tests of the shell on a MainActivity rule, matching the English strings it shows. The app starts
 * on Memory with the local-only text and opens each place by its label. The launcher dialog both
 * cancels and starts the home screen.
 */
package com.obdalia.arengo

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import android.content.Intent

/** The app as it starts: its places, each opened by its label, and the launcher offer. */
@RunWith(AndroidJUnit4::class)
class ShellTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnMemoryAndOpensEachPlace() {
        rule.onNodeWithText("No pages yet").assertExists()
        rule.onNodeWithText("Pages are kept on this tablet only.").assertExists()
        rule.onNodeWithText("This tablet only").assertExists()

        rule.onNodeWithText("Chats").performClick()
        rule.onNodeWithText("Chats with your workspace are not on this tablet yet. Your pages are in Memory.").assertExists()

        rule.onNodeWithText("About").performClick()
        rule.onNodeWithText("Made by Obdalia.").assertExists()
        rule.onNodeWithText("Version ${BuildConfig.VERSION_NAME}").assertExists()

        rule.onNodeWithText("Connect").performClick()
        rule.onNodeWithText("Connect a workspace").assertExists()

        rule.onNodeWithText("Memory").performClick()
        rule.onNodeWithText("No pages yet").assertExists()
    }

    @Test
    fun launcherOfferOpensAndCancels() {
        rule.onNodeWithText("Open launcher").performClick()
        rule.onNodeWithText(rule.activity.getString(R.string.launcher_note)).assertExists()
        // Cancel removes the dialog's note from the screen.
        rule.onNodeWithText("Cancel").performClick()
        rule.onAllNodesWithText(rule.activity.getString(R.string.launcher_note)).assertCountEquals(0)

        rule.onNodeWithText("Open launcher").performClick()
        // While the dialog is up, two controls read Open launcher; the second is the dialog's
        // confirm, whose started intent must carry only CATEGORY_HOME.
        rule.onAllNodesWithText("Open launcher")[1].performClick()
        val started = shadowOf(rule.activity.application).nextStartedActivity
        assertEquals(Intent.CATEGORY_HOME, started.categories.single())
    }
}
