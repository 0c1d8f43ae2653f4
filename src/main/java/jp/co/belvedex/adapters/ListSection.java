/*
 * Holds a copied list of items and a title as a Section. createSingleSectionList wraps one list as
 * the only entry of a section list, ready for setSections.
 */
package jp.co.belvedex.adapters;

import java.util.ArrayList;
import java.util.List;

/**
 * Section implemented by ArrayList.
 * 
 */
public class ListSection<T> implements Section<T> {

	private final ArrayList<T> list;
	private final String title;

	public ListSection(List<T> items, String title) {
		// The copy means later changes to the caller's list do not alter getCount or getObjectAt.
		list = new ArrayList<T>(items);
		this.title = title;
	}

	public int getCount() {
		return list.size();
	}

	public T getObjectAt(int index) {
		return list.get(index);
	}

	public String getTitle() {
		return title;
	}

	public static <Type> List<Section<Type>> createSingleSectionList(
			List<Type> list, String title) {
		Section<Type> section = new ListSection<Type>(list, title);
		List<Section<Type>> sections = new ArrayList<Section<Type>>();
		sections.add(section);
		return sections;
	}
}
