/*
 * A catalogue context row: a context name tied to the user id_user, found by id through isYourId.
 */
package fr.seltenex.vocalphone.models;

/**
 * A context of the imported catalogue, attached to the user id_user.
 */
public class Context implements IModel<Integer> {

	private Integer id;
	private String context;
	private Integer id_user;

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

	public String getContext() {
		return context;
	}

	public void setContext(String context) {
		this.context = context;
	}

	/**
	 * Unboxes id_user, so setId_user must have been called with a non-null value before this is
	 * read.
	 */
	public int getId_user() {
		return id_user;
	}

	public void setId_user(Integer id_user) {
		this.id_user = id_user;
	}
}
