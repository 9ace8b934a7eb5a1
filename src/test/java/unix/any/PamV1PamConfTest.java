package unix.any;

import static org.junit.Assert.assertEquals;

import com.ibm.jac.Message;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The pam.conf layout of AIX, HP-UX and SunOS. Surefire runs this class alone in a JVM started
 * with -Dos.name=AIX, since PamV1 reads os.name when its class loads.
 */
public class PamV1PamConfTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void serviceComesFromFirstToken() throws Exception {
		assertEquals("AIX", System.getProperty("os.name"));
		File conf = PamV1Test.write(new File(tmp.getRoot().getCanonicalFile(), "pam.conf"),
			"login auth required /usr/lib/security/pam_aix\nsshd session optional pam_aix extra   arg\nsshd auth required\n");

		Message[] messages = PamV1Test.execute(new String[] { "FILES=" + conf });

		assertEquals(
			Arrays.asList(new String[] {
				"[login, null, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, /usr/lib/security/pam_aix, null]",
				"[sshd, null, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, pam_aix, extra arg]" }),
			PamV1Test.rows(messages[0]));
		// four tokens are needed here: service, type, control and module path
		assertEquals(Arrays.asList(new String[] { "[sshd, " + conf + ", 3, sshd auth required]" }),
			PamV1Test.rows(messages[1]));
	}
}
