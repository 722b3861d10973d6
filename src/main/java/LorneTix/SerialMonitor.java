/*
 * Controller for an FXML serial monitor. Once FXMLLoader injects the fields, initialize styles the
 * title and log area, wires the send button and fills the baud-rate combo box. Picking a rate
 * clears the log, closes any open port and reopens comPort at that rate. arduinoConnect registers
 * this object as the listener, so serialEvent appends incoming bytes to the log. setComPort must
 * be called before a rate is picked, and the static serialPort is shared by all instances.
 */
package LorneTix;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.util.Duration;

public class SerialMonitor extends VBox implements Initializable, SerialPortEventListener {

	@FXML
	private TextArea textArea;

	@FXML
	private Label label;

	@FXML
	private TextField textField;

	@FXML
	private Button button;

	@FXML
	private ComboBox comboBox;

	private static SerialPort serialPort;
	private InputStream input;
	private int baudRate = 9600;
	private int baud[] = { 9600, 57600, 115200 };
	private String comPort = null;

	public void initialize(URL url, ResourceBundle resourceBundle) {
		label.setAlignment(Pos.CENTER);
		label.setText("Serial Monitor");
		label.setTextFill(Color.web("#0076a3"));
		label.setFont(new Font("Arial", 25));

		textArea.setWrapText(true);
		textArea.setEditable(false);
		textArea.setStyle("-fx-border-color: #f4f4f4; -fx-border-width: 5; -fx-focus-color: transparent");
		button.setText("\ubcf4\ub0b4\uae30");
		button.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				try {
					// Writes the field text as bytes in the default charset and leaves the field
					// filled; with no port or an empty field, a message goes to the log instead.
					if (serialPort == null)
						sendReport("\uc5f0\uacb0\ub41c \uc544\ub450\uc774\ub178\uac00 \uc5c6\uc2b5\ub2c8\ub2e4.");
					else if (textField.getLength() > 0) {
						serialPort.getOutputStream().write(textField.getText().getBytes());
					} else
						sendReport("\uc804\uc1a1\ud560 \uac12\uc744 \uc785\ub825\ud574\uc8fc\uc138\uc694.\n");
				} catch (IOException e1) {
					e1.printStackTrace();
					sendReport(e1.toString());
				}
			}
		});
		comboBox.setItems(FXCollections.observableArrayList("9600 \ubcf4\ub4dc \ub808\uc774\ud2b8",
				"57600 \ubcf4\ub4dc \ub808\uc774\ud2b8", "115200 \ubcf4\ub4dc \ub808\uc774\ud2b8"));
		comboBox.setTooltip(new Tooltip("\ud1b5\uc2e0 \uc18d\ub3c4\ub97c \uc120\ud0dd\ud574 \uc8fc\uc2ed\uc2dc\uc624."));
		// Matches the default baudRate of 9600; it is set before the handler below is attached, so
		// it does not itself trigger a connect.
		comboBox.getSelectionModel().select(0);
		comboBox.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent ev) {
				// Index 1, for example, sets 57600; the reconnect is queued with runLater, and
				// close runs before connect because a port still held by this program cannot be
				// reopened.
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
	}

	public void cursorPosition(int value) {
		textArea.positionCaret(value);
	}

	public void sendReport(String value) {
		textArea.appendText(value);
		textArea.appendText("\n");
	}

	public void setComPort(String port) {
		comPort = port;
	}

	public void arduinoConnect() {
		try {
			CommPortIdentifier portIdentifier = CommPortIdentifier.getPortIdentifier(comPort);
			// Uses the owner name ArduinoScratch and a 2000 ms wait for a busy port; any exception
			// here, such as an unknown port name, is printed and shown in the log.
			CommPort commPort = portIdentifier.open("ArduinoScratch", 2000);

			if (commPort instanceof SerialPort) {
				serialPort = (SerialPort) commPort;
				serialPort.setDTR(false);
				serialPort.setSerialPortParams(baudRate, SerialPort.DATABITS_8, SerialPort.STOPBITS_1,
						SerialPort.PARITY_NONE);
				serialPort.addEventListener(this);
				serialPort.notifyOnDataAvailable(true);
				input = serialPort.getInputStream();
				// The connected note is shown 3000 ms later, independent of any data from the
				// device.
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
		// Does nothing when no port is open; otherwise detaches this listener before closing and
		// clears the shared field, so the send button then reports no connection.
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
				// Only the bytes buffered at this moment are read, so a line may be split across
				// events; the text is appended on the FX thread because serial events arrive on
				// another thread.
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
}
