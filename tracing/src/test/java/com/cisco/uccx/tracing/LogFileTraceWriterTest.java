/*
 * Drives LogFileTraceWriter into a fresh temporary directory for each test, using fixed
 * 990-character messages, and reads the files back. The tests check its line numbering and its
 * rotation through a fixed count of files with wrap-around to the first. They also check the index
 * file that lets a later writer go on, gzip archiving of finished files, and the folder, default
 * and minimum settings. Each test relies on nine messages filling one file, so the file that holds
 * a given message number follows by counting.
 */
package com.cisco.uccx.tracing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import org.junit.Before;
import org.junit.Test;

public class LogFileTraceWriterTest {

	/** With the "N: " prefix reckoned as 10 bytes, 9 of these fill a file of the minimum size. */
	private static final String MESSAGE = new String(new char[990]).replace('\0', 'x');

	private File dir;

	@Before
	public void createDir() throws Exception {
		// A new directory for each test keeps one test's index and rotated files from steering the
		// next.
		dir = Files.createTempDirectory("trace").toFile();
	}

	private static String firstLine(File file) throws Exception {
		return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8).get(0);
	}

	private static void write(LogFileTraceWriter writer, int messages) {
		for (int i = 0; i < messages; i++) {
			writer.println(MESSAGE);
		}
	}

	/** Waits until the compressor has removed file, then for it to close the archive. */
	private static void waitForArchiving(File file) throws Exception {
		// Polls every 20 ms for at most 10 seconds and fails the test if the file is still there
		// at the deadline.
		long deadline = System.currentTimeMillis() + 10000;
		while (file.exists()) {
			assertTrue(file + " was not archived", System.currentTimeMillis() < deadline);
			Thread.sleep(20);
		}
		Thread.sleep(200);
	}

	@Test
	public void linesAreNumberedAndRotateThroughPaddedFilesThenWrapAround() throws Exception {
		// Ten files of 10240 bytes: file k starts with message 9(k-1)+1, and with ten files the
		// names are padded to two digits (app01), unlike the five-file writer below (app3.log).
		LogFileTraceWriter writer = new LogFileTraceWriter(dir.getPath(), null, "app", "txt", 10, 10240, true, false);
		write(writer, 9);
		writer.flush();
		assertEquals("1: " + MESSAGE, firstLine(new File(dir, "app01.txt")));
		assertFalse(new File(dir, "app02.txt").exists());
		// Messages 10 to 91: file 2 starts at 10 and file 10 at 9×9+1 = 82, so message 91 runs
		// past file 10 and wraps to file 1, which then starts with it.
		write(writer, 82);
		writer.close();
		assertEquals("10: " + MESSAGE, firstLine(new File(dir, "app02.txt")));
		assertEquals("82: " + MESSAGE, firstLine(new File(dir, "app10.txt")));
		assertEquals("91: " + MESSAGE, firstLine(new File(dir, "app01.txt")));
		assertEquals(1, writer.getCurrentFile());
	}

	@Test
	public void indexFileLetsANewWriterGoOnAfterTheLastFile() throws Exception {
		// Five files: messages 1 to 9 fill app1.log and message 10 opens app2.log, so the writer
		// ends on file 2.
		LogFileTraceWriter writer = new LogFileTraceWriter(dir.getPath(), null, "app", "log", 5, 10240, true, false);
		write(writer, 10);
		writer.close();
		assertEquals(2, writer.getCurrentFile());
		// A second writer with the same directory and base name goes on at file 3 from app.index,
		// while its own message numbering starts again at 1.
		writer = new LogFileTraceWriter(dir.getPath(), null, "app", "log", 5, 10240, true, false);
		writer.println("again");
		writer.close();
		assertEquals(3, writer.getCurrentFile());
		assertEquals("1: again", firstLine(new File(dir, "app3.log")));
		assertTrue(new String(Files.readAllBytes(new File(dir, "app.index").toPath()), StandardCharsets.UTF_8)
				.contains("indexOfLastLogFile=3"));
	}

	@Test
	public void finishedFilesAreGzippedAndAReusedNumberLosesItsOldArchive() throws Exception {
		// Two files with archiving on (last argument): ten messages fill app1.log and start
		// app2.log, after which app1.log is expected to give way to app1.log.gz.
		LogFileTraceWriter writer = new LogFileTraceWriter(dir.getPath(), null, "app", "log", 2, 10240, true, true);
		write(writer, 10);
		File archive = new File(dir, "app1.log.gz");
		waitForArchiving(new File(dir, "app1.log"));
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				new GZIPInputStream(new FileInputStream(archive)), StandardCharsets.UTF_8))) {
			assertEquals("1: " + MESSAGE, in.readLine());
		}
		// Messages 11 to 19: file 2 holds 10 to 18, so message 19 wraps to file 1.
		write(writer, 9);
		writer.close();
		// back at file 1: its old archive went, and file 2 was archived
		waitForArchiving(new File(dir, "app2.log"));
		assertTrue(new File(dir, "app2.log.gz").exists());
		assertFalse(archive.exists());
		assertEquals("19: " + MESSAGE, firstLine(new File(dir, "app1.log")));
		// close also ends the compressor's thread, so that a program can exit
		long deadline = System.currentTimeMillis() + 10000;
		// The compressor's thread is recognised here only by its minimum priority; the loop waits
		// up to 10 seconds for every such thread to end.
		while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getPriority() == Thread.MIN_PRIORITY)) {
			assertTrue("the compressor thread outlived close", System.currentTimeMillis() < deadline);
			Thread.sleep(20);
		}

		File plain = new File(dir, "plain");
		// The plain subdirectory does not exist yet; with archiving off, the same ten messages
		// must leave only the index and the two logs, with no .gz files.
		writer = new LogFileTraceWriter(plain.getPath(), null, "app", "log", 2, 10240, true, false);
		write(writer, 10);
		writer.close();
		String[] names = plain.list();
		Arrays.sort(names);
		assertArrayEquals(new String[] {"app.index", "app1.log", "app2.log"}, names);
	}

	@Test
	public void foldersDefaultsAndMinimums() throws Exception {
		// Two writers built with the seven-argument constructor on folder run land in run_1 and
		// run_2, and the second's base name is run_2/app.
		new LogFileTraceWriter(dir.getPath(), "run", "app", "log", 2, 10240, false).close();
		LogFileTraceWriter second = new LogFileTraceWriter(dir.getPath(), "run", "app", "log", 2, 10240, false);
		second.close();
		assertTrue(new File(dir, "run_1/app1.log").exists());
		assertEquals(new File(dir, "run_2").getPath() + File.separator + "app", second.getFileNameBase());

		// Here the folder same is used as given, an empty base name becomes trace, a null
		// extension becomes log, and 1 file and 100 bytes are raised to MIN_FILES and
		// MIN_FILE_SIZE.
		LogFileTraceWriter named = new LogFileTraceWriter(dir.getPath(), "same", "", null, 1, 100, true, false);
		named.close();
		assertTrue(new File(dir, "same/trace1.log").exists());
		assertEquals("log", named.getFileExtension());
		assertEquals(LogFileTraceWriter.MIN_FILES, named.getMaxFiles());
		assertEquals(LogFileTraceWriter.MIN_FILE_SIZE, named.getMaxFileSize());
	}
}
