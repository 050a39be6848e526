package unnamed

import java.lang.reflect.InvocationTargetException
import java.net.BindException

/** Starts the catalog stub server (stubs/) in this JVM on port 18080, once for every test. */
object TestCatalog {
    const val BASE = "http://localhost:18080"

    /**
     * Idempotent. The server class is loaded by the system class loader, so every Robolectric sandbox
     * shares one server. Another worktree's test run may hold the port for a while: the bind is retried
     * every second for up to 10 minutes.
     */
    @Synchronized
    fun start() {
        val server = Class.forName("stubs.CatalogStubServer", true, ClassLoader.getSystemClassLoader())
        val start = server.getMethod("start", Int::class.javaPrimitiveType, String::class.java)
        for (attempt in 1..600) {
            try {
                start.invoke(null, 18080, "stubs/data")
                return
            } catch (e: InvocationTargetException) {
                if (e.cause !is BindException || attempt == 600) throw e.cause ?: e
                Thread.sleep(1000L)
            }
        }
    }
}
