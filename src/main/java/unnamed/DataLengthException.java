/*
 * The error RSAEngine.processBlock throws when an input block is too large for the modulus.
 */
package unnamed;

public final class DataLengthException extends RuntimeCryptoException {
    public DataLengthException() {
        super();
    }

    public DataLengthException(String message) {
        super(message);
    }
}
