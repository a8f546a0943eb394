package com.fennobex.clavier

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.io.Closeable
import java.io.File
import java.net.ServerSocket
import java.time.Duration

/** The stand-in server of stubs/, run as its README says, on a free loopback port. */
class StubServer(token: String? = null) : Closeable {
    val port: Int = ServerSocket(0).use { it.localPort }
    val translateUrl = "http://127.0.0.1:$port/translate"
    private val process: Process = ProcessBuilder(
        listOfNotNull(
            File(System.getProperty("java.home"), "bin/java").path,
            "stubs/VoiceServer.java",
            port.toString(),
            token,
        ),
    ).redirectErrorStream(true).start()

    init {
        // The server says where it listens once it is ready.
        val ready = process.inputStream.bufferedReader().readLine()
        check(ready != null && ready.contains(translateUrl)) { "stand-in server did not start: $ready" }
        Thread { process.inputStream.readAllBytes() }.apply { isDaemon = true }.start()
    }

    override fun close() {
        process.destroy()
    }
}

/**
 * Runs the main looper, as Android would, until [done] holds: background work posts its results
 * there, and the debounce waits on it.
 */
fun runMainUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(10)
    }
}
