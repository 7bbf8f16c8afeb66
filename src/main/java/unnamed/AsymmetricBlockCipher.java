/*
 * Defines a block cipher that is keyed with CipherParameters and a direction, then turns one input
 * block into a newly returned array. In RSAEngine the input and output sizes depend on the key and
 * direction given to init, so init must come before the size queries and processBlock.
 */
package unnamed;

import org.bouncycastle.crypto.InvalidCipherTextException;

public interface AsymmetricBlockCipher {
  /**
   * initialise the cipher.
   *
   * @param forEncryption if true the cipher is initialised for
   *  encryption
   * @param param the key parameters of the cipher.
   */
  public void init(boolean forEncryption, CipherParameters param);

  /**
   * returns the largest size an input block can be.
   * @return maximum size for an input block.
   */
  public int getInputBlockSize();

  /**
   * returns the maximum size of the block produced by this cipher.
   * @return maximum size of the output block produced by the cipher.
   */
  public int getOutputBlockSize();

  /**
   * process the block of len bytes stored in in from offset inOff.
   * @return the resulting byte array of the encryption/decryption
   * process.
   * @exception InvalidCipherTextException if the block cannot be processed
   */
  public byte[] processBlock(byte[] in, int inOff, int inLen)
      throws InvalidCipherTextException;
}
