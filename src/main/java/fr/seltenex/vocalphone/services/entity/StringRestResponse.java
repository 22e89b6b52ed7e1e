/*
 * Binds resultStr as text, for replies that carry a status or a document.
 */
package fr.seltenex.vocalphone.services.entity;

public class StringRestResponse extends RestResponse<String> {

}
