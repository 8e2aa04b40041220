/*
 * Server error carrying its own message string, which getMessage returns instead of the one kept
 * by Exception.
 */
package com.bratero.shop.model;

/**
 * Class holding an error rendered by the servers in response to a request.
 * 
 */

public class FZException extends Exception {
	private static final long serialVersionUID = -2250958831480222541L;
	protected String _message = "";

	public FZException() {
		super();
	}

	public FZException(String message) {
		super();
		_message = message;
	}

	@Override
	public String getMessage() {
		return _message;
	}

	public FZException addMessage(String prefix) {
		// "Load" put before "timeout" gives "Load timeout". The method returns this, so calls can
		// chain.
		_message = prefix + " " + _message;
		return this;
	}
}
