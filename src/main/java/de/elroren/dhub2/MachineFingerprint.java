/*
 * Builds a stable machine identifier from key=value strings for OS, user, JVM, processor count,
 * host-name variables and physical network hardware addresses. It sorts these strings, hashes the
 * newline-joined text with SHA-256, and formats the first 32 hex digits in dash-separated groups
 * of four after a fixed prefix. Sorting makes the result independent of collection order. Any
 * changed input, such as a renamed user or an added adapter, produces a different fingerprint.
 */
package de.elroren.dhub2;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

public final class MachineFingerprint {
    private static final int FINGERPRINT_LENGTH = 32;

    private MachineFingerprint() {
    }

    public static String computeFingerprint() {
        List<String> parts = new ArrayList<>();
        addProperty(parts, "os.name");
        addProperty(parts, "os.arch");
        addProperty(parts, "os.version");
        addProperty(parts, "user.name");
        addProperty(parts, "user.home");
        addProperty(parts, "java.vendor");
        addProperty(parts, "java.vm.name");
        // The processor count is always added, so the hashed text is never empty even when every
        // property and variable is missing.
        parts.add("processors=" + Runtime.getRuntime().availableProcessors());
        addEnvironmentVariable(parts, "COMPUTERNAME");
        addEnvironmentVariable(parts, "HOSTNAME");
        parts.addAll(collectMacAddresses());
        // Sorting the whole list, not only the MACs, fixes the order no matter which lookups
        // succeeded.
        Collections.sort(parts);

        String source = String.join("\n", parts);
        String hash = sha256Hex(source);
        // The 64-character uppercase digest is cut to its first 32 characters, which is 128 bits.
        String compact = hash.substring(0, FINGERPRINT_LENGTH);
        return "DHB2-" + groupWithDashes(compact);
    }

    private static void addProperty(List<String> parts, String name) {
        String value = System.getProperty(name);
        // Missing or blank values add no entry, and trimming keeps surrounding whitespace from
        // changing the hash.
        if (value != null && !value.isBlank()) {
            parts.add(name + "=" + value.trim());
        }
    }

    private static void addEnvironmentVariable(List<String> parts, String name) {
        String value = System.getenv(name);
        if (value != null && !value.isBlank()) {
            parts.add("env." + name + "=" + value.trim());
        }
    }

    private static List<String> collectMacAddresses() {
        List<String> macs = new ArrayList<>();
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces == null) {
                return macs;
            }

            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                // Loopback and virtual interfaces are skipped, as are interfaces without a
                // hardware address below.
                if (networkInterface.isLoopback() || networkInterface.isVirtual()) {
                    continue;
                }

                byte[] hardwareAddress = networkInterface.getHardwareAddress();
                if (hardwareAddress == null || hardwareAddress.length == 0) {
                    continue;
                }

                macs.add("mac=" + toHex(hardwareAddress));
            }
        } catch (SocketException | SecurityException ignored) {
            // keep the addresses collected so far
        }
        Collections.sort(macs);
        return macs;
    }

    private static String sha256Hex(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return toHex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is not available.", exception);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            // Masking with 0xFF stops negative bytes from sign-extending, so -1 becomes "FF" and
            // every byte gives exactly two digits.
            builder.append(String.format(Locale.ROOT, "%02X", value & 0xFF));
        }
        return builder.toString();
    }

    private static String groupWithDashes(String value) {
        StringBuilder builder = new StringBuilder(value.length() + value.length() / 4);
        for (int i = 0; i < value.length(); i++) {
            // A dash goes before every fourth character except the first, so "ABCDEFGH" becomes
            // "ABCD-EFGH" and 32 digits become 8 groups of 39 characters in total.
            if (i > 0 && i % 4 == 0) {
                builder.append('-');
            }
            builder.append(value.charAt(i));
        }
        return builder.toString();
    }
}
