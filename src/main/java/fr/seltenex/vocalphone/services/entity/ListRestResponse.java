/*
 * Fixes the result type to a list of strings so that Jackson can bind it.
 */
package fr.seltenex.vocalphone.services.entity;

import java.util.List;

public class ListRestResponse extends RestResponse<List<String>> {

}
