/*
 * Runs PamV1 end to end through executeV2() on PAM service files written to a TemporaryFolder.
 * execute builds the parameter table the same way CollectorHost does, and rows turns each
 * message's data rows into strings, so each test compares whole rows as text. The tests check the
 * entries message, the skipped lines message, a warning captured from standard error, and the
 * single ERROR message.
 */
package unix.any;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.jac.CollectorHost;
import com.ibm.jac.Message;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the collector through executeV2() on PAM files written to a temporary folder (Linux layout).
 */
public class PamV1Test {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** runs a new collector with NAME=VALUE parameters as the host hands them */
	static Message[] execute(String[] parameters) {
		// Parameters must be set before executeV2() runs, as the host does.
		PamV1 collector = new PamV1();
		collector.setParameterValues(CollectorHost.parseArguments(parameters));
		return collector.executeV2();
	}

	/** the data rows of a message, each as "[a, b, ...]", without the column names row */
	static List rows(Message message) {
		Vector data = message.getDataVector();
		List rows = new ArrayList();
		// Starts at 1 because row 0 of a table holds the column names; a null cell prints as
		// "null".
		for (int i = 1; i < data.size(); i++) {
			rows.add(Arrays.asList((Object[]) data.elementAt(i)).toString());
		}
		return rows;
	}

	static File write(File file, String text) throws IOException {
		return write(file, text.getBytes("UTF-8"));
	}

