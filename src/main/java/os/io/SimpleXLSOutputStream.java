/*
 * Writes a spreadsheet as a sequence of binary records. Each record is a 16-bit type followed by a
 * 16-bit length of the data that follows, with every value little-endian. The constructor writes
 * the opening record, the write methods add one cell record per call, and close appends the
 * closing record once.
 */
package os.io;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Implementation of a simple XLS stream-data writer.
 */
public class SimpleXLSOutputStream extends DataOutputStream
{
	private boolean closed = false;
	
	public SimpleXLSOutputStream(OutputStream a_out) throws IOException {
		super(a_out);
		
		//'BOF' record

		this.emit ( 0x0809 ); //start of file
		this.emit ( 0x0008 ); //length of the data to follow
		this.emit ( 0x0000 );
		this.emit ( 0x0010 );
		this.emit ( 0x0000 );
		this.emit ( 0x0000 );
	}
	
	public void writeLabel ( int row, int col, String label )
    throws IOException
    {
		// Encodes with the platform default charset, so the byte count, not the character count,
		// goes into the length fields.
		byte[] bytes = label.getBytes();
		int len = bytes.length;
		this.emit ( 0x0204 );
		// Since + binds tighter than &, this is (8 + len) & 0xffff: 8 bytes for the row, column,
		// zero and length fields, plus the label bytes, so a 300-byte label gives 308.
		this.emit ( 8 + len & 0xffff );
		this.emit ( row & 0xffff );
		this.emit ( col & 0xffff );
		this.emit ( 0x0000 );
		this.emit ( len & 0xffff );
		for ( byte b : bytes ) {
			super.write ( b & 0xff );
		}
    }
	
	public void writeNumber ( int row, int col, double value )
    throws IOException
    {
		this.emitNumberHeader ( row, col );
		this.emit ( value );
    }

	public void writeNumber ( int row, int col, long value )
    throws IOException
    {
		this.writeNumber ( row, col, (double)value );
    }

	public void writeNumber ( int row, int col, int value )
    throws IOException
    {
		this.writeNumber ( row, col, (double)value );
    }

	public void close ()
	throws IOException
    {
		if ( this.closed == false ) {
			try {
				//'EOF' record
				this.emit ( 0x000A );
				this.emit ( 0x0000 );	
			} finally {
				// Set in finally, so even if writing the closing record fails, later close calls
				// do not try to write it again; super.close still runs on every call.
				this.closed = true;
			}
		}
		super.close();
    }
	
	private void emitNumberHeader ( int row, int col )
    throws IOException
    {
		this.emit ( 0x0203 );
		// 14 bytes follow: row, column and the zero field take 6, and the double written
		// afterwards takes 8.
		this.emit ( 0x000E );
		// Only the low 16 bits are kept, so row 65536 is written as 0.
		this.emit ( row & 0xffff );
		this.emit ( col & 0xffff );
		this.emit ( 0x0000 );
    }
	
	/**
	 * Writes the low 16 bits low byte first: 0x0809 becomes 0x09 then 0x08.
	 */
	private void emit ( int a_number )
    throws IOException
    {
		super.write ( a_number & 0xff );
		super.write ( a_number >> 8 & 0xff );
    }
	
	private void emit ( double a_data )
    throws IOException
    {
		// The IEEE 754 bit pattern is written least significant byte first, the same order as
		// emit(int).
		long number = Double.doubleToLongBits ( a_data );    	
    	super.write ( (int)( number & 0xff ) );
    	super.write ( (int)( number >> 8 & 0xff ) );
    	super.write ( (int)( number >> 16 & 0xff ) );
    	super.write ( (int)( number >> 24 & 0xff ) );
    	super.write ( (int)( number >> 32 & 0xff ) );
    	super.write ( (int)( number >> 40 & 0xff ) );
    	super.write ( (int)( number >> 48 & 0xff ) );
    	super.write ( (int)( number >> 56 & 0xff ) );
    }
}
