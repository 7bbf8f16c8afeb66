/*
 * Writes and checks PKCS#7 padding, where each pad byte holds the pad count; Encryptor pads before
 * encrypting and unpads after decrypting.
 */
package unnamed;

import org.bouncycastle.crypto.InvalidCipherTextException;

public final class PKCS7Padding {
    public final int pad(byte[] block,
                         int offset) {
        // Offset 13 in a 16-byte block writes three bytes of value 3.
        byte code = (byte) (block.length - offset);
        for (int i = offset; i < block.length; i++) block[i] = code;
        return code;
    }

    public final int unpad(byte[] block) throws InvalidCipherTextException {
        int code = block[block.length - 1] & 0xff;

        if (code > block.length)
            throw new InvalidCipherTextException("pad block corrupted");
        else
            for (int i = 1; i <= code; i++)
                if (block[block.length - i] != code) throw new InvalidCipherTextException("pad block corrupted");
        return code;
    }
}
