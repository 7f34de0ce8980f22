// Example of a service that joins the management core through the library.
package example

import bet.mgs.platform.APIMethod
import bet.mgs.platform.Connection
import bet.mgs.platform.SERVICE_KEY
import bet.mgs.platform.ServiceMethod
import kotlin.system.exitProcess
import org.json.JSONObject

class ExampleService {
    var calls = 0

    /** Public operation: the sum of the request's a and b. */
    @APIMethod("sum")
    fun sum(req: JSONObject): JSONObject {
        calls++
        return JSONObject().put("operation", "sum").put("result", req.getInt("a") + req.getInt("b"))
    }

    /** Internal operation, not announced: how many sums were asked for. */
    @ServiceMethod("stats")
    fun stats(req: JSONObject): JSONObject = JSONObject().put("operation", "stats").put("calls", calls)
}

/** Argument: the service key. Returns once the core refuses or drops the service, or can't be reached. */
fun main(args: Array<String>) {
    // Without an argument, SERVICE_KEY keeps its default value.
    args.firstOrNull()?.let { SERVICE_KEY = it }
    Connection(ExampleService()).connect()
    // connect has returned, so the connection is over; exitProcess stops the JVM even if
    // non-daemon threads are still alive.
    exitProcess(0)
}
