package unnamed;

/**
 * thrown when a decrypted block does not end in valid padding.
 */
public final class PaddingException extends Exception {
    public PaddingException(String message) {
        super(message);
    }
}
