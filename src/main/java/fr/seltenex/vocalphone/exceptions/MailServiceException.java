/*
 * Checked VocalPhoneException subtype for mail service failures, carrying either a caller message
 * or a fixed default message string.
 */
package fr.seltenex.vocalphone.exceptions;

public class MailServiceException extends VocalPhoneException {

	private static final long serialVersionUID = 4240566403192318519L;
	
	private static final String DEFAULT_ERROR_MESSAGE="MailServiceException.default.error";
	
	public MailServiceException() 
	{
		super(DEFAULT_ERROR_MESSAGE);
	}
	
	public MailServiceException(String msg) 
	{
		super(msg);
	}
}
