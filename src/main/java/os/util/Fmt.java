package os.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class Fmt
{
    /** Pads with zeros instead of spaces. */
    public static final int ZERO_PAD = 1;

    /**
     * @param value the number to print
     * @param minWidth the least number of characters; shorter results are padded on the left
     * @param flags ZERO_PAD pads with zeros, otherwise with spaces
     */
    public static String fmt(long value, int minWidth, int flags)
    {
        String s = Long.toString(Math.abs(value));
        String sign = (value < 0) ? "-" : "";
        char pad = ((flags & ZERO_PAD) != 0) ? '0' : ' ';
        StringBuilder sb = new StringBuilder();
        // The width counts the sign. For example, fmt(-42, 5, ZERO_PAD) gives "-0042".
        for (int i = sign.length() + s.length(); i < minWidth; i++) {
            sb.append(pad);
        }
        // Zeros go after the sign and spaces before it, so spaces give "  -42".
        return (pad == '0') ? sign + sb + s : sb + sign + s;
    }

    /**
     * @return value with exactly fractionDigits digits after the decimal point
     */
    public static String doubleToString(double value, int fractionDigits)
    {
        // BigDecimal holds the exact binary value, so 2.675 with 2 digits gives "2.67". NaN and
        // infinities throw NumberFormatException.
        return new BigDecimal(value).setScale(fractionDigits, RoundingMode.HALF_UP).toPlainString();
    }
}
