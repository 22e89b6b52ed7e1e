/*
 * Checked VocalPhoneException subtype for sound helper failures, built with either a caller
 * message or a fixed default message.
 */
package fr.seltenex.vocalphone.exceptions;

public class SoundHelperException extends VocalPhoneException {

	private static final long serialVersionUID = 4797604901839638896L;

	private final static String DEFAULT_ERROR_MESSAGE="SoundHelperException.default.error";
	
	public SoundHelperException() 
	{
		super(DEFAULT_ERROR_MESSAGE);
	}
	
	public SoundHelperException(String msg) 
	{
		super(msg);
	}

}
