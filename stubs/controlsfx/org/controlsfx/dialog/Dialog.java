/*
 * Stand-in for ControlsFX 8's dialog API (org.controlsfx.dialog.Dialog), written from this program's
 * calls: a modal dialog with a header and a content node, shown through JavaFX's own Dialog.
 */
package org.controlsfx.dialog;

import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import org.controlsfx.control.action.Action;

public class Dialog {
	public static final Action ACTION_YES = new Action("Yes");
	public static final Action ACTION_NO = new Action("No");
	public static final Action ACTION_CLOSE = new Action("Close");

	private final javafx.scene.control.Dialog<ButtonType> dialog = new javafx.scene.control.Dialog<ButtonType>();

	public Dialog(Object owner, String title) {
		if (owner instanceof Window)
			dialog.initOwner((Window) owner);
		dialog.setTitle(title);
		// the third style class names the look
		dialog.getDialogPane().getStyleClass().addAll("dialog", "cross-platform");
		dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
	}

	public ObservableList<String> getStyleClass() {
		return dialog.getDialogPane().getStyleClass();
	}

	public void setIconifiable(boolean iconifiable) {
		if (!iconifiable)
			dialog.initStyle(StageStyle.UTILITY);
	}

	public void setResizable(boolean resizable) {
		dialog.setResizable(resizable);
	}

	public void setContent(Node content) {
		dialog.getDialogPane().setContent(content);
	}

	public void setMasthead(String masthead) {
		dialog.setHeaderText(masthead);
	}

	// modal: waits until the dialog is closed
	public Action show() {
		dialog.showAndWait();
		// show() always gives ACTION_CLOSE in this stub, unlike ControlsFX, whose show() gives the
		// action that closed the dialog.
		return ACTION_CLOSE;
	}
}
