package com.lorralix.meribee.utils

import android.util.Base64
import java.security.KeyFactory
import java.security.spec.PKCS8EncodedKeySpec
import javax.crypto.Cipher

object RSAEncrypt {
    /**
     * Decrypts base64 [data] (RSA/ECB/PKCS1Padding) with a base64 PKCS#8 [privateKey]. Answers "" when the data is
     * missing or cannot be decrypted with that key.
     */
    fun decrypt(data: String?, privateKey: String): String {
        if (data.isNullOrEmpty()) return ""
        return try {
            val keySpec = PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT))
            val key = KeyFactory.getInstance("RSA").generatePrivate(keySpec)
            val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
            cipher.init(Cipher.DECRYPT_MODE, key)
            String(cipher.doFinal(Base64.decode(data, Base64.DEFAULT)), Charsets.UTF_8)
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }
}
