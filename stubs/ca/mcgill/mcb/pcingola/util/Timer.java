// Stand-in for SnpEff's ca.mcgill.mcb.pcingola.util.Timer: a small own replacement written from
// its callers; not the maker's code.
package ca.mcgill.mcb.pcingola.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Time-stamped progress messages. */
public class Timer {

	private Timer() {
	}

	/** Prints the message to stderr after the current time, e.g. "2024-05-01 13:45:12.345\tmessage". */
	public static void showStdErr(String message) {
		// This stub stamps the wall-clock date and time; SnpEff's Timer stamps the time elapsed
		// since the program started.
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
		System.err.println(now + "\t" + message);
	}
}
