/*
 * Pairs cipher parameters, such as a KeyParameter, with an IV for CBCBlockCipher's init.
 */
package unnamed;

public final class ParametersWithIV implements CipherParameters {
    public byte[] iv;
    public CipherParameters parameters;

    public ParametersWithIV(CipherParameters parameters, byte[] iv) {
        this(parameters, iv, 0, iv.length);
    }

    /**
     * The IV bytes are copied, while the wrapped parameters are kept by reference.
     */
    private ParametersWithIV(CipherParameters parameters, byte[] iv, int offset, int len) {
        this.iv = new byte[len];
        this.parameters = parameters;
        System.arraycopy(iv, offset, this.iv, 0, len);
    }
}
