/*
 * Holds the Configuration section of a catalogue as read by Simple XML. Every value, including
 * on/off style flags, is kept as text, so callers decide how to interpret it. A missing element
 * leaves its field null, and unknown elements are ignored because the root is non-strict.
 */
package fr.seltenex.vocalphone.services.entity;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class Configuration {
	
    /**
     * The element name is fixed by the annotation, so renaming the field does not change the XML
     * mapping.
     */
    @Element(name="ValidateBeforeSend",required=false)
    private String ValidateBeforeSend;

    @Element(name="ShowSettingsForRecord",required=false)
    private String ShowSettingsForRecord;

    /**
     * Read from a Fields wrapper element whose entries become plain strings.
     */
    @ElementList(name="Fields",required=false)
    private List<String> Fields;
	
    @Element(name="ApplicationForDictaPlus", required=false)
    private String applicationForDictaPlus;
    
    @Element(name="DisplayScanButton", required=false)
    private String displayScanButton;
    
    @Element(name="TypeOfDelivery", required=false)
    private String typeOfDelivery;

	public String getValidateBeforeSend() {
		return ValidateBeforeSend;
	}

	public void setValidateBeforeSend(String validateBeforeSend) {
		ValidateBeforeSend = validateBeforeSend;
	}

	public String getShowSettingsForRecord() {
		return ShowSettingsForRecord;
	}

	public void setShowSettingsForRecord(String showSettingsForRecord) {
		ShowSettingsForRecord = showSettingsForRecord;
	}

	public List<String> getFields() {
		return Fields;
	}

	public void setFields(List<String> fields) {
		Fields = fields;
	}

	public String getApplicationForDictaPlus() {
		return applicationForDictaPlus;
	}

	public void setApplicationForDictaPlus(String applicationForDictaPlus) {
		this.applicationForDictaPlus = applicationForDictaPlus;
	}

	public String getDisplayScanButton() {
		return displayScanButton;
	}

	public void setDisplayScanButton(String displayScanButton) {
		this.displayScanButton = displayScanButton;
	}

	public String getTypeOfDelivery() {
		return typeOfDelivery;
	}

	public void setTypeOfDelivery(String typeOfDelivery) {
		this.typeOfDelivery = typeOfDelivery;
	}
}
