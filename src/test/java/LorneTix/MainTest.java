/*
 * Drives one running copy of the program through its toolbar links, dialogs and page scripts,
 * against a local HTTP server and a board process that serves a serial port. All tests share the
 * program, server and board that start() sets up once. A test that unplugs the board therefore
 * plugs it back in before it ends. Standard output is captured into out so the uploader's messages
 * can be checked. The exit test is ordered last because it ends the shared program.
 */
package LorneTix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javafx.event.Event;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.web.WebView;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainTest {
	static Program program = new Program();
	/**
	 * Commands the program runs through cmd and rundll32 are expected to appear in this file, one
	 * line each.
	 */
	static File log = new File(System.getenv("STUBS_LOG"));
	static ByteArrayOutputStream out = new ByteArrayOutputStream();

	@BeforeAll
	static void start() throws Exception {
		System.setOut(new PrintStream(out, true));
		Program.server();
		Program.board(true);
		// Returns once the loaded page's address carries the hardware serial, which marks the end
		// of start-up.
		program.start().waitForPage("hardwareSerial=");
	}

	@AfterAll
	static void stop() {
		Program.stop();
	}

	@Test
	void startReachesTheEditorAfterRegistration() throws Exception {
		// The hardware serial is expected to equal the trimmed content of /etc/machine-id. It
		// should be both sent to the server and kept in the page address.
		String serial = new String(Files.readAllBytes(Paths.get("/etc/machine-id"))).trim();
		assertTrue(Program.read(Program.SERVER_LOG).contains("hardwareSerial=" + serial + "&lang="));
		assertTrue(program.browser().webEngine.getLocation().contains("hardwareSerial=" + serial));
		assertEquals(Program.PORT.getPath(), Program.fx(() -> program.browser().comboBox.getValue()));
		assertEquals("codei Plus :: GUI Programming for Arduino", program.main.mStage.getTitle());
	}

	@Test
	void uploadWritesTheSketchAndEndsInSuccessOrTheUploadersError() throws Exception {
		Program.fx(() -> {
			// Board index 2 should be printed as "Board: 3" during the upload, as checked below.
			program.browser().comboBoard.getSelectionModel().select(2);
			return null;
		});
		// a long sketch: the uploader's listing of it on stdout is more than a pipe holds
		program.js("uploadXML('<xml>' + new Array(2001).join('<block type=\"serial_print\"><field name=\"TEXT\">"
				+ "a line of a long sketch</field></block>') + '</xml>')");
		program.link(3);
		// If the uploader's stdout were not read while it runs, the process would stall on the
		// full pipe, and this wait would time out.
		Program.waitFor(() -> "Upload complete.".equals(program.js("document.getElementById('status').textContent")));
		String sketch = new String(Files.readAllBytes(Paths.get("output/output.ino")), "UTF-8");
		// The sketch file should be a header starting with "////", followed by exactly the code
		// the workspace generates.
		assertTrue(sketch.startsWith("////") && sketch.endsWith((String) program.js("Blockly.Arduino.workspaceToCode()")));
		// The messages are printed without separators, so they run together in one string.
		assertTrue(out.toString().contains("Board: 3Port: " + Program.PORT + "Compiliation successful completed"));
		assertEquals("none", program.js("document.getElementById('cover').style.display"));

		// With the board unplugged the port vanishes, so the upload fails. Its error dialog should
		// show the uploader's message in the expanded details.
		Program.board(false);
		program.link(3);
		DialogPane error = program.dialog("에러가 발생하였습니다.");
		assertTrue(((TextArea) error.getExpandableContent()).getText().contains("port " + Program.PORT + " not found"));
		program.press(error, ButtonType.OK);
		Program.board(true);
	}

	@Test
	void uploadAndMonitorWithoutPortCallPortError() {
		// Without a board, link 2 shows one message, while links 3 and 7 each ask for a port.
		// Pressing OK closes each of these dialogs.
		Program.board(false);
		program.link(2);
		program.press(program.dialog("연결된 아두이노가 없습니다."), ButtonType.OK);
		for (int link : new int[] { 3, 7 }) {
			program.link(link);
			program.press(program.dialog("Choose the port"), ButtonType.OK);
		}
		Program.board(true);
		// After the board is plugged back in, link 2 should find the port and select index 1 of
		// the port list.
		program.link(2);
		Program.waitFor(() -> Program.fx(() -> program.browser().selectedPortIndex == 1));
	}

	@Test
	void serialMonitorSendsToTheBoardAndShowsItsReply() throws Exception {
		program.link(7);
		DialogPane monitor = program.dialog("아두이노 통신 모니터 " + Program.PORT);
		TextField text = (TextField) monitor.lookup(".text-field");
		TextArea area = (TextArea) monitor.lookup(".text-area");
		// The send button is found by its label, since the dialog holds several buttons.
		Button send = (Button) Program.fx(() -> monitor.lookupAll(".button").stream()
				.filter(b -> "\ubcf4\ub0b4\uae30".equals(((Button) b).getText())).findFirst().get());
		ComboBox<?> baud = (ComboBox<?>) monitor.lookup(".combo-box");
		// The first send has empty text and the second has text but no baud rate. Each should add
		// one line to the area, as checked next.
		Program.fx(() -> {
			send.fire();
			text.setText("a");
			send.fire();
			return null;
		});
		assertEquals("\uc544\ub450\uc774\ub178\ub85c \ubcf4\ub0bc \uac12\uc744 \uc785\ub825\ud574\uc8fc\uc138\uc694.\n"
				+ "\ud1b5\uc2e0\uc18d\ub3c4\ub97c \uc120\ud0dd\ud574 \uc8fc\uc2ed\uc2dc\uc624.\n", Program.fx(() -> area.getText()));
		Program.fx(() -> {
			// Selecting the baud rate at index 1 should make the area show the awaited text.
			baud.getSelectionModel().select(1);
			return null;
		});
		Program.waitFor(() -> Program.fx(() -> area.getText()).contains("\uc5f0\uacb0\ub418\uc5c8\uc2b5\ub2c8\ub2e4."));
		Program.fx(() -> {
			text.setText("hello board");
			// Enter in the text field sends the line, and the board's reply is expected to come
			// back upper-cased.
			text.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
			return null;
		});
		Program.waitFor(() -> Program.fx(() -> area.getText()).contains("HELLO BOARD"));
		// a port in use is not found; closing the dialog frees it
		assertEquals("", new SearchBoard().resultPort());
		program.press(monitor, ButtonType.CLOSE);
		Program.waitFor(() -> new SearchBoard().resultPort().equals(Program.PORT.getPath()));
	}

	@Test
	void windowsCommandsGetTheirArguments() {
		program.link(0);
		program.link(1);
		program.link(8);
		// An os.arch holding "64", such as "amd64", picks the x64 installer; anything else picks
		// x86.
		String installer = System.getProperty("os.arch").contains("64") ? "x64" : "x86";
		// The links fire without waiting, so the log is polled until all three lines appear in
		// this order.
		Program.waitFor(() -> Program.read(log).contains("cmd: start devmgmt.msc\ncmd: start drivers\\" + installer
				+ ".exe\nrundll32: open http://blockcoder.example\n"));
	}

	@Test
	void f12CopiesTheSketch() {
		Program.fx(() -> {
			Event.fireEvent(program.main.mStage,
					new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.F12, false, false, false, false));
			return null;
		});
		assertEquals(program.js("Blockly.Arduino.workspaceToCode()"), Program.fx(() -> Clipboard.getSystemClipboard().getString()));
	}

	// the file chooser is GTK's own window: xdotool types the file's name into it
	static void choose(String title, String name) throws Exception {
		// Focuses the chooser found by its title, opens its location entry with Ctrl+L, types the
		// absolute path slowly and then presses Return. The sleeps give the window time to react
		// between steps.
		new ProcessBuilder("xdotool", "search", "--sync", "--name", title, "windowfocus", "--sync", "sleep", "1", "key",
				"ctrl+l", "sleep", "0.5", "type", "--delay", "30", new File(name).getAbsolutePath()).start().waitFor();
		new ProcessBuilder("xdotool", "sleep", "1", "key", "Return").start().waitFor();
	}

	@Test
	void openThenSaveCarryTheWorkspaceThroughFiles() throws Exception {
		String xml = "<xml><block type=\"delay\"><field name=\"MS\">250</field></block><block type=\"serial_print\">"
				+ "<field name=\"TEXT\">\uc548\ub155</field></block></xml>";
		// The file is written with line breaks and indentation between tags, yet the loaded
		// workspace should give back the compact text, which is also what saving must write.
		Files.write(Paths.get("save/blink.xml"), xml.replace("><", ">\n  <").getBytes("UTF-8"));
		// Removes any old copy so the wait below cannot pass on a previous run's file.
		Files.deleteIfExists(Paths.get("save/copy.xml"));
		program.link(4);
		choose("Open XML File", "save/blink.xml");
		Program.waitFor(() -> xml.equals(program.js("Blockly.Xml.domToText(Blockly.Xml.workspaceToDom(Blockly.mainWorkspace))")));
		program.link(5);
		choose("Save XML File", "save/copy.xml");
		Program.waitFor(() -> xml.equals(Program.read(new File("save/copy.xml"))));
	}

	@Test
	void deleteBlocksEmptiesTheWorkspaceAfterTheConfirm() {
		program.js("uploadXML('<xml><block type=\"delay\"><field name=\"MS\">5</field></block></xml>')");
		program.link(6);
		// Answering No keeps the single block, so the same confirm comes up again; Yes then
		// empties the workspace to "<xml/>".
		program.press(program.dialog("Delete all 1 blocks?"), ButtonType.NO);
		program.link(6);
		program.press(program.dialog("Delete all 1 blocks?"), ButtonType.YES);
		Program.waitFor(() -> "<xml/>".equals(program.js("Blockly.Xml.domToText(Blockly.Xml.workspaceToDom(Blockly.mainWorkspace))")));
	}

	@Test
	void pageButtonsReachPromptAndPopup() {
		// The click is deferred with setTimeout so that executeScript returns before the prompt
		// opens. Otherwise js() would wait on a script held by the modal prompt until fx() times
		// out.
		program.js("setTimeout(function() { document.getElementById('add').click(); }, 0)");
		DialogPane prompt = program.dialog("Block:");
		Program.fx(() -> {
			((TextField) prompt.lookup(".text-field")).setText("serial_print Hi there");
			return null;
		});
		program.press(prompt, ButtonType.OK);
		// The prompt text "serial_print Hi there" should add a Serial.println of "Hi there" to the
		// generated code.
		Program.waitFor(() -> ((String) program.js("Blockly.Arduino.workspaceToCode()")).contains("Serial.println(\"Hi there\");"));

		program.js("document.getElementById('help').click()");
		// The help link should open a separate window whose root is a WebView showing the help
		// title.
		Program.waitFor(() -> Program.fx(() -> Window.getWindows().stream().anyMatch(w -> w != program.main.mStage
				&& w.getScene().getRoot() instanceof WebView
				&& "codei Plus :: help".equals(((WebView) w.getScene().getRoot()).getEngine().getTitle()))));
	}

	@Test
	@Order(Integer.MAX_VALUE)
	void exitAlertEndsTheProgram() {
		// The click is deferred like the prompt above, so the modal exit alert does not block this
		// call.
		program.js("setTimeout(function() { document.getElementById('exit').click(); }, 0)");
		program.press(program.dialog("EXIT"), ButtonType.OK);
		Program.waitFor(() -> Program.ended());
	}
}
