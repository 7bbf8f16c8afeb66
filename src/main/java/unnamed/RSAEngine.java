/*
 * Runs RSA modular exponentiation on one block with the key given to init, using the
 * Chinese-remainder form when the key is an RSAPrivateCrtKeyParameters. init records the key, the
 * direction and the number of unused bits in the top byte of the modulus. The size methods and
 * processBlock all depend on that state, so init must come first. Encryption results are trimmed
 * or left-padded to the output block size, while decryption only drops a leading zero byte.
 */
package unnamed;

import java.math.BigInteger;

/**
 * performs the raw RSA operation on a block, using the CRT
 * parameters where the key provides them.
 */
public final class RSAEngine implements AsymmetricBlockCipher {
    /**
     * parameters for this cipher.
     */
    private RSAKeyParameters key;

    /**
     * boolean if encrypting or decrypting.
     */
    private boolean forEncryption;

    /**
     * the number of unused high bits in the top byte
     * of the modulus.
     */
    private int padBits;

    /**
     * initialise the key parameters for cipher, either with
     * the RSA- or the RSACRTCiphersetting. it also
     * calculates the padding parameters.
     */
    public final void init(boolean forEncryption, CipherParameters param) {
        // The cast throws ClassCastException for any CipherParameters that is not an RSAKeyParameters.
        key = (RSAKeyParameters) param;
        this.forEncryption = forEncryption;

        int bitlen = key.modulus.bitLength();

        // For example, a 1023-bit modulus fills 128 bytes with one spare top bit, so padBits is 1;
        // a 1024-bit modulus gives 0.
        if ((bitlen % 8) == 0) {
            padBits = 0;
        }
        else {
            padBits = 8 - (bitlen % 8);
        }
    }

    /**
     * return the input block size. the largest block we can process
     * is exactly the size of the padded RSA cipher for decryption,
     * and always 1 byte less for encryption.
     * @return the maximum size of an input block.
     */
    public final int getInputBlockSize() {
        int bitlen = key.modulus.bitLength();

        if (forEncryption) {
            // One byte less than the modulus length, so any input of this size is below the
            // modulus; a 1024-bit modulus gives 127 bytes in and 128 out.
            return (bitlen + 7) / 8 - 1;
        }
        else {
            return (bitlen + 7) / 8;
        }
    }

    /**
     * returns the maximum size for an output block, depending
     * on if we're encrypting or decrypting.
     * @return the maximum size for an output block we can produce.
     */
    public final int getOutputBlockSize() {
        int bitlen = key.modulus.bitLength();

        if (forEncryption) {
            return (bitlen + 7) / 8;
        }
        else {
            return (bitlen + 7) / 8 - 1;
        }
    }

    public final byte[] processBlock(byte[] in, int inOff, int inLen) {
        // Accepts up to one byte more than the input block size, which for encryption is the full
        // modulus length.
        if (inLen > getInputBlockSize() + 1) {
            throw new DataLengthException("input too large for RSA cipher.\n");
        }

        // A block of that extra length is rejected when the bit at the modulus's top position is
        // set; with padBits 1 the mask is 0x40, and with 0 it is 0x80.
        if (inLen == getInputBlockSize() + 1
                && ((in[inOff] & (0x80 >> padBits)) != 0)) {
            throw new DataLengthException("input too large for RSA cipher.\n");
        }

        byte[] block;

        // Copies only when the input is a slice of a larger array; otherwise in is used as is,
        // since it is only read.
        if (inOff != 0 || inLen != in.length) {
            block = new byte[inLen];
            System.arraycopy(in, inOff, block, 0, inLen);
        }
        else {
            block = in;
        }

        byte[] res;

        BigInteger input = new BigInteger(1, block);

        // A CRT key uses two exponentiations, modulo p and modulo q, and recombines them, instead
        // of one exponentiation modulo the full modulus.
        if (key instanceof RSAPrivateCrtKeyParameters) {
            RSAPrivateCrtKeyParameters k = (RSAPrivateCrtKeyParameters) key;
            BigInteger p = k.p;
            BigInteger q = k.q;
            BigInteger dP = k.dP;
            BigInteger dQ = k.dQ;
            BigInteger qInv = k.qInv;
            BigInteger mP, mQ, h, m;

            // mP = ((input rem p)^dP)mod p
            mP = (input.remainder(p)).modPow(dP, p);

            // mQ = ((input rem q)^dQ)mod q
            mQ = (input.remainder(q)).modPow(dQ, q);

            // h = qInv * (mP - mQ) mod p
            h = mP.subtract(mQ);
            h = h.multiply(qInv);
            h = h.mod(p);

            // m = h * q + mQ
            m = h.multiply(q);
            m = m.add(mQ);
            res = m.toByteArray();
        }
        else {
            // Any other key raises the input to its exponent modulo its modulus.
            res = input.modPow(key.exponent, key.modulus).toByteArray();
        }

        if (forEncryption) {
            // Encryption output is fixed at the modulus length. For a 1024-bit modulus, a 129-byte
            // result with a leading zero loses that byte, and a 126-byte result gets two zero
            // bytes in front, so 128 bytes are returned.
            if ((res[0] == 0) && (res.length > getOutputBlockSize())) {
                // this may be due to a leading 0.
                // strip if necessary before adding pad.
                byte[] temp = new byte[res.length - 1];
                System.arraycopy(res, 1, temp, 0, temp.length);
                res = temp;
            }
            else if (res.length < getOutputBlockSize()) {
                // left-pad with zeroes
                byte[] temp = new byte[getOutputBlockSize()];
                System.arraycopy(res, 0,
                        temp, temp.length - res.length, res.length);
                res = temp;
            }

        }
        else {
            // Decryption keeps the result's own length after dropping one leading zero byte, so
            // leading zero bytes of the original block are not restored.
            if (res[0] == 0) {
                byte[] temp = new byte[res.length - 1];
                System.arraycopy(res, 1, temp, 0, temp.length);
                res = temp;
            }
        }

        return res;
    }
}
