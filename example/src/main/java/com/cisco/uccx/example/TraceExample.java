package com.cisco.uccx.example;

import com.cisco.uccx.tracing.LogFileTraceWriter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Writes the lines of standard input through a LogFileTraceWriter that gzips each finished file.
 * <p>
 * Arguments: folder, base name, number of files, file size in bytes.
 */
public class TraceExample {

	public static void main(String[] args) throws IOException {
		LogFileTraceWriter writer = new LogFileTraceWriter(args[0], null, args[1], "log",
				Integer.parseInt(args[2]), Integer.parseInt(args[3]), true, true);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			writer.println(line);
		}
		writer.close();
		System.out.println("Wrote up to file number " + writer.getCurrentFile() + " of " + writer.getFileNameBase());
	}
}
