/*
 * Groups food photos by their title text. Photos with a null or empty title share one bucket under
 * the empty-string key. Each section is titled with its first photo's title, which equals the key
 * of every photo in that bucket.
 */
package jp.co.belvedex.adapters;

import android.database.Cursor;

import java.util.List;

import jp.co.belvedex.data.food.FoodPhoto;
import jp.co.belvedex.sqlite.AbstractDao;

public class PhotoTitleCategorizer extends Categorizer<FoodPhoto> {

    private final AbstractDao<FoodPhoto> dao;

    public PhotoTitleCategorizer(AbstractDao<FoodPhoto> dao) {
        this.dao = dao;
    }

    @Override
    public FoodPhoto getObject(Cursor c) {
        return dao.getObject(c);
    }

    @Override
    public String getSectionKey(FoodPhoto foodPhoto) {
        String key = null;
        if (foodPhoto != null) {
            final String title = foodPhoto.getTitle();
            // Null and empty titles both map to "", so they end up in the same section. Only a
            // null photo gives a null key.
            if ((title != null) && (title.length() > 0)) {
                key = title;
            } else {
                key = "";
            }
        }
        return key;
    }

    @Override
    public Section<FoodPhoto> createSection(List<FoodPhoto> list) {
        // The placeholder title appears only for an empty list, which getSectionSet never passes.
        final FoodPhoto item = (list.size() > 0)? list.get(0) : null;
        String title = "no photos in section";
        if (item != null) {
            final String photoTitle = item.getTitle();
            // This matches the rule in getSectionKey, so a section of untitled photos gets "" as
            // its title.
            if ((photoTitle != null) && (photoTitle.length() > 0)) {
                title = photoTitle;
            } else {
                title = "";
            }
        }
        return new ListSection<FoodPhoto>(list, title);
    }
}
