/*
 * Plugs the board in and out, expecting resultPort to give exactly PORT and then "" once the port
 * is gone.
 */
package LorneTix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

class SearchBoardTest {

	@AfterAll
	static void stop() {
		Program.stop();
	}

	@Test
	void findsTheBoardsPortAndNoneWithoutIt() {
		Program.board(true);
		assertEquals(Program.PORT.getPath(), new SearchBoard().resultPort());
		Program.board(false);
		assertEquals("", new SearchBoard().resultPort());
	}
}
