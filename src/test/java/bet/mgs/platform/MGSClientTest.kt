/*
 * Calls MGSClient directly, with no connection, to check how the annotated ExampleService methods
 * are registered and how getMethod answers each kind of request.
 */
package bet.mgs.platform

import example.ExampleService
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class MGSClientTest {
    private val client = MGSClient(ExampleService())

    @Test
    fun `registers API methods as type 1 and service methods as type 2, once`() {
        client.initConnection()
        // A second call must not add entries; sorting by name keeps list order out of the check.
        client.initConnection()
        assertEquals(listOf("stats" to 2, "sum" to 1), MethodsList.map { it.PublicName to it.type }.sortedBy { it.first })
    }

    @Test
    fun `getMethod answers with the method's result, pong, or a writeToLog reply`() = runBlocking {
        client.initConnection()
        assertEquals(5, client.getMethod(JSONObject("""{"operation":"sum","a":2,"b":3}""")).getInt("result"))
        assertEquals("ok", client.getMethod(JSONObject("""{"operation":"pong"}""")).getString("status"))
        // An unknown operation and a sum missing b both come back as writeToLog.
        for (bad in listOf("""{"operation":"nope"}""", """{"operation":"sum","a":2}""")) {
            assertEquals("writeToLog", client.getMethod(JSONObject(bad)).getString("operation"))
        }
    }
}
