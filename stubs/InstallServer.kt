// Remplaçant du serveur de l'application (https://app-home.example/api/track-install), injoignable ici :
// un serveur HTTPS local qui reçoit le POST d'installation, le garde, l'affiche et répond 200 (400 s'il manque un champ).
// Les réglages JVM de pom.xml (stubs/hosts, confiance en target/stub.p12) y mènent l'application.
package stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object InstallServer {
    private val FIELDS = listOf("device_id", "model", "os_version", "app_version")

    // Installations reçues
    val installs = CopyOnWriteArrayList<Map<String, String>>()

    fun start(): HttpsServer {
        val password = "stubpass".toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        FileInputStream("target/stub.p12").use { keyStore.load(it, password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(keyStore, password)
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(keys.keyManagers, null, null)

        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.createContext("/api/track-install") { exchange ->
            val form = String(exchange.requestBody.readBytes()).split("&").filter { "=" in it }.associate {
                val (key, value) = it.split("=", limit = 2)
                URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
            }
            val code = if (exchange.requestMethod == "POST" && FIELDS.all { it in form }) {
                installs.add(form)
                println("stub: installation reçue $form")
                200
            } else 400
            exchange.sendResponseHeaders(code, -1)
            exchange.close()
        }
        server.start()
        return server
    }
}
