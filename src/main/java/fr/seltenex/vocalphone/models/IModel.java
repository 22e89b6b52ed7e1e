package fr.seltenex.vocalphone.models;

/**
 * This interface model for general purpose
 * 
 */
public interface IModel<TKey> {
	/**
	 * Tell whether the given key identifies this model
	 *  
	 * @param id : the key to compare with the identifier of the model
	 * @return true if the key identifies this model
	 */
	public Boolean isYourId(TKey id);

	/**
	 * Return the id
	 * @return the id
	 */
	public TKey getId();

}
