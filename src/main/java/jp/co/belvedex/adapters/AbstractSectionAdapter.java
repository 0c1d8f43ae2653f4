package jp.co.belvedex.adapters;

import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Basic adapter class with multiple sections.
 * 
 */
public abstract class AbstractSectionAdapter<T> extends BaseAdapter implements
		ListAdapter {

	private final List<Section<T>> sections;
	private int totalCount;

	public AbstractSectionAdapter() {
		totalCount = 0;
		sections = new ArrayList<Section<T>>();
	}

	public final synchronized Section<T> getSection(int sectionIndex) {
		return sections.get(sectionIndex);
	}

	public final synchronized int getSectionCount() {
		return sections.size();
	}

	public synchronized void addSection(Section<T> section) {
		sections.add(section);
		totalCount = calcTotalCount();
	}

	public synchronized void setSections(List<Section<T>> sectionList) {
		sections.clear();
		sections.addAll(sectionList);
		totalCount = calcTotalCount();
	}

	public synchronized void removeAllSections() {
		sections.clear();
		totalCount = 0;
	}

	@Override
	public final synchronized int getCount() {
		return totalCount;
	}

	/**
	 * This method will be called after adding sections.<br>
	 * You have to implement this method to calculate the number of total items
	 * count.
	 * 
	 * @return the number of total items
	 */
	protected abstract int calcTotalCount();
}
