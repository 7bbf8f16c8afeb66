package unnamed;

public final class BlockPadding {
    public final int pad(byte[] block,
                         int offset) {
        byte code = (byte) (block.length - offset);
        for (int i = offset; i < block.length; i++) block[i] = code;
        return code;
    }

    public final int unpad(byte[] block) throws PaddingException {
        int code = block[block.length - 1] & 0xff;

        if (code > block.length)
            throw new PaddingException("pad block corrupted");
        else
            for (int i = 1; i <= code; i++)
                if (block[block.length - i] != code) throw new PaddingException("pad block corrupted");
        return code;
    }
}
