/*
 * Unchecked exception for crypto failures, with an optional message.
 */
package unnamed;

public class RuntimeCryptoException extends RuntimeException {
    public RuntimeCryptoException() {
        super();
    }

    public RuntimeCryptoException(String message) {
        super(message);
    }
}
