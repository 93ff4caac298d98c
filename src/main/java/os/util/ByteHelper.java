package os.util;

public class ByteHelper
{
    /**
     * @return the 8 bytes of value, most significant first
     */
    public static byte[] fromLong(long value)
    {
        byte[] b = new byte[8];
        for (int i = 7; i >= 0; i--) {
            // The cast keeps the low 8 bits, and >>> shifts in zeros even for negative values.
            b[i] = (byte) value;
            value >>>= 8;
        }
        return b;
    }
}
