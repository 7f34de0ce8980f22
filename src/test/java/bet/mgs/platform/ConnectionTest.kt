/*
 * Drives one ExampleService connection against a loopback ManagementCore, reading what the service
 * sends from the core's decrypted message queue and replying through core.send. The cases run in
 * order on that shared connection, so the one that closes it runs fourth; the last two make their
 * own Connection with a changed key or port, and those package-level settings persist into later
 * cases.
 */
package bet.mgs.platform

import example.ExampleService
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.ServerSocket
import java.time.Duration
import java.util.Base64
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTimeoutPreemptively
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.TestMethodOrder
import stubs.ManagementCore

/** One service joins a stand-in core for the whole class; the cases that end the connection run last. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class ConnectionTest {
    private val core = ManagementCore("right-key").also { it.start() }
    private val connection = Connection(ExampleService())
    private lateinit var service: Thread

    /**
     * Waits up to 30 s for the service's next message, then throws, so a silent service fails the
     * case instead of hanging it.
     */
    private fun next() = core.messages.poll(30, TimeUnit.SECONDS) ?: error("the core got no message")

    /**
     * Fails the case if connect runs past 60 s.
     */
    private fun connectWith(key: String) = assertTimeoutPreemptively(Duration.ofSeconds(60)) {
        SERVICE_KEY = key
        Connection(ExampleService()).connect()
    }

    @BeforeAll
    fun join() {
        SERVICE_MANAGEMENT_PORT = core.port
        SERVICE_KEY = "right-key"
        // The port must be set before connecting; connect runs on its own thread because it
        // returns only when the connection ends.
        service = thread { connection.connect() }
    }

    @Test
    @Order(1)
    fun `connecting sends the client key, then announces the API operations only`() {
        // The client key must come first, because core.send does nothing until it has that key to
        // encrypt with.
        assertEquals("setClientKey", next().getString("operation"))
        val announce = next()
        assertEquals("updateMethodList", announce.getString("operation"))
        assertEquals("sum", announce.getJSONArray("methods").getJSONObject(0).getString("name"))
        // stats is a ServiceMethod, so only sum is announced.
        assertEquals(1, announce.getJSONArray("methods").length())
        assertTrue(connection.isConnected())
    }

    @Test
    @Order(2)
    fun `requests are answered by msgKey, directly, not at all when blind, or as a log`() {
        core.send(JSONObject("""{"operation":"sum","msgKey":"k1","a":2,"b":3}"""))
        val response = next()
        assertEquals(listOf("response", "sum", "k1"), listOf("operation", "from", "msgKey").map { response.getString(it) })
        // msg holds the result as Base64 of JSON: 2 + 3 gives 5.
        assertEquals(5, JSONObject(String(Base64.getDecoder().decode(response.getString("msg")))).getInt("result"))

        core.send(JSONObject("""{"operation":"sum","blind":true,"a":1,"b":1}"""))
        // The blind sum gets no reply, so the next message is the stats answer, which counts the
        // k1 sum and the blind one: 2.
        core.send(JSONObject("""{"operation":"stats"}"""))
        assertEquals(2, next().getInt("calls"))

        core.send(JSONObject("""{"operation":"nope"}"""))
        assertEquals("Method nope is Empty", next().getString("logInfo"))
        core.send(JSONObject("""{"operation":"update_user_token"}"""))
        assertEquals("ok", next().getString("status"))
    }

    @Test
    @Order(3)
    fun `callToCore reaches the core`() {
        connection.callToCore("""{"operation":"hello"}""")
        assertEquals("hello", next().getString("operation"))
    }

    @Test
    @Order(4)
    fun `isConnected turns false once the core closes the connection`() {
        core.close()
        service.join(30_000)
        assertFalse(connection.isConnected())
    }

    @Test
    @Order(5)
    fun `a wrong key is refused and connect returns without saying Connected`() {
        val printed = ByteArrayOutputStream()
        val stdout = System.out
        System.setOut(PrintStream(printed, true))
        try {
            connectWith("wrong-key")
        } finally {
            System.setOut(stdout)
        }
        assertFalse("Connected" in printed.toString())
    }

    @Test
    @Order(6)
    fun `with no core listening connect returns`() {
        // use closes the socket at once, which leaves a free port with nothing listening.
        SERVICE_MANAGEMENT_PORT = ServerSocket(0).use { it.localPort }
        connectWith("right-key")
    }
}
