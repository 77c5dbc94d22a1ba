package com.obdalia.arengo

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.obdalia.arengo.account.ConnectionModel
import com.obdalia.arengo.ui.MemoryModel
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Starts MainActivity as the launcher does and drives it as a person would, through [rule]. */
class App(private val rule: ComposeTestRule) {
    var scenario: ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)
        private set

    /** A new start of the app: the activity and its models end, then start again. */
    fun restart() {
        scenario.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /** Opens a place of the shell by its label. */
    fun open(place: Int) = rule.onAllNodes(hasText(text(place)) and hasClickAction())[0].performClick()

    /** Taps the control labelled [text], scrolled into view first where it sits in a scrolling column. */
    fun click(text: String) {
        val node = rule.onNodeWithText(text)
        if (rule.onAllNodes(hasText(text) and hasAnyAncestor(hasScrollAction())).fetchSemanticsNodes().isNotEmpty()) {
            node.performScrollTo()
        }
        node.performClick()
    }

    /** The editor's fields: the title, then the text. */
    fun field(index: Int) = rule.onAllNodes(hasSetTextAction())[index]

    /** Lets [millis] of the main thread's time pass, as the autosave counts it. */
    fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)).also { rule.waitForIdle() }

    fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    fun waitFor(text: String, seconds: Long = 15) = rule.waitUntil(seconds * 1000) { shows(text) }

    fun <T> activity(block: (MainActivity) -> T): T {
        var value: T? = null
        scenario.onActivity { value = block(it) }
        @Suppress("UNCHECKED_CAST")
        return value as T
    }

    val connection: ConnectionModel get() = activity { ViewModelProvider(it, ConnectionModel.Factory)[ConnectionModel::class.java] }
    val memory: MemoryModel get() = activity { ViewModelProvider(it, MemoryModel.Factory)[MemoryModel::class.java] }

    /** Opens Connect, chooses the workspace on this machine and taps sign in. */
    fun startSignIn() {
        open(R.string.connect)
        if (!connection.useLocalPreview) click(text(R.string.connect_local_preview))
        click(text(R.string.sign_in))
    }

    /** Signs in with the workspace stand-in: the code shows, the approval page is opened and approved. */
    fun signIn(email: String) {
        startSignIn()
        approve(openWebsite(), "approve")
        waitFor(text(R.string.connect_as, email))
    }

    fun sessionFile(): File = activity { File(it.filesDir, "account/session.json") }

    /** The token of the stored session, as the app keeps it. */
    fun token(): String = sessionFile().readText()
        .let { Regex("arc_[a-f0-9]+_[a-f0-9]+").find(it)!!.value }

    /** Taps "open website" and answers the address the app hands to the browser. */
    fun openWebsite(): String {
        waitFor(text(R.string.open_website))
        click(text(R.string.open_website))
        val started: Intent = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        return started.dataString!!
    }

    companion object {
        fun text(id: Int, vararg args: Any): String =
            ApplicationProvider.getApplicationContext<android.content.Context>().getString(id, *args)

        /** What a browser does on the approval page: posts the form with [decision]. */
        fun approve(url: String, decision: String) {
            val http = URL(url).openConnection() as HttpURLConnection
            http.requestMethod = "POST"
            http.doOutput = true
            http.outputStream.use { it.write("decision=$decision".toByteArray()) }
            check(http.responseCode == 200)
            http.disconnect()
        }
    }
}
