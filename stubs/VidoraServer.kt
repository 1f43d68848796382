/*
 * Stand-in for the vidora.example server, which can't be reached from here: an HTTPS server on
 * 127.0.0.1:443 that serves the files under a folder (stubs/vidora.example for the app's start).
 * Its key is the JVM's javax.net.ssl.trustStore, the file that the app's connections trust, and
 * stubs/hosts (jdk.net.hosts.file) points vidora.example at this machine.
 */
package stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object VidoraServer {
    fun start(root: File): HttpsServer {
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val store = KeyStore.getInstance("PKCS12")
        File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { store.load(it, password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(store, password)
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(keys.keyManagers, null, null)

        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.createContext("/") { exchange ->
            val file = File(root, exchange.requestURI.path)
            val body = if (file.isFile) file.readBytes() else null
            exchange.sendResponseHeaders(if (body != null) 200 else 404, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
        return server
    }
}
