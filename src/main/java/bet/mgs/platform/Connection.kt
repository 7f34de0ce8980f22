/*
 * Keeps one socket link to the management service, carries out an RSA key exchange and login
 * handshake, and then passes incoming requests to the reflected API methods. connect() owns the
 * read loop: before `auth` is set, lines are handshake JSON, and after that each line is an
 * encrypted request handled by platformRequest. Replies and other outbound messages never go
 * straight to the socket. They are added to the file-level QUEUE, and a timer calls qCheckerRun,
 * which encrypts each entry through sendBigData and writes it to the PrintWriter kept in OTP_MSG.
 * MethodsList, QUEUE and OTP_MSG are shared top-level state, so every Connection instance sees the
 * same queue and registry.
 */
package bet.mgs.platform

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.PrintWriter
import java.net.ConnectException
import java.net.Socket
import java.security.Key
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import javax.crypto.Cipher
import kotlin.random.Random
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

var SERVICE_MANAGEMENT_ADDRESS="127.0.0.1"
var SERVICE_MANAGEMENT_PORT=7777
var SERVICE_KEY="YOUR_SERVICE_KEY"
/**
 * Holds the socket's PrintWriter once login succeeds; qCheckerRun casts it back to PrintWriter, so
 * it must be set before the timer starts.
 */
var OTP_MSG=Any()
var DEBUG=false
/**
 * Debug verbosity, where lower values print more: below 4 prints raw incoming lines, below 3
 * prints decrypted requests and outgoing plaintext, and below 1 also prints the encrypted outgoing
 * frames.
 */
var LEVEL=5

/**
 * Outbound messages; status true means pending, and false means already taken by qCheckerRun and
 * waiting for removal.
 */
private val QUEUE=mutableListOf<q_message>()

class Connection(apiClass: Any) {
    // Encrypts with the server's public key once setServerKey arrives, while decryptor uses this
    // side's own private key.
    private val encryptor: Cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
    private val decryptor: Cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
    private val keyPairGenerator: KeyPairGenerator = KeyPairGenerator.getInstance("RSA")
    private lateinit var openKey: Key
    // Decides whether an incoming line is read as handshake JSON or as an encrypted request, and
    // whether the queue may drain at all.
    var auth = false

    private val api: MGSClient = MGSClient(apiClass)
    private var socket: Socket = Socket()
    // Makes sure one Connection starts only one queue timer, even when connect is called again
    // after a drop.
    private var checkerRunned = false

