/*
 * Reads a UTF-8 stream through a BufferedReader on an InputFixableStreamReader and checks that a
 * bad byte is replaced with '?' and counted. The count must rise only after the readLine() that
 * returns the line holding it, since each read hands out at most one line.
 */
package any.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class InputFixableStreamReaderTest {

	@Test
	public void countRisesOnTheLineWithTheBadByte() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bytes.write("caf\u00e9\n10 \u20ac\nba".getBytes("UTF-8"));
		// 0xC3 starts a two-byte sequence, but the next byte 'd' is no continuation byte, so one
		// byte is reported malformed and 'd' survives, giving "ba?d".
		bytes.write(0xC3); // a lead byte with no continuation byte
		bytes.write("d\nlast\n".getBytes("UTF-8"));
		InputFixableStreamReader fixable = new InputFixableStreamReader(new ByteArrayInputStream(bytes.toByteArray()), '?');
		BufferedReader in = new BufferedReader(fixable);

		assertEquals("caf\u00e9", in.readLine());
		assertEquals(0, fixable.getNumberOfErrors());
		assertEquals("10 \u20ac", in.readLine());
		assertEquals(0, fixable.getNumberOfErrors());
		assertEquals("ba?d", in.readLine());
		assertEquals(1, fixable.getNumberOfErrors());
		assertEquals("last", in.readLine());
		assertEquals(1, fixable.getNumberOfErrors());
		assertNull(in.readLine());
	}
}
