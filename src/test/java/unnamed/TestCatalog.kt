/*
 * Starts the catalog stub server through reflection with the system class loader, passing it the
 * port behind BASE and its data directory.
 */
package unnamed

/** Starts the catalog stub server (stubs/) in this JVM on port 18080, once for every test. */
object TestCatalog {
    const val BASE = "http://localhost:18080"

    /** Idempotent. The server class is loaded by the system class loader, so every Robolectric sandbox shares one server. */
    fun start() {
        // start is static, so invoke gets null as its receiver.
        Class.forName("stubs.CatalogStubServer", true, ClassLoader.getSystemClassLoader())
            .getMethod("start", Int::class.javaPrimitiveType, String::class.java)
            .invoke(null, 18080, "stubs/data")
    }
}
