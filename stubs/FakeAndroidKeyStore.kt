/* Stand-in for the device's Android Keystore, which Robolectric lacks (see the class comment). */
package stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

/**
 * Minimal JCA provider named "AndroidKeyStore" (Robolectric 4.18.1 has none): an in-memory
 * KeyStore plus an AES KeyGenerator that accepts KeyGenParameterSpec. Enough for
 * androidx.security MasterKey + EncryptedSharedPreferences (Tink's AndroidKeystoreKmsClient).
 */
class FakeAndroidKeyStore : Provider("AndroidKeyStore", 1.0, "fake AndroidKeyStore for JVM tests") {
    init {
        put("KeyStore.AndroidKeyStore", FakeKeyStoreSpi::class.java.name)
        put("KeyGenerator.AES", FakeAesKeyGeneratorSpi::class.java.name)
        // HMAC requests also get an AES key here, unlike the Android Keystore.
        put("KeyGenerator.HmacSHA256", FakeAesKeyGeneratorSpi::class.java.name)
    }

    companion object {
        val keys = ConcurrentHashMap<String, Key>()
        fun install() {
            // replace a provider left by an earlier sandbox (its classes belong to another class loader)
            Security.removeProvider("AndroidKeyStore")
            Security.addProvider(FakeAndroidKeyStore())
        }
    }
}

class FakeKeyStoreSpi : KeyStoreSpi() {
    private val keys get() = FakeAndroidKeyStore.keys
    /**
     * A plain JDK key with readable bytes is returned, whereas Android Keystore keys do not expose
     * their material.
     */
    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificate(alias: String): Certificate? = null
    /**
     * Reports the current time, not the stored creation time the Android Keystore gives.
     */
    override fun engineGetCreationDate(alias: String): Date? = if (keys.containsKey(alias)) Date() else null
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { keys[alias] = key }
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
    override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
    override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
    override fun engineSize() = keys.size
    override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    override fun engineStore(stream: OutputStream?, password: CharArray?) {}
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    override fun engineLoad(param: KeyStore.LoadStoreParameter?) {}
}

class FakeAesKeyGeneratorSpi : KeyGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null
    override fun engineInit(random: SecureRandom?) {}
    override fun engineInit(keysize: Int, random: SecureRandom?) {}
    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
    override fun engineGenerateKey(): SecretKey {
        val s = spec ?: error("init with a KeyGenParameterSpec first")
        val gen = KeyGenerator.getInstance("AES", "SunJCE")   // the JDK's real implementation
        // Only the spec's alias and size are used; the Android Keystore would also enforce its
        // purposes and modes.
        gen.init(if (s.keySize > 0) s.keySize else 256)
        return gen.generateKey().also { FakeAndroidKeyStore.keys[s.keystoreAlias] = it }
    }
}
