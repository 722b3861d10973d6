/*
 * FXML controller for an uploader log: initialize styles the title and a read-only text area,
 * sendReport appends lines to it, and textProperty and getText expose its contents. exit closes
 * the Stage passed to setStage, which must be called first.
 */
package LorneTix;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.Stage;

public class ServerConfigChooser extends VBox implements Initializable {

	@FXML
	private TextArea textArea;

	@FXML
	private Label label;
	private Stage mStage;

	public void initialize(URL url, ResourceBundle resourceBundle) {
		label.setAlignment(Pos.CENTER);
		label.setText("Arduino Uploader");
		label.setTextFill(Color.web("#0076a3"));
		label.setFont(new Font("Arial", 25));

		textArea.setWrapText(true);
		textArea.setEditable(false);
		textArea.setStyle("-fx-border-color: #f4f4f4; -fx-border-width: 5; -fx-focus-color: transparent");
	}

	public String getText() {
		return textProperty().get();
	}

	public void cursorPosition(int value) {
		textArea.positionCaret(value);
	}

	/**
	 * Each call adds the value plus a newline, so repeated reports stack as separate lines.
	 */
	public void sendReport(String value) {
		textArea.appendText(value);
		textArea.appendText("\n");
	}

	public StringProperty textProperty() {
		return textArea.textProperty();
	}

	public void exit() {
		mStage.close();
	}

	public void setStage(Stage stage) {
		mStage = stage;
	}
}
