package unnamed;

public final class ByteSlice implements Payload {
    public byte[] data;
    public Payload source;

    public ByteSlice(Payload source, byte[] data) {
        this(source, data, 0, data.length);
    }

    private ByteSlice(Payload source, byte[] data, int offset, int len) {
        this.data = new byte[len];
        this.source = source;
        System.arraycopy(data, offset, this.data, 0, len);
    }
}
