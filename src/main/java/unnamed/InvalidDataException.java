package unnamed;

public final class InvalidDataException extends DataException {
    public InvalidDataException() {
        super();
    }

    public InvalidDataException(String message) {
        super(message);
    }
}
