package any.common;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

/**
 * Reader that decodes UTF-8 and fixes malformed input: each malformed byte sequence becomes the
 * replacement character and adds one to getNumberOfErrors(), a running count.
 * A read hands out at most one line, up to and including its '\n'. So a BufferedReader on top
 * never reads past the line it returns, and a rise of the count after readLine() belongs to that
 * line.
 */
public class InputFixableStreamReader extends Reader {
	private InputStream in;
	private char replacement;
	private CharsetDecoder decoder =
		Charset.forName("UTF-8").newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(
			CodingErrorAction.REPORT);
	// decoded characters of the current line not handed out yet
	private CharBuffer line = CharBuffer.allocate(0);
	private int numberOfErrors = 0;

	public InputFixableStreamReader(InputStream in, char replacement) {
		this.in = new BufferedInputStream(in);
		this.replacement = replacement;
	}

	public int getNumberOfErrors() {
		return numberOfErrors;
	}

	public int read(char[] cbuf, int off, int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		if (!line.hasRemaining() && !decodeNextLine()) {
			return -1;
		}
		int n = Math.min(len, line.remaining());
		line.get(cbuf, off, n);
		return n;
	}

	/**
	 * reads the bytes of the next line and decodes them into 'line'
	 * @return false at the end of the stream
	 */
	private boolean decodeNextLine() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int b;

		// '\n' is never part of a multi-byte UTF-8 sequence, so lines can be cut on the bytes
		while ((b = in.read()) != -1) {
			bytes.write(b);
			if (b == '\n') {
				break;
			}
		}
		if (bytes.size() == 0) {
			return false;
		}

		ByteBuffer source = ByteBuffer.wrap(bytes.toByteArray());
		// one byte never gives more than one character, nor does a malformed sequence
		line = CharBuffer.allocate(bytes.size());
		decoder.reset();

		CoderResult result;
		while ((result = decoder.decode(source, line, true)).isError()) {
			// skip the malformed sequence and put the replacement in its place
			source.position(source.position() + result.length());
			line.put(replacement);
			numberOfErrors++;
		}
		decoder.flush(line);
		line.flip();
		return true;
	}

	public void close() throws IOException {
		in.close();
	}
}
