package pl.alnedex.mobile2.crypto;

import android.provider.Settings;
import android.util.Base64;

import java.security.SecureRandom;
import java.security.spec.InvalidParameterSpecException;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Order;
import pl.alnedex.mobile2.utils.prefs.SecurePreferences;

class PinCipher(pin: String, private val bank: Order) {

    private val key: SecretKey
    private val cipher: Cipher
    private lateinit var iv: ByteArray

    init {
        val aesKeySpecFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
        val salt = ByteArray(128)
        SecureRandom().nextBytes(salt)

        val seed = deriveSeed(pin)
        // The seed's own bytes serve as the salt, so the same PIN on the same device gives the same key
        val keySpec = PBEKeySpec(seed.toCharArray(), seed.toByteArray(Charsets.UTF_8), 12 * 1024, 256)

        key = SecretKeySpec(aesKeySpecFactory.generateSecret(keySpec).encoded, "AES")
        cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
    }

    private fun toBase64(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.DEFAULT)

    private fun fromBase64(data: String): ByteArray = Base64.decode(data, Base64.DEFAULT)

    private fun deriveSeed(pin: String): String {
        val context = App.component.context()
        val androidID = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        return UUID.nameUUIDFromBytes("$androidID $pin ${context.packageName}" .toByteArray(Charsets.UTF_8)).toString()
    }

    fun ivPreferenceKey(): String = "6" + bank.userId

    // The IV is kept per bank in the secure preferences and created on first use
    @Throws(InvalidParameterSpecException::class)
    private fun loadIv() {
        val storedIv = SecurePreferences.companion.getInstance().getString(ivPreferenceKey())
        iv = if (storedIv.isNotEmpty()) {
            fromBase64(storedIv)
        } else {
            val newIv = cipher.parameters.getParameterSpec(IvParameterSpec::class.java).iv
            SecurePreferences.companion.getInstance().putString(ivPreferenceKey(), toBase64(newIv))
            newIv
        }
    }

    fun encrypt(data: String): String? {
        return try {
            cipher.init(Cipher.ENCRYPT_MODE, key)
            val encrypted = cipher.doFinal(data.toByteArray(charset("UTF8")))
            // Each value gets the fresh random IV of this init, written in front of it
            toBase64(cipher.iv) + ":" + toBase64(encrypted)
        } catch (e: Exception) {
            null
        }
    }

    fun decrypt(data: String): String? {
        return try {
            val parts = data.split(":")
            // A value written with its own IV carries it; one written before uses the bank's stored IV
            if (parts.size == 2) iv = fromBase64(parts[0]) else loadIv()
            cipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(iv))
            val encrypted = fromBase64(parts.last())
            val decrypted = cipher.doFinal(encrypted)
            String(decrypted, charset("UTF8"))
        } catch (e: Exception) {
            null
        }
    }
}
