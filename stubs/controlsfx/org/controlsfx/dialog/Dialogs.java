/*
 * Stand-in for ControlsFX 8's dialog API (org.controlsfx.dialog.Dialogs), written from this program's
 * calls: a builder of the program's message, question, text input, error and progress dialogs, which
 * hands them to JavaFX's own dialogs.
 */
package org.controlsfx.dialog;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.controlsfx.control.action.Action;

public class Dialogs {
	private Object owner;
	private String title;
	private String masthead;
	private String message;
	private List<String> styleClasses = new ArrayList<String>();

	public static Dialogs create() {
		return new Dialogs();
	}

	public Dialogs owner(Object owner) {
		this.owner = owner;
		return this;
	}

	public Dialogs title(String title) {
		this.title = title;
		return this;
	}

	public Dialogs masthead(String masthead) {
		this.masthead = masthead;
		return this;
	}

	public Dialogs message(String message) {
		this.message = message;
		return this;
	}

	public Dialogs styleClass(String styleClass) {
		styleClasses.add(styleClass);
		return this;
	}

	private <D extends javafx.scene.control.Dialog<?>> D build(D dialog) {
		if (owner instanceof Window)
			dialog.initOwner((Window) owner);
		dialog.setTitle(title);
		dialog.setHeaderText(masthead);
		dialog.setContentText(message);
		dialog.getDialogPane().getStyleClass().addAll(styleClasses);
		return dialog;
	}

	public void showInformation() {
		build(new Alert(Alert.AlertType.INFORMATION)).showAndWait();
	}

	public Action showConfirm() {
		Optional<ButtonType> answer = build(new Alert(Alert.AlertType.CONFIRMATION, message, ButtonType.YES, ButtonType.NO))
				.showAndWait();
		// Only Yes and No are offered here, and closing without an answer counts as No. This is
		// unlike ControlsFX 8, whose showConfirm also offers Cancel and gives ACTION_CANCEL for
		// it.
		return answer.isPresent() && answer.get() == ButtonType.YES ? Dialog.ACTION_YES : Dialog.ACTION_NO;
	}

	public Optional<String> showTextInput() {
		return build(new TextInputDialog()).showAndWait();
	}

	public void showException(Throwable exception) {
		StringWriter text = new StringWriter();
		exception.printStackTrace(new PrintWriter(text));
		TextArea details = new TextArea(text.toString());
		details.setEditable(false);
		Alert alert = build(new Alert(Alert.AlertType.ERROR));
		alert.getDialogPane().setExpandableContent(details);
		alert.getDialogPane().setExpanded(true);
		alert.showAndWait();
	}

	// does not wait: the progress dialog closes itself when the worker has ended
	public void showWorkerProgress(Worker<?> worker) {
		DialogPane pane = new DialogPane();
		pane.setHeaderText(masthead);
		ProgressBar bar = new ProgressBar();
		bar.setMaxWidth(Double.MAX_VALUE);
		bar.progressProperty().bind(worker.progressProperty());
		pane.setContent(new VBox(10, new Label(message), bar));
		pane.getStyleClass().addAll(styleClasses);
		Stage stage = new Stage();
		if (owner instanceof Window)
			stage.initOwner((Window) owner);
		stage.setTitle(title);
		stage.setScene(new Scene(pane, 400, 150));
		worker.stateProperty().addListener(new ChangeListener<Worker.State>() {
			@Override
			public void changed(ObservableValue<? extends Worker.State> ov, Worker.State oldState, Worker.State newState) {
				if (newState == Worker.State.SUCCEEDED || newState == Worker.State.FAILED
						|| newState == Worker.State.CANCELLED)
					stage.close();
			}
		});
		stage.show();
	}
}
