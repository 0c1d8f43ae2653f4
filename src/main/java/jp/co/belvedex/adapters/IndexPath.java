package jp.co.belvedex.adapters;

/**
 * Index object to specify an item.
 * 
 */
public class IndexPath {
	public static final int ROW_INDEX_HEADER = -1;

	public int section;
	public int row;

	public IndexPath(int section, int row) {
		this.section = section;
		this.row = row;
	}
}
