/*
 * Checked base class that most exceptions in this package extend; each constructor passes a given
 * message or a fixed default string to Exception.
 */
package fr.seltenex.vocalphone.exceptions;

public class VocalPhoneException extends Exception {
	
	private static final long serialVersionUID = 7674696092598175219L;

	private final static String DEFAULT_ERROR_MESSAGE="VocalPhoneException.default.error";
	
	public VocalPhoneException() 
	{
		super(DEFAULT_ERROR_MESSAGE);
	}
	
	public VocalPhoneException(String msg) 
	{
		super(msg);
	}
}
