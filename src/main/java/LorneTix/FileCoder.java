/*
 * Keeps a product number in serial.dat under the working directory, as Base64 of its UTF-8 bytes,
 * and decodes it back when asked.
 */
package LorneTix;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

public class FileCoder {
	private File serialFile = new File(System.getProperty("user.dir"), "serial.dat");

	public FileCoder() {
	}

	// keeps the product number that the licence server accepted, encoded
	public FileCoder(String serial) {
		try {
			Files.write(serialFile.toPath(), Base64.getEncoder().encode(serial.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String sendSerial() {
		try {
			// A missing file and content that is not valid Base64 both end in "error".
			return new String(Base64.getDecoder().decode(Files.readAllBytes(serialFile.toPath())), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return "error";
		}
	}
}
