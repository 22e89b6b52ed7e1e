/*
 * FileHelperException subtype for a missing file; handlers for FileHelperException also receive
 * it, and the no-argument form sets a default message.
 */
package fr.seltenex.vocalphone.exceptions;

public class FileHelperFileNotFoundException extends FileHelperException {
	
	private static final long serialVersionUID = -5091116581027313077L;

	private final static String DEFAULT_ERROR_MESSAGE="FileHelperFileNotFoundException.default.error";
	
	public FileHelperFileNotFoundException() 
	{
		super(DEFAULT_ERROR_MESSAGE);
	}
	
	public FileHelperFileNotFoundException(String msg) 
	{
		super(msg);
	}
}
