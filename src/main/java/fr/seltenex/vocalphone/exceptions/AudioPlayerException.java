/*
 * Checked VocalPhoneException subtype for audio playback failures; the no-argument form uses a
 * fixed default message string.
 */
package fr.seltenex.vocalphone.exceptions;

public class AudioPlayerException extends VocalPhoneException {
	
	private static final long serialVersionUID = -1210825219002805833L;

	private final static String DEFAULT_ERROR_MESSAGE="AudioPlayerException.default.error";
	
	public AudioPlayerException() 
	{
		super(DEFAULT_ERROR_MESSAGE);
	}
	

	public AudioPlayerException(String message) 
	{
		super(message);
	}
}
