/*
 * Base class of MD5Digest. It takes message bytes through update(in, inOff, len), packs them
 * four at a time into a word buffer and passes every full word to the subclass's two-argument
 * processWord, counting the bytes as it goes. finish applies the MD5 padding: a 0x80 byte, zero
 * bytes until the message is 8 bytes short of a 64-byte block, then the bit length through
 * processLength and a last processBlock.
 */
package unnamed;

/**
 * base implementation of an MD4-family digest that works on 32-bit words.
 */
public abstract class GeneralDigest {
	/**
	 * The bytes of a word not yet complete; only the first wordOff entries are valid.
	 */
	private byte[] wordBuffer = new byte[4];
	private int wordOff;

	/**
	 * Number of bytes fed in since the last reset, including the padding bytes finish adds.
	 */
	private long byteCount;

	/**
	 * feed len bytes of in, starting at inOff, into the digest.
	 */
	public void update(byte[] in, int inOff, int len) {
		for (int i = 0; i < len; i++) {
			update(in[inOff + i]);
		}
	}

	/**
	 * Adds one byte to the word buffer and hands the word on once it holds four bytes.
	 */
	private void update(byte in) {
		wordBuffer[wordOff++] = in;

		if (wordOff == wordBuffer.length) {
			processWord(wordBuffer, 0);
			wordOff = 0;
		}

		byteCount++;
	}

	/**
	 * pad the message and process the final block.
	 */
	protected void finish() {
		// Taken before padding, which also goes through update and so raises byteCount.
		long bitLength = byteCount << 3;

		update((byte) 0x80);

		// Stops with 56 bytes, 14 words, in the block, leaving words 14 and 15 for the length.
		while ((byteCount & 63) != 56) {
			update((byte) 0);
		}

		processLength(bitLength);
		processBlock();
	}

	/**
	 * clear the byte count and any partial word.
	 */
	public void reset() {
		byteCount = 0;
		wordOff = 0;

		for (int i = 0; i < wordBuffer.length; i++) {
			wordBuffer[i] = 0;
		}
	}

	protected abstract void processWord(byte[] in, int inOff);

	protected abstract void processLength(long bitLength);

	protected abstract void processBlock();
}
