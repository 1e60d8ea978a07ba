/*
 * Stand-ins for the outside servers: starts all of them on this machine (loopback only), once per JVM: the voice
 * reflector (UDP), the video relay (WSS 8443), portal/accounts/userdb/photos/QRZ (HTTPS 443) and the update site
 * (HTTP 80). Used by the start command (StartApp) and by the tests.
 */
package standin

import java.io.File
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object StandIns {
    lateinit var accounts: Accounts; private set
    lateinit var reflector: Reflector; private set
    lateinit var portal: Portal; private set
    /** Folder berkas APK yang disajikan situs update (diisi oleh yang menjalankan). */
    lateinit var apkDir: File; private set
    private var started = false

    @Synchronized
    fun start(): StandIns {
        if (started) return this
        val root = File(System.getProperty("user.dir"))
        val stubs = File(root, "stubs")
        accounts = Accounts(File(stubs, "data/accounts.csv"))
        reflector = Reflector(accounts).also { it.start() }
        VideoRelay(reflector, File(stubs, "tls/server.p12")).start()
        portal = Portal(accounts, reflector::online, File(stubs, "data")).start()
        apkDir = File(root, "target/apk").apply { mkdirs() }
        portal.situsUpdate = UpdateSite(apkDir)
        started = true
        // One HTTPS request to the portal checks that the server is up, and it also loads the JDK TLS classes
        // before another provider (the Android host's Conscrypt) is installed in the same JVM.
        (java.net.URL("https://portal.example/").openConnection() as javax.net.ssl.HttpsURLConnection).run {
            connectTimeout = 5000; readTimeout = 5000
            try { responseCode } catch (_: Exception) {}
            disconnect()
        }
        return this
    }
}

/** Konteks TLS server (JDK) dengan sertifikat stand-in [p12] (stubs/tls/server.p12). */
internal fun tlsServer(p12: File): SSLContext {
    val pw = "norritec".toCharArray()
    val ks = KeyStore.getInstance("PKCS12").apply { p12.inputStream().use { load(it, pw) } }
    val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pw) }
    return SSLContext.getInstance("TLS", "SunJSSE").apply { init(kmf.keyManagers, null, null) }
}
