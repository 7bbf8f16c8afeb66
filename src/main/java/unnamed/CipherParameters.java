package unnamed;

public interface CipherParameters {
    // marker interface for cipher parameters
}
