/*
 * Checked VocalPhoneException subtype for request helper failures; the no-argument constructor
 * supplies a fixed default message string instead.
 */
package fr.seltenex.vocalphone.exceptions;

public class RequestHelperException extends VocalPhoneException {
	
	private static final long serialVersionUID = -5091116581027313077L;

	private final static String DEFAULT_ERROR_MESSAGE="RequestHelperException.default.error";
	
	public RequestHelperException() 
	{
		super(DEFAULT_ERROR_MESSAGE);
	}
	
	public RequestHelperException(String msg)
	{
		super(msg);
	}
}
