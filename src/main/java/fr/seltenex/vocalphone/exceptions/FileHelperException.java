/*
 * Checked VocalPhoneException subtype for file operation failures; it is also the parent of the
 * file-not-found variant, so catching it covers both.
 */
package fr.seltenex.vocalphone.exceptions;

public class FileHelperException extends VocalPhoneException {
	
	private static final long serialVersionUID = -5091116581027313077L;

	private final static String DEFAULT_ERROR_MESSAGE="FileHelperException.default.error";
	
	public FileHelperException() 
	{
		super(DEFAULT_ERROR_MESSAGE);
	}
	
	public FileHelperException(String msg) 
	{
		super(msg);
	}
}
