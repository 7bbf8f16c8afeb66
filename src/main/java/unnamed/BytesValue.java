package unnamed;

public final class BytesValue implements Payload {
    public byte[] bytes;

    public BytesValue(byte[] bytes) {
        this(bytes, 0, bytes.length);
    }

    private BytesValue(byte[] bytes, int offset, int len) {
        this.bytes = new byte[len];
        System.arraycopy(bytes, offset, this.bytes, 0, len);
    }
}