    // Blocks until the server closes the stream or an exception ends the loop; the finally block
    // then resets auth and closes the socket, so the caller can call connect again.
    fun connect() {
        try {
            // Rebuilds MethodsList from the API object before any request can arrive.
            api.initConnection()
            socket = Socket(SERVICE_MANAGEMENT_ADDRESS, SERVICE_MANAGEMENT_PORT)
            val inp = BufferedReader(InputStreamReader(socket.inputStream))
            val otp = PrintWriter(socket.outputStream, true)
            // A fresh 4096-bit key pair is made on every connect call, so a reconnect always swaps
            // a new client key.
            keyPairGenerator.initialize(4096)
            val keyPair = keyPairGenerator.genKeyPair()
            decryptor.init(Cipher.DECRYPT_MODE, keyPair.private)
            try {
                otp.println(
                        JSONObject().put("operation", "getKey").put("authKey", SERVICE_KEY)
                )
                inp.forEachLine {
                    if (auth) {
                        // runBlocking waits for the launched coroutine, so requests are handled
                        // one at a time on the reading thread.
                        runBlocking {
                            launch {
                                platformRequest(it)
                            }
                        }
                    } else {
                        val obj = JSONObject(it)
                        when (obj.getString("operation")) {
                            "auth" -> {
                                if (obj.getBoolean("status")) {
                                    auth = true

                                    var mtds = JSONArray()
                                    // Only type 1 (APIMethod) entries are advertised;
                                    // ServiceMethod entries stay callable but are not listed.
                                    MethodsList.filter { it.type == 1 }.forEach {
                                        mtds.put(JSONObject().put("name", it.PublicName).put("description", ""))
                                    }
                                    callToCore(JSONObject().put("operation", "updateMethodList").put("methods", mtds).toString())
                                    OTP_MSG = otp
                                    println("Connected")
                                    if (!checkerRunned) {
                                        // The timer is only started after OTP_MSG holds the
                                        // writer, which qCheckerRun needs.
                                        qCheckerTimeout()
                                    }
                                }
                            }
                            "setServerKey" -> {
                                // The server key arrives as Base64 X.509 bytes; the encryptor must
                                // be set up before any queued message is sent.
                                openKey = getPublicKey(Base64.getDecoder().decode(obj.getString("key")))
                                encryptor.init(Cipher.ENCRYPT_MODE, openKey)
                                // The client key is queued rather than written directly, so it
                                // reaches the socket only through qCheckerRun.
                                callToCore(
                                        JSONObject().put("operation", "setClientKey")
                                                .put("key", Base64.getEncoder().encodeToString(keyPair.public.encoded))
                                                .toString()
                                )
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                println(e)
            } catch (ex: NullPointerException) {
                println(ex.toString())
            }
        } catch (cne: ConnectException) {
            // Raised when the socket cannot be opened; the finally block still runs after this
            // return.
            println("Connection problem")
            return
        } finally {
            auth = false
            if (socket.isConnected) {
                socket.close()
            }
        }
    }

    // Base64-encodes the reply and tags it with msgKey and the source operation name, so the core
    // can match it to its request.
    fun response(msgKey: String, from: String, msg: String): Unit {
        val obj = JSONObject()
        obj.put("operation", "response")
        obj.put("from", from)
        obj.put("msgKey", msgKey)
        obj.put("msg", Base64.getEncoder().encodeToString(msg.toByteArray()))
        QUEUE.add(q_message(obj.toString(), true, Date().time))
    }

    fun callToCore(msg: String): Unit {
        QUEUE.add(q_message(msg, true, Date().time))
    }

    // Each rq line is a JSON object of encrypted chunks; if it cannot be decrypted or parsed, it
    // is dropped silently with no reply.
    private suspend fun platformRequest(rq: String) = coroutineScope {
        try {
            if (DEBUG && LEVEL<4) {
                println(rq)
            }
            var obj = try {
                JSONObject(getBigData(JSONObject(rq)))
            } catch (e: Exception) {
                null
            } ?: return@coroutineScope
            if (DEBUG && LEVEL<3) {
                println("${Date()}: $obj")
            }
            // Blind requests are executed without sending any reply back
            if (obj.has("blind") && obj.getBoolean("blind")) {
                // A blind request runs only if its operation is registered, and its result is
                // thrown away.
                MethodsList.find { it.PublicName == obj.getString("operation") }?.let {
                    api.getMethod(obj)
                }

                return@coroutineScope
            }
            var rsp: JSONObject = try {
                // For an unknown operation the reply is a writeToLog entry, except for
                // update_user_token, which gets status ok.
                if (MethodsList.none { it.PublicName == obj.getString("operation") }) {
                    if(obj.getString("operation") != "update_user_token"){
                        JSONObject().put("operation", "writeToLog").put("logInfo", "Method ${obj.getString("operation")} is Empty")
                    } else {
                        JSONObject().put("operation", "status").put("status", "ok")
                    }

                } else {
                    api.getMethod(obj)
                }
            } catch (e: Exception) {
                println(e)
                JSONObject().put("operation", "writeToLog").put("logInfo", e)
            }

            // Requests that carry msgKey get a response wrapper; any other request sends its
            // result to the core as it is.
            if (obj.has("msgKey")) {
                response(obj.getString("msgKey"), obj.getString("operation"), rsp.toString())
            } else {
                callToCore(rsp.toString())
            }
        } catch (e: Exception) {
            callToCore(JSONObject().put("operation", "writeToLog").put("logInfo", e.toString()).toString())
        }
    }


    private fun getPublicKey(publicKey: ByteArray): Key {
        val keyFactory = KeyFactory.getInstance("RSA")
        val publicKeySpec = X509EncodedKeySpec(publicKey)
        return keyFactory.generatePublic(publicKeySpec)
    }

    // Splits the Base64 payload into randomly sized chunks and encrypts each one separately
    private suspend fun sendBigData(msg: String) = coroutineScope {
        var obj = JSONObject()
        val rndCapacity = Random.nextInt(32, 128)
        for (i in Base64.getEncoder().encodeToString(msg.toByteArray()).chunked(rndCapacity).withIndex()) {
            obj.put("chunk" + i.index, Base64.getEncoder().encodeToString(encryptor.doFinal(i.value.toByteArray())))
        }
        obj
    }

    // Reads chunk0 up to chunk(n-1), where n is the key count, so the object must hold only
    // contiguous chunk keys. The decrypted pieces are joined back into one Base64 string and
    // decoded to the original text, and a missing index throws.
    private suspend fun getBigData(obj: JSONObject) = coroutineScope {
        val arrBuilder = StringBuilder()
        for (index in 0 until obj.length()) {
            arrBuilder.append(String(decryptor.doFinal(Base64.getDecoder().decode(obj.getString("chunk" + index)))))
        }
        String(Base64.getDecoder().decode(arrBuilder.toString()))
    }

    private fun qCheckerTimeout() {
        checkerRunned = true
        var timer = Timer()
        // Runs first after 1000 ms and then every 100 ms at a fixed rate.
        timer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                runBlocking {
                    launch {
                        qCheckerRun()
                    }
                }
            }
        }, 1000, 100)

    }

    // Each call sends the first pending entry and then removes every sent entry. It then calls
    // itself again, so one tick drains the queue until nothing is pending or auth drops; with n
    // pending entries the call depth reaches n+1.
    private suspend fun qCheckerRun() {
        val snd = OTP_MSG as PrintWriter
        try {
            if (!auth || !socket.isConnected) {
                return
            }
            if (QUEUE.filter { it.status }.isEmpty()) {
                return
            }
            try {
                if (QUEUE.any { it.status }) {
                    val ms = QUEUE.first { it.status }
                    // The entry is marked before sending, so if the write fails it is still
                    // removed and never retried.
                    ms.status = false
                    if (DEBUG && LEVEL<3) {
                        println("${Date()}: ${ms.msg}")
                    }
                    val c_msg = sendBigData(ms.msg).toString()
                    if (DEBUG && LEVEL<1) {
                        println(c_msg)
                    }
                    snd.println(c_msg)
                }
            } catch (e: Exception) {
                println("Error when try send message to core (QUEUE SIZE = ${QUEUE.size}): \n $e")
            }
            try {
                if (QUEUE.any { !it.status }) {
                    QUEUE.removeIf { !it.status }
                }
            } catch (e: Exception) {
                println("Error when try remove sended message from queue (QUEUE SIZE = ${QUEUE.size}): \n $e")
            }
            qCheckerRun()
        } catch (e: Exception) {
            println(e)
        }
    }

fun isConnected():Boolean{
    // Socket.isConnected stays true after close, so isClosed must be checked as well.
    return socket.isConnected && !socket.isClosed;
}
}
