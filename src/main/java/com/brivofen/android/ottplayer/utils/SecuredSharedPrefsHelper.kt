/*
 * Keeps string preferences as Base64 text of password-based encrypted bytes and reads them back.
 * Both public methods call init lazily; it derives a key from a fixed char array and builds one
 * encrypt and one decrypt cipher. Both ciphers share a salt made from the device's Android ID and
 * 200 iterations. The ciphers are object-wide state shared by all callers. encrypt and decrypt
 * swallow exceptions and return null.
 */
package com.brivofen.android.ottplayer.utils

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.nio.charset.Charset
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.PBEParameterSpec

object SecuredSharedPrefsHelper {

    val UTF8 = "utf-8"

    /**
     * Set by init; while either is null, the next public call runs init again.
     */
    private var ecipher: Cipher? = null
    private var dcipher: Cipher? = null

    private val MASTER_KEY = "MASTER_KEY_PLACEHOLDER".toCharArray()

    /**
     * Any failure here is printed and swallowed, so callers carry on with whatever ciphers were
     * set.
     */
    private fun init(context: Context) {
        try {
            val keySpec = PBEKeySpec(MASTER_KEY)
            val keyFactory = SecretKeyFactory.getInstance("PBCQohuQJA076Ddo992UnhNDE-GGL-SY")
            val key = keyFactory.generateSecret(keySpec)

            // The transformation comes from the generated key, so both ciphers match the factory's
            // algorithm.
            ecipher = Cipher.getInstance(key.algorithm)
            dcipher = Cipher.getInstance(key.algorithm)

            // The device's Android ID serves as the salt
            val salt = (AndroidID.getAndroidID(context))!!.toByteArray(
                Charset.forName(
                    UTF8
                )
            )
            // Because the salt comes from the device, stored values decrypt only where the same
            // Android ID is returned.
            val paramSpec = PBEParameterSpec(salt, 200)

            ecipher?.init(Cipher.ENCRYPT_MODE, key, paramSpec)
            dcipher?.init(Cipher.DECRYPT_MODE, key, paramSpec)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun getSecureString(
        key: String, defValue: String?,
        context: Context, sharedPreffs: SharedPreferences
    ): String? {
        if (ecipher == null || dcipher == null) {
            init(context)
        }
        // A missing key yields defValue. A stored value that fails to decrypt yields null, not
        // defValue.
        sharedPreffs.getString(key, null)?.let { encryptedValue ->
            return decrypt(encryptedValue)
        }
        return defValue
    }

    fun putSecureString(
        key: String, value: String?,
        context: Context, sharedPreffs: SharedPreferences
    ) {
        if (ecipher == null || dcipher == null) {
            init(context)
        }
        // A null value, or a failed encryption, stores null, which SharedPreferences treats as
        // removing the key.
        val encValue = value?.let { encrypt(it) }
        sharedPreffs.edit()
            .putString(key, encValue)
            .apply()
    }

    private fun encrypt(value: String): String? {
        try {
            val bytes = value.toByteArray(Charset.forName(UTF8))
            // Base64.DEFAULT may insert line breaks; decrypt decodes with the same flag.
            return Base64.encodeToString(ecipher?.doFinal(bytes), Base64.DEFAULT)
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    private fun decrypt(value: String): String? {
        try {
            val bytes = Base64.decode(value, Base64.DEFAULT)
            // Returns null when no decrypt cipher exists.
            val decryptedValue = dcipher?.doFinal(bytes) ?: return null
            return String(decryptedValue, Charset.forName(UTF8))
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

}
