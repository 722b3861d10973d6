/*
 * Checks that reading with no file gives "error", that the written file does not hold the number
 * as plain text, and that a number with non-ASCII characters reads back unchanged.
 */
package LorneTix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class FileCoderTest {

	@Test
	void keepsTheProductNumberEncodedAndErrorWithoutIt() throws Exception {
		File kept = new File("serial.dat");
		kept.delete();
		assertEquals("error", new FileCoder().sendSerial());
		new FileCoder("CODEI-1234-\uc81c\ud488");
		assertFalse(new String(Files.readAllBytes(kept.toPath()), "UTF-8").contains("CODEI-1234"));
		assertEquals("CODEI-1234-\uc81c\ud488", new FileCoder().sendSerial());
		kept.delete();
	}
}
