/*
 * Registers tiles for AES-GCM encryption and decryption, SHA-256 and HMAC-SHA256 hashing, and
 * random key creation. Each one reads text inputs through TextTiles.text and writes STRING
 * outputs. Encryption and decryption share key, which turns the key input into a 32-byte AES key,
 * so decrypting with the same key text that encrypted a value recovers it. Decryption problems are
 * logged on the tile, while failures to set up the other algorithms are thrown as
 * IllegalStateException.
 */
package de.elroren.dhub2;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Behaviours of the tiles TileRegistry registers in its registerCryptTiles.
 * AES-256 works as the profile stores do: AES/GCM with a 12-byte IV and a 128-bit tag, the
 * result is Base64 of IV plus ciphertext, and a key is Base64 of 32 random bytes.
 */
final class CryptTiles {
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH_BITS = 128;
    private static final int KEY_LENGTH_BYTES = 32;

    private CryptTiles() {
    }

    static void register(Map<String, TileNode> nodes) {
        nodes.put("crypt.aes256-encrypt", context -> {
            try {
                byte[] iv = new byte[IV_LENGTH];
                // A fresh random IV on each call makes repeated encryptions of the same text
                // differ; GCM must not reuse an IV with the same key.
                new SecureRandom().nextBytes(iv);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, key(context), new GCMParameterSpec(TAG_LENGTH_BITS, iv));
                byte[] encrypted = cipher.doFinal(TextTiles.text(context, "value").getBytes(StandardCharsets.UTF_8));
                // The payload is the 12 IV bytes followed by the ciphertext, with the 16-byte tag
                // that doFinal appends; a 5-byte text gives 12 + 5 + 16 = 33 bytes.
                byte[] payload = new byte[iv.length + encrypted.length];
                System.arraycopy(iv, 0, payload, 0, iv.length);
                System.arraycopy(encrypted, 0, payload, iv.length, encrypted.length);
                write(context, "value", Base64.getEncoder().encodeToString(payload));
            } catch (GeneralSecurityException exception) {
                throw new IllegalStateException("AES encryption failed.", exception);
            }
        });
        nodes.put("crypt.aes256-decrypt", context -> {
            try {
                // Surrounding whitespace is trimmed before decoding; invalid Base64 throws
                // IllegalArgumentException, which is caught below.
                byte[] payload = Base64.getDecoder().decode(TextTiles.text(context, "value").trim());
                // The payload must hold at least the 12 IV bytes and the 16 tag bytes, so anything
                // under 28 bytes is rejected before the cipher sees it.
                if (payload.length < IV_LENGTH + TAG_LENGTH_BITS / 8) {
                    throw new GeneralSecurityException("too short");
                }
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // The IV comes from the payload's first 12 bytes and the rest is ciphertext plus
                // tag; a wrong key or a changed byte fails the tag check with AEADBadTagException.
                cipher.init(Cipher.DECRYPT_MODE, key(context), new GCMParameterSpec(TAG_LENGTH_BITS, payload, 0, IV_LENGTH));
                byte[] plain = cipher.doFinal(payload, IV_LENGTH, payload.length - IV_LENGTH);
                write(context, "value", new String(plain, StandardCharsets.UTF_8));
            } catch (GeneralSecurityException | IllegalArgumentException exception) {
                // Decoding and authentication failures both end here, with one message and no
                // output.
                context.logMessage(Severity.ERROR, "Decryption failed: wrong key or damaged data.");
            }
        });
        nodes.put("crypt.hash-sha256", context -> {
            try {
                byte[] hash = MessageDigest.getInstance("SHA-256").digest(TextTiles.text(context, "value").getBytes(StandardCharsets.UTF_8));
                // The hex digits are lowercase: 64 characters for the 32-byte digest.
                write(context, "hash", HexFormat.of().formatHex(hash));
            } catch (GeneralSecurityException exception) {
                throw new IllegalStateException("SHA-256 unavailable.", exception);
            }
        });
        nodes.put("crypt.hmac-sha256", context -> {
            try {
                Mac mac = Mac.getInstance("HmacSHA256");
                // The key text's UTF-8 bytes are used directly as the HMAC key; the AES key rule
                // does not apply here.
                mac.init(new SecretKeySpec(TextTiles.text(context, "key").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
                write(context, "hash", HexFormat.of().formatHex(mac.doFinal(TextTiles.text(context, "value").getBytes(StandardCharsets.UTF_8))));
            } catch (GeneralSecurityException exception) {
                throw new IllegalStateException("HMAC SHA-256 failed.", exception);
            }
        });
        nodes.put("crypt.random-key", context -> {
            byte[] key = new byte[KEY_LENGTH_BYTES];
            new SecureRandom().nextBytes(key);
            // 32 random bytes encode to 44 Base64 characters, which key accepts as a raw AES key.
            write(context, "key", Base64.getEncoder().encodeToString(key));
        });
    }

    /**
     * A key that is Base64 of 32 bytes is used as it is; any other text is a passphrase whose
     * SHA-256 is the key.
     */
    private static SecretKeySpec key(ExecutionContext context) throws GeneralSecurityException {
        String text = TextTiles.text(context, "key").trim();
        try {
            // Base64 text that decodes to any other length, such as 16 bytes, falls through and is
            // hashed like a passphrase.
            byte[] decoded = Base64.getDecoder().decode(text);
            if (decoded.length == KEY_LENGTH_BYTES) {
                return new SecretKeySpec(decoded, "AES");
            }
        } catch (IllegalArgumentException notBase64) {
            // Not Base64, so the text is a passphrase.
        }
        // A SHA-256 digest is always 32 bytes, so every key text gives an AES-256 key.
        return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)), "AES");
    }

    private static void write(ExecutionContext context, String port, String text) {
        context.setOutput(context.getTile(), port, new TypedValue(ValueType.STRING, text));
    }
}
