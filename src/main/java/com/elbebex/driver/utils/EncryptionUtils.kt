package com.elbebex.driver.utils

import android.util.Base64
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The server protocol's codec: every encrypted request's "message" query parameter, every
 * response's "message" field and the locally saved cards. AES/CBC/PKCS5Padding with a fixed key
 * and IV; plaintext is UTF-8, ciphertext is Base64 without line breaks. The server uses exactly
 * this cipher, so key, IV and mode must not change on one side only.
 */
object EncryptionUtils {

    private const val TRANSFORMATION = "AES/CBC/PKCS5Padding"
    private val KEY = "ElbeBexWireKey16".toByteArray(Charsets.US_ASCII)
    private val IV = "ElbeBexWireIv016".toByteArray(Charsets.US_ASCII)

    @Throws(
        NoSuchAlgorithmException::class, NoSuchPaddingException::class, InvalidKeyException::class,
        InvalidAlgorithmParameterException::class, IllegalBlockSizeException::class,
        BadPaddingException::class
    )
    fun encrypt_data(data: String): String {
        val encrypted = cipher(Cipher.ENCRYPT_MODE).doFinal(data.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(encrypted, Base64.NO_WRAP)
    }

    /**
     * Accepts Base64 with or without line breaks. Null gives "". Text that is not Base64 throws
     * IllegalArgumentException.
     */
    @Throws(
        NoSuchAlgorithmException::class, NoSuchPaddingException::class, InvalidKeyException::class,
        InvalidAlgorithmParameterException::class, IllegalBlockSizeException::class,
        BadPaddingException::class
    )
    fun decrypt_data(data: String?): String {
        if (data == null) return ""
        val encrypted = Base64.decode(data, Base64.DEFAULT)
        return String(cipher(Cipher.DECRYPT_MODE).doFinal(encrypted), Charsets.UTF_8)
    }

    private fun cipher(mode: Int): Cipher {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(mode, SecretKeySpec(KEY, "AES"), IvParameterSpec(IV))
        return cipher
    }
}
