/*
 * Unit tests for the pieces sign-in rests on, run under AndroidJUnit4 so SessionStore gets a real
 * files directory. isApprovalUrl is checked against one exact address and many near misses,
 * ClientSession against its JSON round trip, and SessionStore against a truncated file. whoIs is
 * fed through Remote objects written here, which also assert that it asks the session route with
 * the session's token. That lets each HTTP status and body be mapped to its Who without a network.
 */
package com.obdalia.arengo

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obdalia.arengo.account.Answer
import com.obdalia.arengo.account.ClientRoutes
import com.obdalia.arengo.account.ClientSession
import com.obdalia.arengo.account.Remote
import com.obdalia.arengo.account.SessionStore
import com.obdalia.arengo.sync.SyncEngine
import com.obdalia.arengo.sync.SyncEngine.Who
import java.io.File
import java.io.IOException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The rules sign-in rests on: the approval address, the session's JSON and store, whoIs. */
@RunWith(AndroidJUnit4::class)
class AccountRulesTest {
    /**
     * A valid session: the token is long enough for fromJson to take it, email is set, and the
     * other optional fields are null.
     */
    private val session = ClientSession(
        "https://w.example", "arc_0123abcd_" + "a".repeat(40), "2030-01-01T00:00:00Z", "s1", "Tablet", null, "ada@w.example", null,
    )

    @Test
    fun approvalUrlMustBeExactlyTheWorkspacesOwnPage() {
        val code = "ABCD-2345"
        assertTrue(ClientRoutes.isApprovalUrl("https://w.example", "https://w.example/arengo/?connect=$code", code))
        assertTrue(ClientRoutes.isApprovalUrl("https://w.example", "https://W.EXAMPLE:443/arengo/?connect=$code", code))
        listOf(
            "http://w.example/arengo/?connect=$code",
            "https://w.example:8443/arengo/?connect=$code",
            "https://other.example/arengo/?connect=$code",
            "https://w.example/arengo?connect=$code",
            "https://w.example/arengo/?connect=$code&next=x",
            "https://w.example/arengo/?connect=ZZZZ-2345",
            "https://w.example/arengo/?connect=$code#top",
            "https://me@w.example/arengo/?connect=$code",
            "/arengo/?connect=$code",
            "https://w.example/a b",
        ).forEach { assertFalse(it, ClientRoutes.isApprovalUrl("https://w.example", it, code)) }
    }

    @Test
    fun sessionJsonRoundTripsAndRefusesBadTokensOrOrigins() {
        // A short token or an empty origin rejects the whole session, while an empty email keeps
        // the session and reads back as a null email.
        assertEquals(session, ClientSession.fromJson(session.toJson()))
        assertNull(ClientSession.fromJson(session.toJson().put("token", "arc_short")))
        assertNull(ClientSession.fromJson(session.toJson().put("origin", "")))
        assertNull(ClientSession.fromJson(session.toJson().put("email", ""))!!.email)
    }

    @Test
    fun sessionStoreKeepsOneSessionAndReadsATornFileAsNone() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val store = SessionStore(context)
        assertNull(store.load())
        store.save(session)
        // A new SessionStore on the same context reads the session back, so it lives in the file,
        // not in the instance.
        assertEquals(session, SessionStore(context).load())
        // Truncated JSON at the store's path loads as null instead of throwing.
        File(context.filesDir, "account/session.json").writeText("{\"token\":")
        assertNull(store.load())
        store.save(session)
        store.clear()
        assertNull(store.load())
    }

    /**
     * Answers every request with the given status and a body parsed only when one is given, after
     * checking that the call targets the session route with the fixture's token.
     */
    private fun answering(status: Int, json: String?): Remote = object : Remote {
        override fun request(origin: String, method: String, path: String, token: String?, accountId: String?, body: JSONObject?, ifMatch: String?): Answer {
            assertEquals(ClientRoutes.SESSION, path)
            assertEquals(session.token, token)
            return Answer(status, json?.let(::JSONObject))
        }
    }

    @Test
    fun whoIsTellsEachAnswerApart() {
        // A 200 with an id gives a Person with email and workspace name, and an empty email with
        // no workspace gives nulls. A 200 without an id fails, 401 is SignedOut, and a 403 with
        // waiting is Waiting with the error text. Any other 403 fails with its error, 500 fails
        // naming the status, and an IOException gives UNREACHABLE.
        assertEquals(
            Who.Person("m1", "ada@w.example", "Lab"),
            SyncEngine.whoIs(answering(200, """{"id":"m1","email":"ada@w.example","workspace":{"name":"Lab"}}"""), session),
        )
        assertEquals(Who.Person("m1", null, null), SyncEngine.whoIs(answering(200, """{"id":"m1","email":""}"""), session))
        assertTrue(SyncEngine.whoIs(answering(200, "{}"), session) is Who.Failed)
        assertEquals(Who.SignedOut, SyncEngine.whoIs(answering(401, null), session))
        assertEquals(Who.Waiting("Held"), SyncEngine.whoIs(answering(403, """{"waiting":true,"error":"Held"}"""), session))
        assertEquals(Who.Failed("No"), SyncEngine.whoIs(answering(403, """{"error":"No"}"""), session))
        assertEquals(Who.Failed("The workspace answered 500."), SyncEngine.whoIs(answering(500, null), session))
        val down = object : Remote {
            override fun request(origin: String, method: String, path: String, token: String?, accountId: String?, body: JSONObject?, ifMatch: String?): Answer =
                throw IOException("refused")
        }
        assertEquals(Who.Failed(SyncEngine.UNREACHABLE), SyncEngine.whoIs(down, session))
    }
}
