/*
 * Defines a keyed cipher that transforms fixed-size blocks between arrays the caller supplies. A
 * caller calls init with a direction and CipherParameters, then calls processBlock once for each
 * block of getBlockSize bytes, with output written into outBuf at outOff. reset returns to the state after
 * the last init without a new key. CBCBlockCipher both implements this interface and wraps another
 * implementation, passing init, processBlock and reset through to it.
 */
package unnamed;

public interface BlockCipher {

    /**
     * initialise the cipher.
     * @param forEncryption if true the cipher is initialised for
     *  encryption, if false for decryption.
     * @param params the key and other data required by the cipher.
     * @exception IllegalArgumentException if the params
     * <code>forEncryption</code> parameter is inappropriate
     */
    public void init(boolean forEncryption, CipherParameters params)
            throws IllegalArgumentException;

    /**
     * return the blocksize for this cipher, in bytes.
     * @return the blocksize for this cipher, in bytes.
     */
    public int getBlockSize();

    /**
     * process a single block using the basic cipher.
     *
     * @param inBuf the input array.
     * @param inOff the offset into the in array the data starts at.
     * @param outBuf the output array.
     * @param outOff the offset into the out array the output will start at.
     * @exception DataLengthException if the input is invalid
     * @exception IllegalStateException if the cipher isn't initialised.
     * @return the number of bytes processed and produced.
     */
    public int processBlock(byte[] inBuf, int inOff, byte[] outBuf,
            int outOff) throws DataLengthException,
            IllegalStateException;

    /**
     * reset the cipher. after resetting the cipher is in the same state
     * as it was after the last init (if there was one).
     */
    public void reset();
}
