package com.solmetro.daf.app;

import android.graphics.Bitmap;

/**
 * gives more information about the context surrounding why an Authentication
 * process was started
 */
public class AuthenticationWarning {

	/**
	 * The only code getReasonString names; any other value maps to "Unknown authentication
	 * reason".
	 */
	public static final int REASON_EASY_ACTIVATION = 1;

	private int m_reason;
	private String m_message;
	private Bitmap m_icon;

	/**
	 * reason is stored as given, without being checked against the known codes.
	 */
	public AuthenticationWarning(int reason, String message, Bitmap icon) {
		this.m_reason = reason;
		this.m_message = message;
		this.m_icon = icon;
	}

	/**
	 * @return the reason for the authentication warning
	 */
	public int getReason() {
		return this.m_reason;
	}

	/**
	 * @return the reason represented as a string
	 */
	public String getReasonString() {
		String reason;
		switch (this.m_reason) {
		case REASON_EASY_ACTIVATION:
			reason = "Easy Activation";
			break;
			
		default:
			reason = "Unknown authentication reason";
			break;
		}
		return reason;
	}

	/**
	 * @return authentication warning message to display to the user
	 */
	public String getMessage() {
		return this.m_message;
	}

	/**
	 * @return authentication warning icon, if applicable
	 */
	public Bitmap getIcon() {
		return this.m_icon;
	}
}
