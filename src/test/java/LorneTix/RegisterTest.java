/*
 * Starts the program with no serial.dat and runs the product number check. An empty entry should
 * bring the input straight back, and each refused number should ask whether to try again.
 * Answering No ends the program once the server has seen the last number, and leaves no number in
 * serial.dat.
 */
package LorneTix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import javafx.application.Platform;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

class RegisterTest {

	@AfterAll
	static void stop() {
		Program.stop();
	}

	void enter(Program program, String serial) {
		DialogPane input = program.dialog("제품번호를 입력해 주십시오.");
		Program.fx(() -> {
			((TextField) input.lookup(".text-field")).setText(serial);
			return null;
		});
		program.press(input, ButtonType.OK);
	}

	@Test
	void refusedProductNumberAsksAgainOrEnds() throws Exception {
		new File("serial.dat").delete();
		Program.server();
		Program.board(true);
		Program program = new Program().start();
		program.waitForPage("hardwareSerial=");
		Main.Browser browser = program.browser();
		// checkGenuine is queued on the FX thread without waiting, because the dialogs it shows
		// are answered from this thread.
		Platform.runLater(() -> browser.checkGenuine());

		enter(program, "");
		enter(program, "CODEI-0001");
		program.press(program.dialog("다시 입력하겠습니까?"), ButtonType.YES);
		enter(program, "CODEI-0002");
		program.press(program.dialog("다시 입력하겠습니까?"), ButtonType.NO);
		Program.waitFor(() -> Program.ended());
		assertTrue(Program.read(Program.SERVER_LOG).contains("serialCheck.php?serialSW=CODEI-0002"));
		assertEquals("error", new FileCoder().sendSerial());
	}
}
