/*
 * Holds the API object, fills the shared MethodsList from its annotated methods, and invokes them
 * by operation name through Kotlin reflection.
 */
package bet.mgs.platform

import kotlinx.coroutines.coroutineScope
import kotlin.reflect.jvm.kotlinFunction
import org.json.JSONObject

class MGSClient(private val cls: Any) {
    fun initConnection() {

        checkAvailableMethods()

    }
    /**
     * The "pong" operation is answered with status ok without any lookup. Otherwise the matching
     * method is called with cls as receiver and req as its only argument. If there is no match or
     * the result is not a JSONObject, the cast throws and an HTML-formatted writeToLog reply is
     * returned.
     */
    suspend fun getMethod(req: JSONObject): JSONObject = coroutineScope {
        try {
            if (req.getString("operation") != "pong") {
                return@coroutineScope MethodsList.firstOrNull { it.PublicName == req.getString("operation") }?.method?.kotlinFunction?.call(cls, req) as JSONObject
            } else return@coroutineScope JSONObject().put("operation", "status").put("status", "ok")
        } catch (e: Exception) {
            JSONObject().put("operation", "writeToLog").put("logInfo", "<h5>MSG</h5><p>$req</p><h5>Error</h5><p>$e</p>")
        }

    }
    // Registers annotated methods of cls: API methods with the default type, service methods with type 2
    private fun checkAvailableMethods ()
    {
        // Cleared first so that repeated connect calls do not pile up duplicate entries.
        MethodsList.clear()
        // Public methods only, inherited ones included; a method with both annotations is
        // registered twice.
        cls.javaClass.methods.forEach { method ->

            if (method.isAnnotationPresent(APIMethod::class.java)) {
                MethodsList += ExecutableMethods(
                    method.getAnnotation(APIMethod::class.java).name,
                    method
                )
            }
            if (method.isAnnotationPresent(ServiceMethod::class.java)) {
                MethodsList += ExecutableMethods(
                    method.getAnnotation(ServiceMethod::class.java).name,
                    method,
                    2
                )
            }

        }
    }
}

val MethodsList  = ArrayList<ExecutableMethods>()
