/*
 * Base for the XML export records, holding the shared input channel constant and the fallback used
 * for empty identification values.
 */
package fr.seltenex.vocalphone.services.entity;

/**
 * Classe globale des objets XML a envoyer
 *
 */
public abstract class XmlToSend {
	protected static final String INPUT_CHANNEL_VALUE = "MobileDevice";
	protected static final String INDENT_VALUE_BY_DEF = "Dictee iPhone";

	protected String getIndentValueForXML(final String indentValue){
		if(indentValue == null || indentValue.length() <= 0){
			return INDENT_VALUE_BY_DEF;
		}
		return indentValue;
	}
}
