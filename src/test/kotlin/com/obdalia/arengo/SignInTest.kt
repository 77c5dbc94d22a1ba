/*
 * Sign-in tests from the app's start, against a Workspace server started for each test and stopped
 * after it. They cover the local preview origin, the code shown and then approved, cancel and
 * denial, the check of a stored session at each start, and sign-out ending the session on the
 * server too.
 */
package com.obdalia.arengo

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obdalia.arengo.App.Companion.approve
import com.obdalia.arengo.App.Companion.text
import com.obdalia.arengo.account.ClientRoutes
import com.obdalia.arengo.account.HttpRemote
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.Workspace

/** Sign-in jobs from the app's start against the workspace stand-in. */
@RunWith(AndroidJUnit4::class)
class SignInTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    /**
     * A var, so a test can swap in a Workspace built with default arguments, which no longer knows
     * the stored session.
     */
    private var workspace = Workspace(email = "ada@workspace.test", workspaceName = "Lab").start()

    @After
    fun stop() = workspace.stop()

    @Test
    fun localPreviewPointsTheAppAtThisMachine() {
        val app = App(rule)
        app.open(R.string.connect)
        assertEquals(BuildConfig.ORIGIN, app.connection.origin)
        app.click(text(R.string.connect_local_preview))
        assertEquals(BuildConfig.LOCAL_PREVIEW_ORIGIN, app.connection.origin)
        app.click(text(R.string.sign_in))
        // The address handed to the browser starts with the local preview origin and the approval
        // path.
        assertTrue(app.openWebsite().startsWith(BuildConfig.LOCAL_PREVIEW_ORIGIN + "/arengo/?connect="))
    }

    @Test
    fun signInShowsTheCodeAndEndsConnected() {
        val app = App(rule)
        app.startSignIn()
        val url = app.openWebsite()
        val code = url.substringAfter("connect=")
        assertTrue(ClientRoutes.CODE.matches(code))
        // The code in the address must match ClientRoutes.CODE and must also be shown in the app.
        assertTrue(app.shows(code))
        approve(url, "approve")
        app.waitFor(text(R.string.connect_as, "ada@workspace.test"))
        assertTrue(app.shows(text(R.string.connect_workspace, "Lab")))
        assertTrue(app.shows(text(R.string.state_connected)))
        assertTrue(app.sessionFile().readText().contains("ada@workspace.test"))
    }

    @Test
    fun cancelAndDeniedEndSignedOut() {
        val app = App(rule)
        app.startSignIn()
        app.waitFor(text(R.string.open_website))
        app.click(text(R.string.cancel))
        assertTrue(app.shows(text(R.string.connect_title)))

        app.click(text(R.string.sign_in))
        // A denied approval leaves the app local only and writes no session file.
        approve(app.openWebsite(), "deny")
        app.waitFor("The sign-in was denied.")
        assertTrue(app.shows(text(R.string.state_local_only)))
        assertFalse(app.sessionFile().exists())
    }

    @Test
    fun storedSessionIsCheckedAtEachStart() {
        val app = App(rule)
        app.signIn("ada@workspace.test")

        app.restart()
        app.open(R.string.connect)
        app.waitFor(text(R.string.connect_as, "ada@workspace.test"))

        // With the server down, the stored session is kept but shown as not reached; check again
        // reconnects once the server is back.
        workspace.stop()
        app.restart()
        app.open(R.string.connect)
        app.waitFor(text(R.string.connect_not_reached))
        workspace.start()
        app.click(text(R.string.check_again))
        app.waitFor(text(R.string.connect_connected))

        workspace.stop()
        // A fresh Workspace refuses the old token, so the app shows signed out and deletes the
        // session file.
        workspace = Workspace().start()
        app.restart()
        app.open(R.string.connect)
        app.waitFor(text(R.string.connect_signed_out))
        assertFalse(app.sessionFile().exists())
    }

    @Test
    fun signOutEndsTheSessionOnBothSides() {
        val app = App(rule)
        app.signIn("ada@workspace.test")
        val token = app.token()
        app.click(text(R.string.sign_out))
        app.waitFor(text(R.string.connect_title))
        assertFalse(app.sessionFile().exists())
        // The token read before sign-out now gets 401 from the server, so sign-out ended it there
        // as well.
        val answer = HttpRemote().request(workspace.origin, "GET", ClientRoutes.SESSION, token)
        assertEquals(401, answer.status)
    }
}
