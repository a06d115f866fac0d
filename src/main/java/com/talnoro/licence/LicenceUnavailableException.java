package com.talnoro.licence;

/**
 * Thrown when a licence, or the licence control that hands it out, cannot be had.
 */
public class LicenceUnavailableException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public LicenceUnavailableException(String message) {
		super(message);
	}

	public LicenceUnavailableException(Throwable cause) {
		super(cause);
	}

	public LicenceUnavailableException(String message, Throwable cause) {
		super(message, cause);
	}
}
