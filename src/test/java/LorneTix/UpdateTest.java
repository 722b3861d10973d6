/*
 * Serves a version file that lists a newer installer, from a folder laid out by host and path, and
 * follows the update flow. A No at start-up is asked again once the page has loaded. A Yes starts
 * a download that fails while the installer is missing. A retry then downloads it, ends the
 * program and starts the installer through cmd.
 */
package LorneTix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Files;

import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

class UpdateTest {

	@AfterAll
	static void stop() {
		Program.stop();
	}

	@Test
	void newerVersionAsksThenDownloadsAndStartsTheInstaller() throws Exception {
		File core = new File("newer/blockcoder.example/codeiPlusNew/engine/core");
		new File(core, "files").mkdirs();
		// The version file holds a name line, then a version and the installer's file name joined
		// by a colon.
		Files.write(new File(core, "version.html").toPath(), "codei Plus\n20161225:codeiPlus-20161225.exe\n".getBytes());
		new File(core, "empty").mkdirs();
		Files.write(new File(core, "empty/version.html").toPath(), new byte[0]);
		// Removes the installer so the first download attempt is sure to fail.
		Files.deleteIfExists(new File(core, "files/codeiPlus-20161225.exe").toPath());
		Program.server("newer");
		// A version file with no content is expected to report no update.
		assertFalse(new CheckVersion("http://blockcoder.example/codeiPlusNew/engine/core/empty/", 20160718).check());
		Program.board(true);
		Program program = new Program().start();

		program.press(program.dialog("업데이트가 있습니다."), ButtonType.NO);
		program.waitForPage("hardwareSerial=");
		program.press(program.dialog("업데이트가 있습니다."), ButtonType.YES);
		// the installer is not on the server yet: the download fails and may be tried again
		DialogPane failed = program.dialog("다운로드에 실패했습니다.");
		Files.write(new File(core, "files/codeiPlus-20161225.exe").toPath(), "installer 20161225".getBytes());
		program.press(failed, ButtonType.YES);
		Program.waitFor(() -> Program.ended());
		assertEquals("installer 20161225", Program.read(new File("downloads/codeiPlus.exe")));
		Program.waitFor(() -> Program.read(new File(System.getenv("STUBS_LOG")))
				.contains("cmd: start " + new File("downloads/codeiPlus.exe").getAbsolutePath()));
	}
}
