/*
 * Holds one dictation parameter as a public label and value pair.
 */
package fr.seltenex.vocalphone;

public class DicteeParam {
    public String label;
    public String value;
}
