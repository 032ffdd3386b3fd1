/*
 * Stand-in for FacebookError of the old Facebook Android SDK (copied into the app's package; no
 * registry serves it): an error answer of the Facebook API.
 */
package com.bravemex.flywheel.facebook;

public class FacebookError extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public FacebookError(String message) {
		super(message);
	}
}
