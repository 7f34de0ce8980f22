// Stand-in for the management core that services join; the real core can't be had here. It does the
// core's side of the protocol on loopback: checks the service key, swaps RSA keys, decrypts the
// service's chunked messages and sends it requests in chunks that its key can decrypt.
package stubs

import bet.mgs.platform.SERVICE_KEY
import bet.mgs.platform.SERVICE_MANAGEMENT_PORT
import java.io.PrintWriter
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.Key
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import javax.crypto.Cipher
import kotlin.concurrent.thread
import org.json.JSONException
import org.json.JSONObject

class ManagementCore(private val serviceKey: String, port: Int = 0) {
    private val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    private val keyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
    @Volatile private var socket: Socket? = null
    @Volatile private var otp: PrintWriter? = null
    @Volatile private var clientKey: Key? = null
    val port get() = server.localPort
    /** Every message the service has sent, decrypted, in order. */
    val messages = LinkedBlockingQueue<JSONObject>()

    fun start() = thread(isDaemon = true) {
        while (true) {
            val s = server.accept()
            thread(isDaemon = true) { serve(s) }
        }
    }

    private fun serve(s: Socket) {
        val inp = s.getInputStream().bufferedReader()
        val out = PrintWriter(s.getOutputStream(), true)
        try {
            val hello = JSONObject(inp.readLine() ?: return)
            if (hello.optString("authKey") != serviceKey) {
                println("Refused a service with a wrong key")
                out.println(JSONObject().put("operation", "auth").put("status", false))
                s.close()
                return
            }
            socket = s
            otp = out
            out.println(JSONObject().put("operation", "setServerKey").put("key", b64(keyPair.public.encoded)))
            out.println(JSONObject().put("operation", "auth").put("status", true))
            val decryptor = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.DECRYPT_MODE, keyPair.private) }
            inp.forEachLine { line ->
                val chunks = JSONObject(line)
                val text = (0 until chunks.length()).joinToString("") {
                    String(decryptor.doFinal(Base64.getDecoder().decode(chunks.getString("chunk$it"))))
                }
                val msg = JSONObject(String(Base64.getDecoder().decode(text)))
                println("Service: $msg")
                when (msg.optString("operation")) {
                    "setClientKey" -> clientKey = KeyFactory.getInstance("RSA")
                        .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(msg.getString("key"))))
                    "response" -> println("  msg: " + String(Base64.getDecoder().decode(msg.getString("msg"))))
                }
                messages.put(msg)
            }
        } catch (e: Exception) {
            println("Service connection ended: $e")
        }
    }

    /** Sends a request to the connected service, cut into pieces that fit its 4096-bit key. */
    fun send(request: JSONObject) {
        val key = clientKey ?: return println("No service has sent its key yet")
        val encryptor = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.ENCRYPT_MODE, key) }
        val chunks = JSONObject()
        b64(request.toString().toByteArray()).chunked(400).forEachIndexed { i, piece ->
            chunks.put("chunk$i", b64(encryptor.doFinal(piece.toByteArray())))
        }
        otp?.println(chunks)
    }

    /** Drops the service's connection, as the core does when it goes away. */
    fun close() = socket?.close()

    private fun b64(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)
}

/** Arguments: the port (default 7777) and the service key it accepts; then one JSON request a line. */
fun main(args: Array<String>) {
    val core = ManagementCore(args.getOrNull(1) ?: SERVICE_KEY, args.getOrNull(0)?.toInt() ?: SERVICE_MANAGEMENT_PORT)
    core.start()
    println("Management core stand-in on 127.0.0.1:${core.port}; type one JSON request a line")
    generateSequence(::readLine).forEach { line ->
        try {
            core.send(JSONObject(line))
        } catch (e: JSONException) {
            println("Not a JSON object: ${e.message}")
        }
    }
}
