/*
 * Adapts Bouncy Castle's AES engine to this package's BlockCipher, so CBCBlockCipher can chain it.
 * The key comes as a KeyParameter of 16, 24 or 32 bytes; every other call is passed straight on.
 */
package unnamed;

import org.bouncycastle.crypto.engines.AESEngine;

/**
 * AES on single 16-byte blocks.
 */
public final class AESBlockCipher implements BlockCipher {
	/**
	 * @field engine the Bouncy Castle cipher doing the work
	 */
	private org.bouncycastle.crypto.BlockCipher engine = AESEngine.newInstance();

	/**
	 * initialise the cipher with the key held in a KeyParameter.
	 *
	 * @exception ClassCastException if params is not a KeyParameter
	 * @exception IllegalArgumentException if the key length is not 16, 24 or 32
	 */
	public final void init(boolean forEncryption, CipherParameters params)
			throws IllegalArgumentException {
		engine.init(forEncryption, new org.bouncycastle.crypto.params.KeyParameter(((KeyParameter) params).key));
	}

	/**
	 * @return 16, the AES block size in bytes.
	 */
	public final int getBlockSize() {
		return engine.getBlockSize();
	}

	public final int processBlock(byte[] in, int inOff, byte[] out, int outOff)
			throws DataLengthException, IllegalStateException {
		return engine.processBlock(in, inOff, out, outOff);
	}

	public final void reset() {
		engine.reset();
	}
}
