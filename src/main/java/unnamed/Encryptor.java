/*
 * Encrypts one upload and decrypts the server's answer to it. encrypt draws a fresh AES key and
 * IV, sends both to the server inside one raw RSA block under the server's public key, and
 * encrypts the data with AES in CBC mode after PKCS#7 padding. The server answers with the same
 * key and IV, so decrypt needs the same instance, after encrypt, and no RSA block.
 */
package unnamed;

import java.math.BigInteger;
import java.util.Random;

import org.bouncycastle.crypto.InvalidCipherTextException;

/**
 * hybrid RSA and AES/CBC encryption of a transfer to the server.
 */
public final class Encryptor {
    /**
     * The server's 1024-bit RSA modulus in hex; the public exponent is 65537.
     */
    private static final String SERVER_MODULUS =
            "8084630eb223e72d478a28591c8c0563b82b887d9a246f6acde19c761d28e08a"
            + "f2409bbef127c21c917fe05712e24b0a9eb3b902eb5c2721926261d25743012d"
            + "16927dbbfd2559797674c99806396345c16a1df0e2fdc19f879e7e4ec57e50b0"
            + "f32690aa435be5c3f8ed8ccad8230ee792fa9242d0b74af755bd0b83e21c6e6d";

    private static final int BLOCK_SIZE = 16;

    /**
     * The AES key and IV of this transfer, set by encrypt and reused by decrypt.
     */
    private byte[] key;
    private byte[] iv;

    private Random random = new Random();

    /**
     * encrypt data under a new AES key and IV.
     * @return the 128-byte RSA block holding key and IV, followed by the ciphertext.
     */
    public byte[] encrypt(byte[] data) {
        key = randomBytes(BLOCK_SIZE);
        iv = randomBytes(BLOCK_SIZE);

        byte[] keyAndIv = new byte[2 * BLOCK_SIZE];
        System.arraycopy(key, 0, keyAndIv, 0, BLOCK_SIZE);
        System.arraycopy(iv, 0, keyAndIv, BLOCK_SIZE, BLOCK_SIZE);

        RSAEngine rsa = new RSAEngine();
        rsa.init(true, new RSAKeyParameters(false, new BigInteger(SERVER_MODULUS, 16),
                BigInteger.valueOf(65537)));
        byte[] rsaBlock = rsa.processBlock(keyAndIv, 0, keyAndIv.length);

        // Always at least one pad byte: a length that is already a multiple of 16 gets a whole
        // block of padding.
        byte[] padded = new byte[(data.length / BLOCK_SIZE + 1) * BLOCK_SIZE];
        System.arraycopy(data, 0, padded, 0, data.length);
        new PKCS7Padding().pad(padded, data.length);

        byte[] ciphertext = process(true, padded);

        byte[] out = new byte[rsaBlock.length + ciphertext.length];
        System.arraycopy(rsaBlock, 0, out, 0, rsaBlock.length);
        System.arraycopy(ciphertext, 0, out, rsaBlock.length, ciphertext.length);
        return out;
    }

    /**
     * decrypt the server's answer with the key and IV of the last encrypt.
     * @return the plain bytes, or null if the answer is empty, not whole blocks
     *  or badly padded.
     */
    public byte[] decrypt(byte[] data) {
        if (data.length == 0 || data.length % BLOCK_SIZE != 0) {
            return null;
        }

        byte[] plain = process(false, data);

        int padLength;
        try {
            padLength = new PKCS7Padding().unpad(plain);
        }
        catch (InvalidCipherTextException e) {
            return null;
        }

        byte[] result = new byte[plain.length - padLength];
        System.arraycopy(plain, 0, result, 0, result.length);
        return result;
    }

    /**
     * Runs whole blocks through AES in CBC mode with this transfer's key and IV.
     */
    private byte[] process(boolean forEncryption, byte[] in) {
        CBCBlockCipher cipher = new CBCBlockCipher(new AESBlockCipher());
        cipher.init(forEncryption, new ParametersWithIV(new KeyParameter(key), iv));

        byte[] out = new byte[in.length];
        for (int off = 0; off < in.length; off += BLOCK_SIZE) {
            cipher.processBlock(in, off, out, off);
        }
        return out;
    }

    /**
     * CLDC's Random has no nextBytes, so the bytes are taken from nextInt.
     */
    private byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) random.nextInt();
        }
        return bytes;
    }
}
