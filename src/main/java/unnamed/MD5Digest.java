/*
 * Computes an MD5 digest over words supplied through processWord. Each four bytes are packed
 * little-endian into a 16-word block, and processBlock runs a full block through four rounds of 16
 * steps, adding the result into the chaining values h0 to h3. processLength puts the 64-bit
 * message bit length into the last two words of the final block. doFinal calls the inherited
 * finish, writes the chaining values out little-endian as 16 bytes, and resets. Because the
 * constructor and doFinal both call reset, which restores the initial values and clears the block,
 * an instance can be reused for the next message.
 */
package unnamed;

/**
 * implementation of the MD5 digest.
 */
public final class MD5Digest extends GeneralDigest {
	/**
	 * Chaining values carried from block to block; they hold the running hash state and become the
	 * digest in doFinal.
	 */
	private int h0;
	private int h1;
	private int h2;
	private int h3;
	/**
	 * The current 512-bit block as 16 little-endian words; words not yet written stay zero because
	 * processBlock and reset clear the whole array.
	 */
	private int[] xBuffer = new int[16];
	/**
	 * Index of the next word to fill, from 0 to 15; reaching 16 triggers processBlock, which sets
	 * it back to 0.
	 */
	private int xBufOff;


	/**
	 * Standard constructor
	 */
	public MD5Digest() {
		// Loads the initial chaining values and empties the block before any input arrives.
		reset();
	}

	public static int getDigestSize() {
		return 16;
	}

	/**
	 * The byte at the lowest address becomes the least significant, so bytes 0x01 0x02 0x03 0x04
	 * become the word 0x04030201; in must hold at least inOff + 4 bytes.
	 */
	public final void processWord(byte[] in, int inOff) {
		xBuffer[xBufOff++] = (in[inOff] & 0xff) | ((in[inOff + 1] & 0xff) << 8)
				| ((in[inOff + 2] & 0xff) << 16) | ((in[inOff + 3] & 0xff) << 24);

		// A block is processed as soon as its sixteenth word is stored, so xBufOff is never left
		// at 16 between calls.
		if (xBufOff == 16) {
			processBlock();
		}
	}

	public final void processLength(long bitLength) {
		// With 15 words already filled, word 14 is taken, so that block is processed first and the
		// length goes into a fresh, cleared block.
		if (xBufOff > 14) {
			processBlock();
		}

		// The low 32 bits go in word 14 and the high 32 bits in word 15; a 1000-byte message gives
		// bitLength 8000, so word 14 is 8000 and word 15 is 0.
		xBuffer[14] = (int) (bitLength & 0xffffffff);
		xBuffer[15] = (int) (bitLength >>> 32);
	}

	/**
	 * Writes the least significant byte first, the reverse of the packing in processWord.
	 */
	private static void unpackWord(int word, byte[] out, int outOff) {
		out[outOff] = (byte) word;
		out[outOff + 1] = (byte) (word >>> 8);
		out[outOff + 2] = (byte) (word >>> 16);
		out[outOff + 3] = (byte) (word >>> 24);
	}

	/**
	 * out needs 16 bytes from outOff; the return value is that byte count.
	 */
	public final int doFinal(byte[] out, int outOff) {
		// Runs before the chaining values are read, because they change only when processBlock
		// runs.
		finish();

		unpackWord(h0, out, outOff);
		unpackWord(h1, out, outOff + 4);
		unpackWord(h2, out, outOff + 8);
		unpackWord(h3, out, outOff + 12);

		// Resets after writing, so the next message starts from the initial values instead of
		// continuing this one.
		reset();

		return getDigestSize();
	}

	/**
	 * reset the chaining variables to the IV values.
	 */
	public final void reset() {
		super.reset();

		// The four standard MD5 initial chaining values.
		h0 = 0x67452301;
		h1 = 0xefcdab89;
		h2 = 0x98badcfe;
		h3 = 0x10325476;

		xBufOff = 0;

		// Clears leftover words so a partly filled block from an earlier message cannot carry into
		// the next one.
		for (int i = 0; i != xBuffer.length; i++) {
			xBuffer[i] = 0;
		}
	}

	/**
	 * rotate int x left n bits.
	 */
	private static int rotateLeft(int x, int n) {
		// Here n is always between 4 and 23, so neither shift reaches 32; the unsigned shift keeps
		// sign bits out of the bits rotated in.
		return (x << n) | (x >>> (32 - n));
	}

	/*
	 * F, G, H and I are the basic MD5 functions.
	 */
	private static int funcF(int u, int v, int w) {
		// Takes v's bits where u is 1 and w's bits where u is 0; for example, u=0xF0, v=0xAA and
		// w=0x55 give 0xA5.
		return (u & v) | (~u & w);
	}

