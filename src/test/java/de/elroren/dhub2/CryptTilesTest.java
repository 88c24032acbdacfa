/*
 * Runs the crypt tiles in TileTestGraph: an AES-256 round trip with a generated key, and SHA-256
 * and HMAC-SHA-256 checked against fixed hex digests. It also checks the error messages decryption
 * gives for a wrong passphrase and for input that is not a valid ciphertext.
 */
package de.elroren.dhub2;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class CryptTilesTest {
    @Test
    void encryptThenDecryptWithRandomKey() {
        TileTestGraph g = new TileTestGraph();
        Tile key = g.add("crypt.random-key");
        Tile encrypt = g.add("crypt.aes256-encrypt");
        Tile decrypt = g.add("crypt.aes256-decrypt");
        // Non-ASCII text checks that the round trip keeps characters beyond ASCII.
        g.feed(encrypt, "value", ValueType.STRING, "Grüße, secret");
        // One random key feeds both encrypt and decrypt, so the pair agrees without a fixed key in
        // the test.
        g.link(key, "key", encrypt, "key");
        g.link(key, "key", decrypt, "key");
        g.link(encrypt, "value", decrypt, "value");
        Tile hash = g.add("crypt.hash-sha256");
        g.feed(hash, "value", ValueType.STRING, "abc");
        Tile hmac = g.add("crypt.hmac-sha256");
        g.feed(hmac, "value", ValueType.STRING, "what do ya want for nothing?");
        g.feed(hmac, "key", ValueType.STRING, "Jefe");
        g.run();

        assertEquals("Grüße, secret", g.value(decrypt, "value"));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", g.value(hash, "hash"));
        assertEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843", g.value(hmac, "hash"));
    }

    @Test
    void wrongKeyOnDecryptGivesMessageAndNoValue() {
        TileTestGraph g = new TileTestGraph();
        Tile encrypt = g.add("crypt.aes256-encrypt");
        Tile decrypt = g.add("crypt.aes256-decrypt");
        g.feed(encrypt, "value", ValueType.STRING, "secret");
        g.feed(encrypt, "key", ValueType.STRING, "right passphrase");
        g.link(encrypt, "value", decrypt, "value");
        g.feed(decrypt, "key", ValueType.STRING, "wrong passphrase");
        Tile damaged = g.add("crypt.aes256-decrypt");
        // Thirty-six A characters are not output of the encrypt tile, so decryption must report
        // damaged data, not a wrong key.
        g.feed(damaged, "value", ValueType.STRING, "A".repeat(36));
        g.feed(damaged, "key", ValueType.STRING, "right passphrase");
        g.run();

        assertNull(g.out(decrypt, "value"));
        assertTrue(g.hasMessage(decrypt, Severity.ERROR, "wrong key"));
        assertTrue(g.hasMessage(damaged, Severity.ERROR, "damaged data"));
    }
}
