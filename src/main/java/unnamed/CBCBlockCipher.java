/*
 * Adds cipher-block chaining on top of another BlockCipher. Before encryption, each plaintext
 * block is XORed with the previous ciphertext block, or with the IV for the first block; after
 * decryption, each output block is XORed with the previous ciphertext. init takes the IV from a
 * ParametersWithIV and passes its parameters on to the underlying cipher, and reset returns the
 * chain to the IV. cbcV holds the value the next block is chained with, and cbcNext is scratch space
 * swapped with it during decryption.
 */
package unnamed;

/**
 * implements Cipher-Block-Chaining (CBC) mode on top of a simple cipher.
 */
public final class CBCBlockCipher implements BlockCipher {
	/**
	 * @field iv the initialisation vector.
	 */
	private byte[] iv;

	/**
	 * @field cbcV the current chaining value
	 * @field cbcNext buffer for the next chaining value
	 */
	private byte[] cbcV;
	private byte[] cbcNext;

	/**
	 * @field blockSize actual size of the blocks in bytes
	 */
	private int blockSize;

	/**
	 * @field cipher the underlying cipher
	 */
	private BlockCipher cipher = null;

	/**
	 * @field encrypting true when encrypting, false when decrypting
	 */
	private boolean encrypting;

	/**
	 * basic constructor
	 * @param cipher the blockcipher to be used as the basis for chaining.
	 */
	public CBCBlockCipher(BlockCipher cipher) {
		this.cipher = cipher;

		// The buffers are sized once from the underlying cipher, and init refuses an IV of any
		// other length.
		this.blockSize = cipher.getBlockSize();

		this.iv = new byte[blockSize];
		this.cbcV = new byte[blockSize];
		this.cbcNext = new byte[blockSize];
	}

	/**
	 * initialise the CBC-cipher either with a ParametersWithIV, in which case an IV
	 * must be provided, or without in which case the CBC-mode will only be
	 * reset.
	 *
	 * @param forEncryption true for encryption, false for decryption
	 * @param params the key and initial vector to be used as parameters,
	 *  or simply a resetting of the CBC-mode.
	 *
	 * @exception IllegalArgumentException wrong IV length
	 */
	public final void init(boolean forEncryption, CipherParameters params)
			throws IllegalArgumentException {

		this.encrypting = forEncryption;

		// Parameters that are not a ParametersWithIV only re-initialise the underlying cipher and
		// restart the chain from the previously stored IV.
		if (params instanceof ParametersWithIV) {
			ParametersWithIV ivParam = (ParametersWithIV) params;

			byte[] iv = ivParam.iv;
			if (iv.length != blockSize) {
				throw new IllegalArgumentException(
						"initialisation vector must be the same length as block size");
			}

			// copy the current iv to protect it from modification.
			System.arraycopy(iv, 0, this.iv, 0, iv.length);

			// Must come after the IV is copied in, because reset loads cbcV from this.iv.
			reset();

			// initialise the underlying cipher.
			cipher.init(forEncryption, ivParam.parameters);
		}
		else {
			reset();

			cipher.init(forEncryption, params);
		}
	}

	/**
	 * @return the blocksize for this cipher, in bytes.
	 */
	public final int getBlockSize() {
		return cipher.getBlockSize();
	}

	/**
	 * this is the core algorithm of this cipher -
	 * it encrypts or decrypts according to use.
	 *
	 * @param in the block of ciphertext or plaintext to be processed.
	 * @param inOff offset in <code>in</code>'s byte array,
	 *  in which to start processing.
	 * @param out the buffer to store the processed block in.
	 * @param outOff offset, where in <code>out</code> to start filling.
	 * @return the number of processed bytes.
	 * @exception DataLengthException if the input buffer is too short
	 * @exception IllegalStateException if invoked before initialisation of
	 *  cipher.
	 */
	public final int processBlock(byte[] in, int inOff, byte[] out, int outOff)
			throws DataLengthException, IllegalStateException {
		// The direction is the one given to the most recent init.
		return (encrypting)
				? encryptBlock(in, inOff, out, outOff)
				: decryptBlock(in, inOff, out, outOff);
	}

	/**
	 * reset the CBC-chaining. causes it to revert to IV, if generated
	 * before.
	 */
	public final void reset() {
		// Copies rather than shares the array, so chaining, which overwrites cbcV, never alters
		// the stored IV.
		System.arraycopy(iv, 0, cbcV, 0, iv.length);

		cipher.reset();
	}

	/**
	 * encrypts one block of data, according to a former set IV.
	 *
	 * @param in the block of plaintext to be encrypted.
	 * @param inOff offset in <code>in</code>'s byte array,
	 *  in which to start processing.
	 * @param out the buffer to store the processed block in.
	 * @param outOff offset, where in <code>out</code> to start filling.
	 * @return the number of bytes processed and stored in <code>out</code>.
	 * @exception DataLengthException if the input buffer is too short
	 * @exception IllegalStateException if invoked before initialisation of
	 *  cipher.
	 */
	private int encryptBlock(byte[] in, int inOff, byte[] out, int outOff)

			throws DataLengthException, IllegalStateException {

		// Only the input length is checked; out must also hold blockSize bytes from outOff.
		if (inOff + blockSize > in.length)
			throw new DataLengthException("input buffer too short");

		// XORs into cbcV in place, so cbcV becomes plaintext XOR previous ciphertext, which is the
		// value encrypted.
		for (int i = 0; i < blockSize; i++) {
			cbcV[i] ^= in[inOff + i];
		}

		// Encrypting from cbcV rather than from in leaves the caller's input untouched.
		int length = cipher.processBlock(cbcV, 0, out, outOff);

		// copy ciphertext to cbcV.
		System.arraycopy(out, outOff, cbcV, 0, cbcV.length);

		return length;
	}

	/**
	 * does the exact reverse of encryptBlock.
	 */
	private int decryptBlock(byte[] in, int inOff, byte[] out, int outOff)
			throws DataLengthException, IllegalStateException {

		if (inOff + blockSize > in.length)
			throw new DataLengthException("input buffer too short");

		// The ciphertext block is saved first because in and out may be the same array, and
		// decrypting in place would overwrite the value needed to chain the next block.
		System.arraycopy(in, inOff, cbcNext, 0, blockSize);

		int length = cipher.processBlock(in, inOff, out, outOff);

		// XOR with the previous ciphertext, or with the IV for the first block, turns the raw
		// decryption into the plaintext.
		for (int i = 0; i < blockSize; i++) {
			out[outOff + i] ^= cbcV[i];
		}

		// swap current cbcV with next.
		byte[] tmp = cbcV;

		// After the swap cbcV holds this block's ciphertext; swapping the two arrays avoids a copy
		// and an allocation per block.
		cbcV = cbcNext;
		cbcNext = tmp;

		return length;
	}
}
