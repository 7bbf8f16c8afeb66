/*
 * Adapts Bouncy Castle's AES engine to this package's BlockCipher, so CBCBlockCipher can chain it.
 * The key comes as a BytesValue of 16, 24 or 32 bytes; every other call is passed straight on.
 */
package unnamed;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * AES on single 16-byte blocks.
 */
public final class AESBlockCipher implements BlockCipher {
	/**
	 * @field engine the Bouncy Castle cipher doing the work
	 */
	private org.bouncycastle.crypto.BlockCipher engine = AESEngine.newInstance();

	/**
	 * initialise the cipher with the key held in a BytesValue.
	 *
	 * @exception ClassCastException if params is not a BytesValue
	 * @exception IllegalArgumentException if the key length is not 16, 24 or 32
	 */
	public final void init(boolean forEncryption, Payload params)
			throws IllegalArgumentException {
		engine.init(forEncryption, new KeyParameter(((BytesValue) params).bytes));
	}

	/**
	 * @return 16, the AES block size in bytes.
	 */
	public final int getBlockSize() {
		return engine.getBlockSize();
	}

	public final int processBlock(byte[] in, int inOff, byte[] out, int outOff)
			throws InvalidDataException, IllegalStateException {
		return engine.processBlock(in, inOff, out, outOff);
	}

	public final void reset() {
		engine.reset();
	}
}
