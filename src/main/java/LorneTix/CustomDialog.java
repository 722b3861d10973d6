/*
 * Builds a ControlsFX dialog that works as a serial monitor for one port. Choosing a baud rate in
 * the combo box closes any open port and reopens it at that speed. Bytes arriving from the port
 * are appended to the text area, and text typed in the field is written to the port when the
 * button is pressed or Enter is hit. setComPort must be called before a rate is chosen, since
 * arduinoConnect opens whatever comPort holds. The static serialPort is shared by every instance,
 * so close() in one dialog closes the port for all of them.
 */
package LorneTix;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.io.IOException;
import java.io.InputStream;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.text.Font;
import javafx.util.Duration;

import org.controlsfx.control.action.Action;
import org.controlsfx.dialog.Dialog;

public class CustomDialog implements SerialPortEventListener {

	private Dialog dlg;

	final TextField textField;
	final TextArea textArea;
	final Button button;
	final ComboBox comboBox;
	/**
	 * Static, so each instance sees the port last opened by any instance; null means not
	 * connected.
	 */
	private static SerialPort serialPort;
	private InputStream input;
	private int baudRate = 9600;
	/**
	 * Indexed by the combo box selection: item 0 gives 9600, 1 gives 57600 and 2 gives 115200.
	 */
	private int baud[] = { 9600, 57600, 115200 };
	private String comPort = null;

	public CustomDialog() {
		dlg = new Dialog(null, "codei Plus for Arduino");
		textField = new TextField();
		textArea = new TextArea();
		button = new Button();
		comboBox = new ComboBox();
	}

