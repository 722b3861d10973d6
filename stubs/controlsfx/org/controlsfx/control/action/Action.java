/*
 * Stand-in for ControlsFX 8's dialog API (org.controlsfx.control.action.Action), written from this
 * program's calls: the answer that Dialogs.showConfirm() and Dialog.show() give.
 */
package org.controlsfx.control.action;

public class Action {
	private final String text;

	public Action(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return text;
	}
}