	private static int funcG(int u, int v, int w) {
		// Here w is the selector: u's bits where w is 1 and v's bits where w is 0.
		return (u & w) | (v & ~w);
	}

	private static int funcH(int u, int v, int w) {
		return u ^ v ^ w;
	}

	private static int funcI(int u, int v, int w) {
		return v ^ (u | ~w);
	}

	public final void processBlock() {
		// Works on the copies a to d, so h0 to h3 change only once, at the end.
		int a = h0;
		int b = h1;
		int c = h2;
		int d = h3;

		// Round one uses funcF and reads the words in order 0 to 15. Each step rotates the sum of
		// one working value, the round function, a message word and a constant, then adds the
		// neighbouring value. Java int overflow makes every addition wrap modulo 2^32, as the
		// algorithm requires.
		a = rotateLeft(a + funcF(b, c, d) + xBuffer[0] + 0xd76aa478, 7) + b;
		d = rotateLeft(d + funcF(a, b, c) + xBuffer[1] + 0xe8c7b756, 12) + a;
		c = rotateLeft(c + funcF(d, a, b) + xBuffer[2] + 0x242070db, 17) + d;
		b = rotateLeft(b + funcF(c, d, a) + xBuffer[3] + 0xc1bdceee, 22) + c;
		a = rotateLeft(a + funcF(b, c, d) + xBuffer[4] + 0xf57c0faf, 7) + b;
		d = rotateLeft(d + funcF(a, b, c) + xBuffer[5] + 0x4787c62a, 12) + a;
		c = rotateLeft(c + funcF(d, a, b) + xBuffer[6] + 0xa8304613, 17) + d;
		b = rotateLeft(b + funcF(c, d, a) + xBuffer[7] + 0xfd469501, 22) + c;
		a = rotateLeft(a + funcF(b, c, d) + xBuffer[8] + 0x698098d8, 7) + b;
		d = rotateLeft(d + funcF(a, b, c) + xBuffer[9] + 0x8b44f7af, 12) + a;
		c = rotateLeft(c + funcF(d, a, b) + xBuffer[10] + 0xffff5bb1, 17) + d;
		b = rotateLeft(b + funcF(c, d, a) + xBuffer[11] + 0x895cd7be, 22) + c;
		a = rotateLeft(a + funcF(b, c, d) + xBuffer[12] + 0x6b901122, 7) + b;
		d = rotateLeft(d + funcF(a, b, c) + xBuffer[13] + 0xfd987193, 12) + a;
		c = rotateLeft(c + funcF(d, a, b) + xBuffer[14] + 0xa679438e, 17) + d;
		b = rotateLeft(b + funcF(c, d, a) + xBuffer[15] + 0x49b40821, 22) + c;

		// Round two uses funcG and reads the words starting at 1, stepping by 5 modulo 16: 1, 6,
		// 11, 0, and so on.
		a = rotateLeft(a + funcG(b, c, d) + xBuffer[1] + 0xf61e2562, 5) + b;
		d = rotateLeft(d + funcG(a, b, c) + xBuffer[6] + 0xc040b340, 9) + a;
		c = rotateLeft(c + funcG(d, a, b) + xBuffer[11] + 0x265e5a51, 14) + d;
		b = rotateLeft(b + funcG(c, d, a) + xBuffer[0] + 0xe9b6c7aa, 20) + c;
		a = rotateLeft(a + funcG(b, c, d) + xBuffer[5] + 0xd62f105d, 5) + b;
		d = rotateLeft(d + funcG(a, b, c) + xBuffer[10] + 0x02441453, 9) + a;
		c = rotateLeft(c + funcG(d, a, b) + xBuffer[15] + 0xd8a1e681, 14) + d;
		b = rotateLeft(b + funcG(c, d, a) + xBuffer[4] + 0xe7d3fbc8, 20) + c;
		a = rotateLeft(a + funcG(b, c, d) + xBuffer[9] + 0x21e1cde6, 5) + b;
		d = rotateLeft(d + funcG(a, b, c) + xBuffer[14] + 0xc33707d6, 9) + a;
		c = rotateLeft(c + funcG(d, a, b) + xBuffer[3] + 0xf4d50d87, 14) + d;
		b = rotateLeft(b + funcG(c, d, a) + xBuffer[8] + 0x455a14ed, 20) + c;
		a = rotateLeft(a + funcG(b, c, d) + xBuffer[13] + 0xa9e3e905, 5) + b;
		d = rotateLeft(d + funcG(a, b, c) + xBuffer[2] + 0xfcefa3f8, 9) + a;
		c = rotateLeft(c + funcG(d, a, b) + xBuffer[7] + 0x676f02d9, 14) + d;
		b = rotateLeft(b + funcG(c, d, a) + xBuffer[12] + 0x8d2a4c8a, 20) + c;

		// Round three uses funcH and reads the words starting at 5, stepping by 3 modulo 16: 5, 8,
		// 11, 14, 1, and so on.
		a = rotateLeft(a + funcH(b, c, d) + xBuffer[5] + 0xfffa3942, 4) + b;
		d = rotateLeft(d + funcH(a, b, c) + xBuffer[8] + 0x8771f681, 11) + a;
		c = rotateLeft(c + funcH(d, a, b) + xBuffer[11] + 0x6d9d6122, 16) + d;
		b = rotateLeft(b + funcH(c, d, a) + xBuffer[14] + 0xfde5380c, 23) + c;
		a = rotateLeft(a + funcH(b, c, d) + xBuffer[1] + 0xa4beea44, 4) + b;
		d = rotateLeft(d + funcH(a, b, c) + xBuffer[4] + 0x4bdecfa9, 11) + a;
		c = rotateLeft(c + funcH(d, a, b) + xBuffer[7] + 0xf6bb4b60, 16) + d;
		b = rotateLeft(b + funcH(c, d, a) + xBuffer[10] + 0xbebfbc70, 23) + c;
		a = rotateLeft(a + funcH(b, c, d) + xBuffer[13] + 0x289b7ec6, 4) + b;
		d = rotateLeft(d + funcH(a, b, c) + xBuffer[0] + 0xeaa127fa, 11) + a;
		c = rotateLeft(c + funcH(d, a, b) + xBuffer[3] + 0xd4ef3085, 16) + d;
		b = rotateLeft(b + funcH(c, d, a) + xBuffer[6] + 0x04881d05, 23) + c;
		a = rotateLeft(a + funcH(b, c, d) + xBuffer[9] + 0xd9d4d039, 4) + b;
		d = rotateLeft(d + funcH(a, b, c) + xBuffer[12] + 0xe6db99e5, 11) + a;
		c = rotateLeft(c + funcH(d, a, b) + xBuffer[15] + 0x1fa27cf8, 16) + d;
		b = rotateLeft(b + funcH(c, d, a) + xBuffer[2] + 0xc4ac5665, 23) + c;

		// Round four uses funcI and reads the words starting at 0, stepping by 7 modulo 16: 0, 7,
		// 14, 5, and so on.
		a = rotateLeft(a + funcI(b, c, d) + xBuffer[0] + 0xf4292244, 6) + b;
		d = rotateLeft(d + funcI(a, b, c) + xBuffer[7] + 0x432aff97, 10) + a;
		c = rotateLeft(c + funcI(d, a, b) + xBuffer[14] + 0xab9423a7, 15) + d;
		b = rotateLeft(b + funcI(c, d, a) + xBuffer[5] + 0xfc93a039, 21) + c;
		a = rotateLeft(a + funcI(b, c, d) + xBuffer[12] + 0x655b59c3, 6) + b;
		d = rotateLeft(d + funcI(a, b, c) + xBuffer[3] + 0x8f0ccc92, 10) + a;
		c = rotateLeft(c + funcI(d, a, b) + xBuffer[10] + 0xffeff47d, 15) + d;
		b = rotateLeft(b + funcI(c, d, a) + xBuffer[1] + 0x85845dd1, 21) + c;
		a = rotateLeft(a + funcI(b, c, d) + xBuffer[8] + 0x6fa87e4f, 6) + b;
		d = rotateLeft(d + funcI(a, b, c) + xBuffer[15] + 0xfe2ce6e0, 10) + a;
		c = rotateLeft(c + funcI(d, a, b) + xBuffer[6] + 0xa3014314, 15) + d;
		b = rotateLeft(b + funcI(c, d, a) + xBuffer[13] + 0x4e0811a1, 21) + c;
		a = rotateLeft(a + funcI(b, c, d) + xBuffer[4] + 0xf7537e82, 6) + b;
		d = rotateLeft(d + funcI(a, b, c) + xBuffer[11] + 0xbd3af235, 10) + a;
		c = rotateLeft(c + funcI(d, a, b) + xBuffer[2] + 0x2ad7d2bb, 15) + d;
		b = rotateLeft(b + funcI(c, d, a) + xBuffer[9] + 0xeb86d391, 21) + c;

		// Adding rather than replacing chains this block onto all earlier ones; the sums wrap
		// modulo 2^32.
		h0 += a;
		h1 += b;
		h2 += c;
		h3 += d;

		// Empties the block, so a later partly filled block has zero words after the last one
		// written.
		xBufOff = 0;

		for (int i = 0; i != xBuffer.length; i++) {
			xBuffer[i] = 0;
		}
	}
}
