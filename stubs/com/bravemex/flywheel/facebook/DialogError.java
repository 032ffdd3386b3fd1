/*
 * Stand-in for DialogError of the old Facebook Android SDK (copied into the app's package; no
 * registry serves it): a failure of the sign-in dialog.
 */
package com.bravemex.flywheel.facebook;

public class DialogError extends Throwable {
	private static final long serialVersionUID = 1L;

	public DialogError(String message) {
		super(message);
	}
}
