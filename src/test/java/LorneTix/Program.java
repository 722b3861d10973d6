/*
 * Test helpers that launch the program inside the test JVM and drive it from the test thread.
 * server() starts the local HTTP server and points the JVM's HTTP proxy at it. board() plugs or
 * unplugs the board process that makes PORT exist, and start() opens the main window; tests call
 * server() and board(true) before start(). fx() carries every look at JavaFX objects onto the FX
 * thread, and waitFor() polls for what the program does in the background.
 */
package LorneTix;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

// Starts the program as its start script does, with the stand-ins of stubs/, and drives it.
class Program {
	static final File STUBS = new File(System.getProperty("stubs"));
	static final File PORT = new File("ttyArduino").getAbsoluteFile();
	static final File SERVER_LOG = new File("server.log");

	static {
		// Makes PORT the only serial port RXTX checks. It is set in the static block so it already
		// holds before any port lookup.
		System.setProperty("gnu.io.rxtx.SerialPorts", PORT.getPath());
		new File("output").mkdirs();
		new File("compiler").mkdirs();
		new File("save").mkdirs();
	}

	static Process server;
	static Process board;
	Main main;

	static void server(String... folders) throws Exception {
		// The -u flag keeps Python's output unbuffered so the "port" line reaches the log at once.
		// Any folders given go before the www folder.
		ProcessBuilder builder = new ProcessBuilder("python3", "-u", new File(STUBS, "server.py").getPath(), "0");
		for (String folder : folders)
			builder.command().add(folder);
		builder.command().add(new File(STUBS, "www").getPath());
		server = builder.redirectErrorStream(true).redirectOutput(SERVER_LOG).start();
		waitFor(() -> read(SERVER_LOG).startsWith("port "));
		System.setProperty("http.proxyHost", "127.0.0.1");
		// The log starts with "port <number>", so the second word is the port number; for example,
		// "port 41234" gives 41234.
		System.setProperty("http.proxyPort", read(SERVER_LOG).split("\\s+")[1]);
	}

	static void board(boolean plugged) {
		if (plugged) {
			try {
				// setsid gives the loop its own session, and the loop restarts board with PORT as
				// its argument 0.2 seconds after each exit.
				board = new ProcessBuilder("setsid", "bash", "-c", "while :; do board \"$0\"; sleep 0.2; done", PORT.getPath())
						.start();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			waitFor(() -> PORT.exists());
		} else if (board != null) {
			// The children are stopped first, since stopping only bash would leave board running
			// and PORT in place.
			board.descendants().forEach(ProcessHandle::destroy);
			board.destroy();
			waitFor(() -> !PORT.exists());
		}
	}

	static void stop() {
		board(false);
		if (server != null)
			server.destroy();
	}

	// the program as the launcher starts it
	Program start() {
		// Starts the JavaFX runtime with an empty first task; Main then builds its window on the
		// FX thread.
		Platform.startup(() -> {
		});
		Platform.runLater(() -> {
			main = new Main();
			main.start(new Stage());
		});
		waitFor(() -> main != null && main.mStage != null);
		return this;
	}

	Main.Browser browser() {
		return fx(() -> (Main.Browser) main.mStage.getScene().getRoot());
	}

	void waitForPage(String name) {
		waitFor(() -> fx(() -> browser().webEngine.getLocation().contains(name)
				&& browser().webEngine.getLoadWorker().getProgress() == 1.0));
	}

	Object js(String script) {
		return fx(() -> browser().webEngine.executeScript(script));
	}

	// fires a link of the toolbar without waiting, since it may open a modal dialog
	void link(int index) {
		Main.Browser browser = browser();
		Platform.runLater(() -> browser.hpls[index].fire());
	}

	// the showing dialog whose text holds the given words
	DialogPane dialog(String words) {
		DialogPane[] found = new DialogPane[1];
		waitFor(() -> fx(() -> {
			for (Window window : Window.getWindows()) {
				// Joining the parts with "" turns a null header or text into "null" instead of
				// throwing. When several windows match, the last one found is returned.
				DialogPane pane = (DialogPane) window.getScene().getRoot().lookup(".dialog-pane");
				if (window.isShowing() && pane != null
						&& ("" + pane.getHeaderText() + pane.getContentText() + pane.getContent()).contains(words))
					found[0] = pane;
			}
			return found[0] != null;
		}));
		return found[0];
	}

	void press(DialogPane pane, ButtonType button) {
		Platform.runLater(() -> ((Button) pane.lookupButton(button)).fire());
	}

	static boolean ended() {
		return Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("JavaFX Application Thread"));
	}

	static <T> T fx(Callable<T> call) {
		// On the FX thread the call runs at once, since queueing it and then waiting would block
		// the very thread that must run it.
		if (Platform.isFxApplicationThread()) {
			try {
				return call.call();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		FutureTask<T> task = new FutureTask<T>(call);
		Platform.runLater(task);
		try {
			// Any failure, or 20 seconds without an answer, becomes a RuntimeException.
			return task.get(20, TimeUnit.SECONDS);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void waitFor(BooleanSupplier condition) {
		// Polls every 100 ms and fails the test with "timed out" after 30 seconds.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	static String read(File file) {
		try {
			// A missing file reads as "", so waitFor conditions can poll for a file before it
			// exists.
			return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
