/*
 * Checked exception for catalogue import errors; it extends Exception directly, so a handler for
 * VocalPhoneException does not catch it.
 */
package fr.seltenex.vocalphone.exceptions;

public class ImportCatalogueHelperException extends Exception {
	
	private static final long serialVersionUID = 8494047990379285379L;

	private final static String DEFAULT_ERROR_MESSAGE="ImportCatalogueHelperException.default.error";
	
	public ImportCatalogueHelperException() 
	{
		super(DEFAULT_ERROR_MESSAGE);
	}
	
	public ImportCatalogueHelperException(String msg) 
	{
		super(msg);
	}
}
