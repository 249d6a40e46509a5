/*
 * Sends an ad's bidding data as an error report, together with the ad format. The stored bidding
 * string is decrypted when possible and otherwise sent as it is.
 */
package p.haeg.ads

import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

object BiddingDataReporter {

    fun reportBiddingData(adNetworkParams: AdNetworkParams) {
        val ad = adNetworkParams.getAdObject()
        val adFormat = adNetworkParams.mediatorExtraData.adFormat
        val biddingData = AdIdRegistry.getBiddingData(ad, adFormat)
        // decryptPayload returns an empty string on any failure, so ifBlank falls back to the raw
        // string. A null biddingData is passed in as "" and ends up as null.
        val finalData = decryptPayload(biddingData ?: "").ifBlank {
            biddingData
        }

        val json = JSONObject().apply {
            // Android's JSONObject.put drops the key when the value is null.
            put("biddingData", finalData)
            put("adFormat", adNetworkParams.mediatorExtraData.adFormat)
        }
        CrashSender.send(ErrorType.BIGO_ADS_IMPL_MISSING, json.toString())
    }

    /**
     * Hex-decodes the input and decrypts it with AES-CBC under a fixed key and IV. The result goes
     * through ClassUtils.decompressGzip and is read as UTF-8, and any exception yields "".
     */
    fun decryptPayload(encoded: String): String = try {
        val bytes = encoded.hexToBytes()
        val keyBytes = "FEFFFFFFFFFAFFFDCBFFFFFFFFFFFF4F".hexToBytes()
        val keySpec = SecretKeySpec(keyBytes, "AES")
        val iv = "${0.toChar()}".repeat(16)
        val ivSpec = IvParameterSpec(iv.toByteArray())
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec)
        val decrypted = ClassUtils.decompressGzip(cipher.doFinal(bytes))
        String(decrypted)
    } catch (e: Exception) {
        ""
    }

    /**
     * Turns each pair of hex digits into one byte, ignoring case; for example, "7f" gives 7 shl 4
     * or 15 = 127. A trailing odd digit is dropped.
     */
    fun String.hexToBytes(): ByteArray {
        val digits = "0123456789ABCDEF"
        val hex = this.uppercase(Locale.getDefault())
        val bytes = ByteArray(hex.length / 2)
        for (i in bytes.indices) {
            val firstIndex = digits.indexOf(hex[i * 2]);
            val secondIndex = digits.indexOf(hex[i * 2 + 1]);

            val octet = firstIndex.shl(4).or(secondIndex)
            bytes[i] = octet.toByte()
        }
        return bytes
    }

}
