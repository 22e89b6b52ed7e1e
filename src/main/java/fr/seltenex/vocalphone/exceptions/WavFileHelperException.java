/*
 * Checked VocalPhoneException subtype for WAV file helper failures; the no-argument form sets a
 * fixed default message string.
 */
package fr.seltenex.vocalphone.exceptions;

public class WavFileHelperException extends VocalPhoneException {

	private static final long serialVersionUID = 4240566403192318519L;

	private static final String DEFAULT_ERROR_MESSAGE="MainRestServiceException.default.error";
	
	public WavFileHelperException() 
	{
		super(DEFAULT_ERROR_MESSAGE);
	}
	
public WavFileHelperException(String msg) 
	{
		super(msg);
	}
}
