/*
 * Abstract tab fragment that shows a list of named entries supplied by its subclass and starts the
 * matching Intent when one is tapped. Names are collected once, in index order, when the view is
 * created, so a row's position is also its index.
 */
package jp.co.belvedex.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import jp.co.belvedex.cal.R;

/**
 * Lists the subclass's activities by name; a tap starts the chosen one.
 */
public abstract class OtherTabFragment extends NavigatedFragment {

	protected abstract int getActivityCount();

	protected abstract String getActivityName(int index);

	protected abstract Intent getStartActivityIntent(int index);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view returned by the superclass is discarded, and the inflated ListView becomes this
		// fragment's view.
		super.onCreateView(inflater, container, savedInstanceState);

		ListView list = (ListView) inflater.inflate(R.layout.fragment_other_tab, container, false);
		List<String> names = new ArrayList<String>();
		// getActivityCount is called on every pass, so the subclass must return the same count
		// throughout.
		for (int i = 0; i < getActivityCount(); i++) {
			names.add(getActivityName(i));
		}
		list.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.othertab_list_item, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 2, for example, asks the subclass for getStartActivityIntent(2).
				startActivity(getStartActivityIntent(position));
			}
		});
		return list;
	}
}