	public Action start() {
		textArea.setWrapText(true);
		textArea.setEditable(false);
		textArea.setPrefHeight(400);

		button.setText("\ubcf4\ub0b4\uae30");
		button.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				sendtoArduino();
			}
		});
		textField.setOnKeyPressed(new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent ke) {
				if (ke.getCode().equals(KeyCode.ENTER)) {
					sendtoArduino();
				}
			}
		});
		comboBox.setItems(FXCollections.observableArrayList("9600 \ubcf4\ub4dc \ub808\uc774\ud2b8",
				"57600 \ubcf4\ub4dc \ub808\uc774\ud2b8", "115200 \ubcf4\ub4dc \ub808\uc774\ud2b8"));
		comboBox.setPromptText("\ud1b5\uc2e0\uc18d\ub3c4 \uc120\ud0dd");
		comboBox.setTooltip(new Tooltip("\ud1b5\uc2e0 \uc18d\ub3c4\ub97c \uc120\ud0dd\ud574 \uc8fc\uc2ed\uc2dc\uc624."));
		comboBox.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent ev) {
				// The rate is read on the event thread, then the reconnect is queued with
				// runLater; close comes first because a port this program still holds cannot be
				// opened again.
				baudRate = baud[comboBox.getSelectionModel().getSelectedIndex()];
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						textArea.clear();
						close();
						arduinoConnect();
					}
				});
			}
		});

		Label label = new Label();
		label.setFont(new Font("Arial", 5));

		GridPane top = new GridPane();
		GridPane grid = new GridPane();
		top.setHgap(10);
		top.setVgap(15);
		top.setPadding(new Insets(0.0, 10.0, 0.0, 10.0));

		grid.setHgap(10);
		grid.setVgap(10);
		grid.setPadding(new Insets(0.0, 0.0, 0.0, 0.0));

		textField.setPromptText("Input Data");
		textField.setPrefWidth(300);
		grid.add(textField, 0, 0);
		grid.add(button, 1, 0);
		grid.add(comboBox, 2, 0);

		top.add(grid, 0, 0);
		top.add(textArea, 0, 1);
		top.add(label, 0, 2);
		// Replaces the third style class, so the dialog's style class list must already hold at
		// least three entries.
		dlg.getStyleClass().set(2, "cross-platform");
		dlg.setIconifiable(false);
		dlg.setResizable(false);
		dlg.setContent(top);
		return dlg.show();
	}

	public void setComPort(String port) {
		comPort = port;
	}

	public void arduinoConnect() {
		try {
			CommPortIdentifier portIdentifier = CommPortIdentifier.getPortIdentifier(comPort);
			// Opens under the owner name ArduinoScratch, waiting up to 2000 ms if another owner
			// holds the port; every failure in this block is caught below and reported in the text
			// area.
			CommPort commPort = portIdentifier.open("ArduinoScratch", 2000);

			if (commPort instanceof SerialPort) {
				serialPort = (SerialPort) commPort;
				serialPort.setDTR(false);
				serialPort.setSerialPortParams(baudRate, SerialPort.DATABITS_8, SerialPort.STOPBITS_1,
						SerialPort.PARITY_NONE);
				serialPort.addEventListener(this);
				serialPort.notifyOnDataAvailable(true);
				input = serialPort.getInputStream();
				// The connected message appears 3000 ms after the port opens and is not tied to
				// any reply from the device.
				PauseTransition wait = new PauseTransition(Duration.millis(3000));
				wait.setOnFinished(new EventHandler<ActionEvent>() {
					@Override
					public void handle(ActionEvent e) {
						textArea.appendText("\uc5f0\uacb0\ub418\uc5c8\uc2b5\ub2c8\ub2e4.\n");
					}
				});
				wait.play();
			} else {
				System.out.println("Error: Only serial ports are handled by this example.");
			}

		} catch (Exception e) {
			System.err.println(e);
			sendReport(e.toString());
		}
	}

	public synchronized void close() {
		if (serialPort != null) {
			serialPort.removeEventListener();
			serialPort.close();
			serialPort = null;
		}
	}

	@Override
	public synchronized void serialEvent(SerialPortEvent e) {
		if (e.getEventType() == SerialPortEvent.DATA_AVAILABLE) {
			try {
				// Reads only what is buffered now, so one message may arrive over several events;
				// the bytes are decoded with the default charset and appended on the FX thread,
				// since serial events come on another thread.
				int available = input.available();
				byte chunk[] = new byte[available];
				input.read(chunk, 0, available);

				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						textArea.appendText(new String(chunk));
					}
				});

			} catch (IOException err) {
				System.err.println(err);
			}
		} else {
			System.err.println("END");
		}
	}

	public void sendReport(String value) {
		textArea.appendText(value);
		textArea.appendText("\n");
	}

	private void sendtoArduino() {
		System.out.println();
		try {
			// Checks run in order: empty field, no baud rate selected (which also clears the
			// field), no open port; past those checks, only a successful write clears the field.
			if (textField.getLength() < 1) {
				sendReport("\uc544\ub450\uc774\ub178\ub85c \ubcf4\ub0bc \uac12\uc744 \uc785\ub825\ud574\uc8fc\uc138\uc694.");
			} else if (comboBox.getSelectionModel().getSelectedIndex() < 0) {
				sendReport("\ud1b5\uc2e0\uc18d\ub3c4\ub97c \uc120\ud0dd\ud574 \uc8fc\uc2ed\uc2dc\uc624.");
				textField.clear();
				return;
			} else if (serialPort == null) {
				sendReport("\uc5f0\uacb0\ub41c \uc544\ub450\uc774\ub178\uac00 \uc5c6\uc2b5\ub2c8\ub2e4.");
			} else {
				serialPort.getOutputStream().write(textField.getText().getBytes());
				textField.clear();
			}
		} catch (IOException e1) {
			e1.printStackTrace();
			sendReport(e1.toString());
		}
	}

	public void setText(String selectedInfo) {
		dlg.setMasthead("\uc544\ub450\uc774\ub178 \ud1b5\uc2e0 \ubaa8\ub2c8\ud130 " + selectedInfo);
	}
}
