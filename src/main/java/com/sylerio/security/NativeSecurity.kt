package com.sylerio.security

import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.interfaces.ECPublicKey
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.util.Base64

import javax.crypto.KeyAgreement

/**
 * Crypto helpers implemented with JVM crypto.
 *
 * The native library `sylerio-security` is loaded once when the object is initialised. If it is missing,
 * the `UnsatisfiedLinkError` is caught and a message is printed; all functions below still work because
 * they only use JVM crypto:
 *  - HMAC-SHA256 and SHA-256 return lowercase hex strings.
 *  - ECDH key generation returns an uncompressed (65-byte) P-256 public key and a PKCS#8 private key,
 *    both Base64.
 *  - The ECDH shared secret is returned as a lowercase hex string.
 */
internal object NativeSecurity {

    /**
     * Runs once on first use of the object; a missing library is only printed, and no function
     * below depends on it.
     */
    init {
        try {
            System.loadLibrary("sylerio-security")
        } catch (e: UnsatisfiedLinkError) {
            println("Native library 'sylerio-security' not found. Native methods will be unavailable.")
        }
    }

    // ─────────────────────────────────────────────────────────────────────────────
    // 1) HMAC-SHA256: Always implemented via JVM crypto
    // ─────────────────────────────────────────────────────────────────────────────
    fun signHmacSha256(key: String, message: String): String {
        // The key is the UTF-8 bytes of the text, not decoded hex or Base64; an empty key makes
        // SecretKeySpec throw.
        val keyBytes = key.toByteArray(Charsets.UTF_8)
        val mac = javax.crypto.Mac.getInstance("HmacSHA256")
        mac.init(javax.crypto.spec.SecretKeySpec(keyBytes, "HmacSHA256"))
        val signature = mac.doFinal(message.toByteArray(Charsets.UTF_8))
        // "%02x" keeps the leading zero of each byte, so 0x0a becomes "0a" and the 32-byte MAC is
        // always 64 characters.
        return signature.joinToString("") { "%02x".format(it) }
    }

    // ─────────────────────────────────────────────────────────────────────────────
    // 2) ECDH (P-256/secp256r1) Key Generation: Always implemented via JVM crypto
    // ─────────────────────────────────────────────────────────────────────────────
    /**
     * @return Pair<publicKeyBase64, privateKeyBase64>:
     *  - publicKeyBase64: the 65-byte uncompressed P-256 point (0x04||X||Y) encoded in Base64.
     *  - privateKeyBase64: the PKCS#8-encoded P-256 private key in Base64.
     *  Both are empty strings if key generation fails.
     */
    fun generateEcdhKeyPair(): Pair<String, String> {
        return try {
            // Use "EC" as the algorithm name and pass the NIST curve "secp256r1" in
            // ECGenParameterSpec. Do not pass the string "P-256" directly here.
            val kpg = KeyPairGenerator.getInstance("EC")
            // This curve fixes the 32-byte coordinate size that padTo32Bytes and
            // computeSharedSecret rely on.
            kpg.initialize(java.security.spec.ECGenParameterSpec("secp256r1"))
            val kp = kpg.generateKeyPair()

            // Convert the JVM's ECPublicKey (point w) into 0x04||X||Y uncompressed bytes
            val ecPub = kp.public as ECPublicKey
            // x and y are 32 bytes each for P-256, but BigInteger.toByteArray() may be longer (sign byte)
            // or shorter (leading zeros). We pad or truncate to exactly 32 bytes (64 bytes total),
            // then prefix 0x04 (65 bytes total).
            val x: ByteArray = ecPub.w.affineX.toByteArray().let { raw ->
                // If raw is 33 bytes (leading 0x00), drop the leading zero; if shorter, pad with zeros.
                padTo32Bytes(raw)
            }
            // A Y with its top bit set comes back as 33 bytes with a leading 0x00, and a small Y
            // can come back as 31 bytes; both end up as 32.
            val y: ByteArray = ecPub.w.affineY.toByteArray().let { raw ->
                padTo32Bytes(raw)
            }
            // 1 + 32 + 32 = 65 bytes, the exact size computeSharedSecret requires.
            val uncompressed = byteArrayOf(0x04) + x + y

            val base64Encoder = Base64.getEncoder()
            val pubB64 = base64Encoder.encodeToString(uncompressed)
            val privB64 = base64Encoder.encodeToString(kp.private.encoded)
            Pair(pubB64, privB64)
        } catch (e: Exception) {
            // Failure is signalled by two empty strings, not an exception, so callers must check
            // for them.
            println("NativeSecurity: JVM ECDH key generation failed: ${e.message}")
            Pair("", "")
        }
    }

