/*
 * Tests MD5Digest against known answers and against the JDK's MD5 for every input length from 0 to
 * 199. It also tests the Encryptor round trip against the stub server's scheme. That scheme is an
 * RSA-wrapped 32-byte key-and-IV block followed by AES/CBC with PKCS5 padding, decrypted here with
 * the private key read from the stub's source.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/** The crypto that Connect rests on: MD5 of the password, and the upload's RSA + AES/CBC scheme. */
public class CryptoTest {
    static String hex(byte[] b) {
        // Pads to 32 hex digits, so a 16-byte digest with leading zero bytes keeps its full width.
        return String.format("%032x", new BigInteger(1, b));
    }

    /**
     * The same digest object is reused across calls, so each doFinal must leave it ready for fresh
     * input.
     */
    static byte[] md5(MD5Digest c, byte[] in) {
        byte[] out = new byte[16];
        c.update(in, 0, in.length);
        c.doFinal(out, 0);
        return out;
    }

    @Test
    public void md5OfKnownInputsAndEveryLengthOverThreeBlocks() throws Exception {
        MD5Digest c = new MD5Digest();
        assertEquals("900150983cd24fb0d6963f7d28e17f72", hex(md5(c, "abc".getBytes())));
        assertEquals("57edf4a22be3c955ac49da2e2107b67a", hex(md5(c, ("1234567890".repeat(8)).getBytes())));
        // Covers every length from 0 to 199, which crosses the padding edges of each 64-byte block
        // up to three blocks.
        byte[] in = new byte[200];
        for (int n = 0; n < in.length; n++) {
            in[n] = (byte) (n * 37);
            byte[] part = Arrays.copyOf(in, n);
            assertEquals("length " + n, hex(MessageDigest.getInstance("MD5").digest(part)), hex(md5(c, part)));
        }
    }

    /** The stand-in's private key, read from its source. */
    static BigInteger stubKey(String from, String to) throws Exception {
        // Takes the source between the two markers and joins the quoted pieces, which sit at the
        // odd indices after splitting on quotes.
        String src = new String(Files.readAllBytes(Paths.get("stubs/CareLinkServer.java")));
        String[] parts = src.substring(src.indexOf(from), src.indexOf(to)).split("\"");
        StringBuilder digits = new StringBuilder();
        for (int i = 1; i < parts.length; i += 2) {
            digits.append(parts[i]);
        }
        return new BigInteger(digits.toString(), 16);
    }

    static Cipher aes(int mode, byte[] keyAndIv, String padding) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/" + padding);
        c.init(mode, new SecretKeySpec(keyAndIv, 0, 16, "AES"), new IvParameterSpec(keyAndIv, 16, 16));
        return c;
    }

    @Test
    public void encryptorRoundTripsThroughTheServersScheme() throws Exception {
        BigInteger n = stubKey("MODULUS =", "PRIVATE_EXPONENT =");
        BigInteger d = stubKey("PRIVATE_EXPONENT =", "RSA_BLOCK =");
        for (int len : new int[] {0, 15, 16, 40}) {
            Encryptor e = new Encryptor();
            byte[] data = Arrays.copyOf("upload payload, forty bytes long........".getBytes(), len);
            byte[] sent = e.encrypt(data);
            // A 128-byte RSA block plus the PKCS5-padded data. For example, len 16 gives 128 + 32
            // = 160, and len 0 gives 144.
            assertEquals(128 + (len / 16 + 1) * 16, sent.length);
            // Raw RSA on the first 128 bytes recovers the key-and-IV block.
            byte[] m = new BigInteger(1, Arrays.copyOf(sent, 128)).modPow(d, n).toByteArray();
            byte[] keyAndIv = new byte[32];
            // toByteArray may drop leading zeros or add a sign byte, so the last up to 32 bytes
            // are copied right-aligned. Bytes 0–15 are the AES key and bytes 16–31 are the IV.
            System.arraycopy(m, Math.max(0, m.length - 32), keyAndIv, Math.max(0, 32 - m.length), Math.min(32, m.length));
            assertArrayEquals(data, aes(Cipher.DECRYPT_MODE, keyAndIv, "PKCS5Padding").doFinal(sent, 128, sent.length - 128));

            byte[] answer = Arrays.copyOf("server answer of up to fifty-six bytes, two blocks or more".getBytes(), len + 16);
            byte[] reply = aes(Cipher.ENCRYPT_MODE, keyAndIv, "PKCS5Padding").doFinal(answer);
            assertArrayEquals(answer, e.decrypt(reply));
            reply[reply.length - 17] ^= 0x20; // CBC: the pad count p becomes p + 32, a bad padding
            assertNull(e.decrypt(reply));
            // A length that is not a multiple of 16, and an empty input, both make decrypt return
            // null.
            assertNull(e.decrypt(Arrays.copyOf(reply, reply.length - 1)));
            assertNull(e.decrypt(new byte[0]));
        }
    }
}
