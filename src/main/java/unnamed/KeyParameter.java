/*
 * The constructor copies the key bytes, so later changes to the caller's array do not reach key.
 */
package unnamed;

public final class KeyParameter implements CipherParameters {
    public byte[] key;

    public KeyParameter(byte[] key) {
        this(key, 0, key.length);
    }

    private KeyParameter(byte[] key, int offset, int len) {
        this.key = new byte[len];
        System.arraycopy(key, offset, this.key, 0, len);
    }
}
