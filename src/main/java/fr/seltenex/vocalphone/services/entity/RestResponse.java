/*
 * Generic envelope of a JSON reply. Jackson binds it through its setters to the keys methodeStr,
 * reasonStr and resultStr, and subclasses fix the payload type of resultStr.
 */
package fr.seltenex.vocalphone.services.entity;

public class RestResponse<T> {

	private String methodeStr;
	private String reasonStr;
	private T resultStr;

	public String getMethodeStr() {
		return methodeStr;
	}

	public void setMethodeStr(String methodeStr) {
		this.methodeStr = methodeStr;
	}

	public T getResultStr() {
		return resultStr;
	}

	public void setResultStr(T resultStr) {
		this.resultStr = resultStr;
	}

	public String getReasonStr() {
		return reasonStr;
	}

	public void setReasonStr(String reasonStr) {
		this.reasonStr = reasonStr;
	}
	
}
