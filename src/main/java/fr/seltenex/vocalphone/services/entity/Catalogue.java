/*
 * Maps the Catalogue XML fetched by getCatalogue onto Java fields with the Simple XML library. The
 * root is non-strict, so unknown elements are skipped. Every element is optional, so an absent one
 * leaves its field null.
 */
package fr.seltenex.vocalphone.services.entity;

import fr.seltenex.vocalphone.models.Worktype;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="Catalogue", strict=false)
public class Catalogue {

    @Element(name="numeroIcare", required=false)
	private String numeroIcare;
	
	@ElementList(name="LoginUserInfos", required=false)
	private List<LoginUserInfo> loginUserInfos;

	/**
	 * Inline: repeated Worktype text elements sit directly under the root with no wrapper, unlike
	 * worktypes below.
	 */
	@ElementList(entry="Worktype", inline=true, required=false)
	private List<String> worktype;
	
	@Element(name="Configuration", required=false)
	private Configuration configuration;
	
    /**
     * Wrapped in a Worktypes element and bound to the Worktype model instead of plain strings.
     */
    @ElementList(name="Worktypes", required=false)
	private List<Worktype> worktypes;
	
	public String getNumeroIcare() {
		return numeroIcare;
	}

	public void setNumeroIcare(String numeroIcare) {
		this.numeroIcare = numeroIcare;
	}

	public List<LoginUserInfo> getLoginUserInfos() {
		return loginUserInfos;
	}

	public void setLoginUserInfos(List<LoginUserInfo> loginUserInfos) {
		this.loginUserInfos = loginUserInfos;
	}

	public List<String> getWorktype() {
		return worktype;
	}

	public void setWorktype(List<String> worktype) {
		this.worktype = worktype;
	}

	public Configuration getConfiguration() {
		return configuration;
	}

	public void setConfiguration(Configuration configuration) {
		this.configuration = configuration;
	}

	public List<Worktype> getWorktypes() {
		return worktypes;
	}

	public void setWorktypes(List<Worktype> worktypes) {
		this.worktypes = worktypes;
	}
}
