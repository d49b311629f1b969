/*
 * Checked exception that carries a message; its constructor is package-private, so only this
 * package can create it.
 */
package com.solmetro.daf.auth;

public class DAFException extends Exception {
	private static final long serialVersionUID = -8604079586478153468L;

	DAFException(String s) {
		super(s);
	}
}
