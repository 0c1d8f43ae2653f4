/*
 * Shows a list of items in a container by keeping one inflated view per item slot and reusing the
 * views. Each change to the item list goes through reloadViews, which only grows the view pool,
 * configures the visible slots in order and hides the leftovers. Subclasses supply the layout and
 * bind each item to its view.
 */
package jp.co.belvedex.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemViewManager<ObjectType> {
	
	private static final boolean ENABLE_LOG = true;
	private static final boolean LOG = ENABLE_LOG && false;
    
    private final LayoutInflater inflater;
    private final ViewGroup containerView;
    private final List<ObjectType> items = new ArrayList<ObjectType>();
    private final List<View> itemViews = new ArrayList<View>();
    
    public ItemViewManager(Context context, ViewGroup container) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        containerView = container;
    }
    
    protected final ViewGroup getContainer() {
    	return containerView;
    }
    
    /**
     * item must be non-null, since toString is called for the log message.
     */
    public final void addItem(ObjectType item) {
    	log(String.format("adding an item %s", item.toString()));
        items.add(item);
        reloadViews();
    }
    
    public final boolean removeItem(ObjectType item) {
    	log(String.format("removing an item %s", item.toString()));
        // Removes the first equal item; nothing is reloaded if none matched.
        boolean r = items.remove(item);
        if( r ) reloadViews();
        return r;
    }
    
    public final void removeAllItems() {
    	log(String.format("removing all items %s", items.toString()));
    	if( !items.isEmpty() ) {
    		items.clear();
    		reloadViews();
    	}
    }
    
    public final void setItems(List<ObjectType> list) {
        items.clear();
        // Copies the list's contents, so later changes to the caller's list have no effect.
        items.addAll(list);
        reloadViews();
    }
    
    protected abstract void configureItemView( View v, ObjectType item, int index );
    
    protected abstract int itemLayoutId();
    
    /**
     * Called once per view, after it is attached to the container.
     */
    protected void onInflateItemView( View itemView, ViewGroup container ) { };
    
    public final void reloadViews() {
        log(String.format("reloading views, %d views instanciated before updates.", itemViews.size()));
        
        // Views are never removed: e.g. with 3 views and 1 item, view 0 is configured and views 1
        // and 2 become GONE; a later list of 4 items inflates just one more.
        int viewCount = itemViews.size();
        for (int i=viewCount; i<items.size(); i++) {
        	// attachToRoot false lets the container's layout params apply while the view is added
        	// explicitly below.
        	View itemView = inflater.inflate(itemLayoutId(),	containerView, false);
            containerView.addView(itemView);
            onInflateItemView(itemView, containerView);
            itemViews.add(itemView);
        }
        
        int i=0;
        for (; i<items.size(); i++) {
            View itemView = itemViews.get(i);
            itemView.setVisibility(View.VISIBLE);
            configureItemView(itemView, items.get(i), i);
        }
        
        for (; i<itemViews.size(); i++) {
            itemViews.get(i).setVisibility(View.GONE);
        }
        
        log(String.format("reloaded views, %d items exists, %d views instanciated.", items.size(), itemViews.size()));
    }
    
    private void log(String msg) {
    }
}
