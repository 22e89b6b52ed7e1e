package fr.seltenex.vocalphone.exceptions;

/**
 * Thrown by HttpHelper when the server answers with a status of 400 or above.
 */
public class HttpHelperStatusNotOkException extends RequestHelperException {

	private static final long serialVersionUID = 2518826021455361409L;

	private int httpStatusCode;
	private String response;

	public HttpHelperStatusNotOkException()
	{
		super("httphelper.status.not.ok.error");
	}

	public void setHttpStatusCode(int httpStatusCode) {
		this.httpStatusCode = httpStatusCode;
	}

	public void setResponse(String response) {
		this.response = response;
	}
}