    /**
     * Helper: pad or truncate a JVM BigInteger byte‐array to exactly 32 bytes.
     */
    private fun padTo32Bytes(raw: ByteArray): ByteArray {
        return when {
            raw.size == 32 -> raw
            // Keeps the low 32 bytes; for a non-negative coordinate below 2^256 the dropped byte
            // is only the 0x00 sign byte.
            raw.size > 32 -> raw.copyOfRange(raw.size - 32, raw.size)
            else -> {
                // raw.size < 32
                val padding = ByteArray(32 - raw.size)
                // Zeros on the left leave the big-endian value unchanged, so 31 bytes gain one
                // 0x00 in front.
                padding + raw
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────────────────
    // 3) ECDH: Compute Shared Secret (P-256)
    // ─────────────────────────────────────────────────────────────────────────────
    fun computeSharedSecret(privateKey: String, publicKey: String): String {
        // Unlike key generation, bad Base64, a bad key or a bad point throws here instead of
        // returning an empty value.
        val b64Decoder = Base64.getDecoder()
        // 1) Decode your PKCS8 private‐key Base64 into DER bytes
        val privBytes = b64Decoder.decode(privateKey)

        // 2) Parse back into an EC PrivateKey
        val kf = KeyFactory.getInstance("EC")
        val keySpecPriv = java.security.spec.PKCS8EncodedKeySpec(privBytes)
        val ecPrivKey = kf.generatePrivate(keySpecPriv)

        // 3) Decode the remote party’s Base64-encoded uncompressed EC public point (0x04||X||Y)
        val pubBytes = b64Decoder.decode(publicKey)
        // Only the uncompressed form is accepted; a 33-byte compressed key fails here.
        require(pubBytes.size == 65 && pubBytes[0] == 0x04.toByte()) { "Invalid uncompressed P-256 public key" }

        // a) Grab the P-256 “AlgorithmParameters” via the curve name
        val apParams = AlgorithmParameters.getInstance("EC").apply {
            // Must name the same curve as generateEcdhKeyPair, or the two keys will not agree.
            init(java.security.spec.ECGenParameterSpec("secp256r1"))  // gives you the 256-bit curve params
        }
        val ecSpec = apParams.getParameterSpec(ECParameterSpec::class.java)

        // b) Convert the 32-byte X and 32-byte Y into BigIntegers
        val x = BigInteger(1, pubBytes.copyOfRange(1, 33))
        // Signum 1 reads the bytes as unsigned, so a coordinate with its top bit set is not taken
        // as negative.
        val y = BigInteger(1, pubBytes.copyOfRange(33, 65))
        val point = ECPoint(x, y)

        // c) Build an ECPublicKeySpec with that point + the P-256 domain parameters
        val keySpecPub = ECPublicKeySpec(point, ecSpec)
        val ecPubKey = kf.generatePublic(keySpecPub)


        // 4) Perform ECDH with the parsed public key
        val ka = KeyAgreement.getInstance("ECDH")
        ka.init(ecPrivKey)
        // true marks the last phase; two-party ECDH has exactly one.
        ka.doPhase(ecPubKey, true)
        val shared = ka.generateSecret()
        // For P-256 the secret is 32 bytes, giving 64 hex characters.
        return shared.joinToString("") { "%02x".format(it) }
    }


    // ─────────────────────────────────────────────────────────────────────────────
    // 4) SHA256 → Hex
    // ─────────────────────────────────────────────────────────────────────────────
    fun sha256Hex(input: String): String {
        val md = java.security.MessageDigest.getInstance("SHA-256")
        val digest = md.digest(input.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }

    // Helper functions ─────────────────────────────────────────────────────────────
    private fun hexToBytes(hex: String): ByteArray {
        // Each byte takes two digits, so "0a1f" gives [0x0a, 0x1f] and an odd length is rejected.
        require(hex.length % 2 == 0) { "Hex string must have even length" }
        return ByteArray(hex.length / 2) { i ->
            val byteValue = hex.substring(i * 2, i * 2 + 2).toInt(16)
            // Values run 0..255; toByte wraps 255 to -1. A non-hex character throws
            // NumberFormatException.
            byteValue.toByte()
        }
    }
}
