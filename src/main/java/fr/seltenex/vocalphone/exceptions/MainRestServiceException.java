/*
 * Checked VocalPhoneException subtype for failures of the main REST service, created with a given
 * message or a fixed default string.
 */
package fr.seltenex.vocalphone.exceptions;

public class MainRestServiceException extends VocalPhoneException {

	private static final long serialVersionUID = 4240566403192318519L;
	
	private static final String DEFAULT_ERROR_MESSAGE="MainRestServiceException.default.error";
	
	public MainRestServiceException() 
	{
		super(DEFAULT_ERROR_MESSAGE);
	}
	
	public MainRestServiceException(String msg) 
	{
		super(msg);
	}
}
