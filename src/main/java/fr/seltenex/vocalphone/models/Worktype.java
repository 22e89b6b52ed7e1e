/*
 * Serves two sources: rows read back through WorktypeDao, and elements of the catalogue's
 * Worktypes list read by simple-xml, where strict=false lets unmapped elements pass and every
 * mapped element may be missing.
 */
package fr.seltenex.vocalphone.models;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A worktype of the imported catalogue; also read by simple-xml from the catalogue's Worktypes
 * list.
 */
@Root(name="Worktype", strict=false)
public class Worktype implements IModel<Integer> {

	private Integer id;

	/**
	 * Read as a number: <Duree>5</Duree> gives 5, and a missing element leaves the field null.
	 */
	@Element(name="Duree", required=false)
	private Integer duree;

	@Element(name="Name", required=false)
	private String name;

	@Element(name="Secretary", required=false)
	private String secretary;

	@Element(name="Tracage", required=false)
	private String tracage;

	@Element(name="Type", required=false)
	private String type;

	@Override
	public Boolean isYourId(Integer key) {
		return id != null && id.equals(key);
	}

	@Override
	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getDuree() {
		return duree;
	}

	public void setDuree(Integer duree) {
		this.duree = duree;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSecretary() {
		return secretary;
	}

	public void setSecretary(String secretary) {
		this.secretary = secretary;
	}

	public String getTracage() {
		return tracage;
	}

	public void setTracage(String tracage) {
		this.tracage = tracage;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
