/*
 * Runs a Windows command that prints the BIOS serial number and returns the number, or "" when the
 * command fails or prints nothing.
 */
package LorneTix;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class Hardware {

	// the machine's serial number: the value under the header of "wmic bios get serialnumber"
	public static String getSerialNumber() {
		String serial = "";
		try {
			Process process = new ProcessBuilder("cmd.exe", "/c", "wmic bios get serialnumber").start();
			BufferedReader stdOut = new BufferedReader(new InputStreamReader(process.getInputStream()));
			// This skips the header line, and the loop keeps the first non-blank line after it
			// while still reading the output to its end.
			String line = stdOut.readLine();
			while ((line = stdOut.readLine()) != null) {
				if (serial.isEmpty())
					serial = line.trim();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return serial;
	}
}
