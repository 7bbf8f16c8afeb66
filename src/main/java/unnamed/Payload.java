package unnamed;

public interface Payload {
    // marker interface for payload types
}
