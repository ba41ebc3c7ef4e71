/**
 * A byte array read with a cursor. Numbers are big-endian; strings are a
 * 2-byte length followed by one byte per char.
 */
public class DataStream {

    private final byte[] data;

    /** Offset of the next byte; callers rewind it by writing it. */
    public int position;

    public DataStream(byte[] data) {
        this.data = data;
    }

    /** Next byte, signed. */
    public byte readByte() {
        return data[position++];
    }

    /** 4 bytes, big-endian, signed. */
    public int readInt() {
        // Each byte is masked to 0..255 before shifting, so a byte such as 0x80 does not
        // sign-extend over the higher bytes.
        int v = (data[position] & 0xff) << 24
                | (data[position + 1] & 0xff) << 16
                | (data[position + 2] & 0xff) << 8
                | (data[position + 3] & 0xff);
        position += 4;
        return v;
    }

    /**
     * 2-byte big-endian length n, then n bytes, each one char (byte & 0xff).
     * An empty string is the literal "": callers compare entries with "" by
     * reference.
     */
    public String readString() {
        // The length is unsigned, 0..65535. Nothing checks it against the end of the data, so a
        // short buffer throws ArrayIndexOutOfBoundsException.
        int n = (data[position] & 0xff) << 8 | (data[position + 1] & 0xff);
        position += 2;
        if (n == 0) {
            return "";
        }
        char[] chars = new char[n];
        for (int i = 0; i < n; i++) {
            chars[i] = (char) (data[position + i] & 0xff);
        }
        position += n;
        return new String(chars);
    }

    public void skip(int n) {
        position += n;
    }
}
