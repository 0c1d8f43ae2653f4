package jp.co.belvedex.adapters;

/**
 * Interface of a section. Section is a group of items.
 * 
 */
public interface Section<T> {

	/**
	 * Returns the number of items in this section.
	 * 
	 * @return the number of items
	 */
	public int getCount();

	/**
	 * Returns the object of specified position.
	 * 
	 * @param index
	 *            position of an object you want
	 * @return the object
	 */
	public T getObjectAt(int index);

	/**
	 * Returns the title of this section.
	 * 
	 * @return the title
	 */
	public String getTitle();
}
