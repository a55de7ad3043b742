/*
 * Constructs UccxAuthenticator with the platform's session limit file present but empty; the test
 * creates the file only when it is absent, then removes it and any directories made for it.
 */
package com.cisco.uccx;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Assume;
import org.junit.Test;

public class UccxAuthenticatorTest {

	/** The limit is read when the class loads: a file with no number keeps the default. */
	@Test
	public void emptySessionLimitFileStillLetsTheValveLoad() throws Exception {
		File file = new File("/usr/local/platform/conf/webappSession.cnf");
		Assume.assumeFalse(file.exists());
		List<File> created = new ArrayList<File>();
		// Collects the missing ancestors deepest first, so the finally block deletes each child
		// before its parent.
		for (File dir = file.getParentFile(); !dir.exists(); dir = dir.getParentFile()) {
			created.add(dir);
		}
		// Skips the test when directories were missing and could not be made.
		Assume.assumeTrue(file.getParentFile().mkdirs() || created.isEmpty());
		try {
			Files.write(file.toPath(), new byte[0]);
			new UccxAuthenticator();
		} finally {
			file.delete();
			for (File dir : created) {
				dir.delete();
			}
		}
	}
}