	/**
	 * Writes raw bytes, so a test can put malformed UTF-8 into a file.
	 */
	static File write(File file, byte[] bytes) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		out.write(bytes);
		out.close();
		return file;
	}

	@Test
	public void linuxEntries() throws Exception {
		// The expected strings are built from this canonical path, since rows are compared as
		// text.
		File dir = tmp.getRoot().getCanonicalFile();
		// The comment and blank line give no rows, the backslash joins "account sufficient" with
		// "pam_permit.so", and the expected row shows the run of spaces in the arguments as one
		// space.
		File sshd = write(new File(dir, "sshd"),
			"# comment\n\nauth    required   pam_unix.so   nullok    try_first_pass\naccount sufficient \\\n  pam_permit.so\n");
		File login = write(new File(dir, "login"), "session optional pam_motd.so\n");
		// In the expected row, the link's path is in the first column and the target login file is
		// in the second.
		File other = Files.createSymbolicLink(new File(dir, "other").toPath(), login.toPath()).toFile();

		// The empty second FILES value adds neither rows nor skipped lines, as the counts below
		// show.
		Message[] messages = execute(new String[] { "FILES=" + dir, "FILES=" });

		assertEquals("UNIX_PAM_V1", messages[0].getName());
		assertEquals("SERVICE", ((Object[]) messages[0].getDataVector().elementAt(0))[0]);
		List entries = rows(messages[0]);
		// Two rows come from sshd and one comes through the link.
		assertEquals(3, entries.size());
		assertTrue(entries.contains("[" + sshd + ", " + sshd
			+ ", 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, pam_unix.so, nullok try_first_pass]"));
		assertTrue(entries.contains("[" + sshd + ", " + sshd
			+ ", 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, pam_permit.so, null]"));
		// the link's rows stay, the file it points to is not parsed on its own
		assertTrue(entries.contains("[" + other + ", " + login
			+ ", 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, pam_motd.so, null]"));
		// Nothing is skipped, so the comment, the blank line and the continuation line are all
		// accepted.
		assertEquals(0, rows(messages[1]).size());
	}

	@Test
	public void skippedLines() throws Exception {
		File svc = new File(tmp.getRoot().getCanonicalFile(), "svc");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bytes.write("auth required pam_unix.so\nauth ".getBytes("UTF-8"));
		bytes.write(0xFF);
		bytes.write(" required pam_bad.so\nauth\nbogus required pam_x.so\nauth maybe pam_x.so\nauth required\n"
			.getBytes("UTF-8"));
		write(svc, bytes.toByteArray());

		Message[] messages = execute(new String[] { "FILES=" + svc });

		assertEquals(1, rows(messages[0]).size());
		assertEquals("UNIX_PAM_SKIPPED_LINES_V1", messages[1].getName());
		// A skipped row holds the path twice, the line number counted from 1, and the line's text.
		String p = "[" + svc + ", " + svc + ", ";
		assertEquals(
			Arrays.asList(new String[] {
				p + "2, auth ? required pam_bad.so]",
				p + "3, auth]",
				p + "4, bogus required pam_x.so]",
				p + "5, auth maybe pam_x.so]",
				p + "6, auth required]" }),
			rows(messages[1]));
	}

	@Test
	public void includes() throws Exception {
		File dir = tmp.getRoot().getCanonicalFile();
		File svc = write(new File(dir, "svc"), "@include common\nauth include common-auth\nsession include nowhere\n");
		File common = write(new File(dir, "common"), "account required pam_a.so\n@include common\n");
		write(new File(dir, "common-auth"), "auth required pam_c.so\naccount required pam_d.so\n");

		// '@include' is followed, the 'include' control is not, and the self include stops
		Message[] messages = execute(new String[] { "FILES=" + svc });
		List entries = rows(messages[0]);
		assertEquals(3, entries.size());
		// This row comes from '@include common', keeps svc in the first column and names common as
		// the file; common's self include adds no row.
		assertEquals("[" + svc + ", " + common + ", 0, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, pam_a.so, null]", entries.get(0));
		assertTrue(((String) entries.get(1)).endsWith(", 1, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, common-auth, null]"));
		assertEquals(0, rows(messages[1]).size());

		// the 'include' control takes only lines of its own type; a missing file is skipped at line 0
		messages = execute(new String[] { "FILES=" + svc, "EXPAND_INCLUDE_CTRL=TRUE" });
		entries = rows(messages[0]);
		assertEquals(4, entries.size());
		assertTrue(((String) entries.get(2)).endsWith(", 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, pam_c.so, null]"));
		assertEquals(Arrays.asList(new String[] { "[" + svc + ", " + svc + ", 0, nowhere]" }), rows(messages[1]));

		// a file included again later in the chain is parsed again; absolute includes of each other stop
		File a = new File(dir, "a"), b = new File(dir, "b");
		write(a, "auth include common-auth\naccount include " + b + "\n");
		write(b, "account include " + a + "\naccount include common-auth\n");
		// Both a and b pass through common-auth, giving six rows in total.
		entries = rows(execute(new String[] { "FILES=" + a, "EXPAND_INCLUDE_CTRL=true" })[0]);
		assertEquals(6, entries.size());
		// The last row comes from b's account include of common-auth, reached from a, so its
		// service is a and the relative name resolves in the folder.
		assertEquals("[" + a + ", " + dir + "/common-auth, 0, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, pam_d.so, null]", entries.get(5));
	}

	@Test
	public void missingFileGivesWarningAndNoRows() throws Exception {
		File none = new File(tmp.getRoot(), "none");
		PrintStream err = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// The warning goes to standard error, so System.err is swapped for capture and restored in
		// finally even if execute throws.
		System.setErr(new PrintStream(captured, true));
		Message[] messages;
		try {
			messages = execute(new String[] { "FILES=" + none });
		} finally {
			System.setErr(err);
		}
		// Both tables are still returned, with no data rows.
		assertEquals(2, messages.length);
		assertEquals(0, rows(messages[0]).size() + rows(messages[1]).size());
		assertTrue(captured.toString().contains("HCVHC0011W File " + none.getAbsolutePath() + " does not exist."));
	}

	@Test
	public void invalidBooleanGivesErrorMessages() throws Exception {
		Message[] messages = execute(new String[] { "FILES=" + tmp.getRoot(), "EXPAND_INCLUDE_CTRL=maybe" });

		// HCVHC0010E is ParameterParser's code for a bad boolean; the ERROR message has no column
		// names row, so the code and text sit in row 0.
		assertEquals(1, messages.length);
		assertEquals("ERROR", messages[0].getName());
		Object[] error = (Object[]) messages[0].getDataVector().elementAt(0);
		assertEquals("HCVHC0010E", error[0]);
		assertTrue(((String) error[1]).indexOf("maybe") >= 0);
	}
}
