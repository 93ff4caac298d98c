/*
 * Writes one label and two numbers through SimpleXLSOutputStream into a memory buffer and compares
 * the whole output, byte for byte, with a fixed expected sequence. The stream is closed twice to
 * check that the closing record is written only once.
 */
package os.io;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class SimpleXLSOutputStreamTest {

    @Test
    public void sheetWithLabelAndNumbers() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        SimpleXLSOutputStream xls = new SimpleXLSOutputStream(bytes);
        xls.writeLabel(0, 0, "Hi");
        xls.writeNumber(1, 2, 1.5);
        xls.writeNumber(3, 4, 7);
        xls.close();
        xls.close(); // EOF is written only once

        // Kept as ints so that values above 0x7F and the character literals can be written without
        // casts. The loop below narrows each entry to a byte before the comparison.
        int[] expected = {
            0x09, 0x08, 0x08, 0x00, 0x00, 0x00, 0x10, 0x00, 0x00, 0x00, 0x00, 0x00, // BOF
            0x04, 0x02, 0x0A, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x02, 0x00, 'H', 'i',
            0x03, 0x02, 0x0E, 0x00, 0x01, 0x00, 0x02, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0xF8, 0x3F, // 1.5
            0x03, 0x02, 0x0E, 0x00, 0x03, 0x00, 0x04, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x1C, 0x40, // 7.0
            0x0A, 0x00, 0x00, 0x00 // EOF
        };
        byte[] expectedBytes = new byte[expected.length];
        for (int i = 0; i < expected.length; i++) {
            expectedBytes[i] = (byte) expected[i];
        }
        assertArrayEquals(expectedBytes, bytes.toByteArray());
    }

}
