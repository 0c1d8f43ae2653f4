/*
 * Groups food photos by the time each was taken, formatted with the given pattern in the zone
 * ApiUtils.TIMEZONE_DIARY_DATE. Each section is titled with that same formatted string, so its
 * title equals the key shared by its photos.
 */
package jp.co.belvedex.adapters;

import android.database.Cursor;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import jp.co.belvedex.api.ApiUtils;
import jp.co.belvedex.data.food.FoodPhoto;
import jp.co.belvedex.sqlite.AbstractDao;

public class PhotoDateCategorizer extends Categorizer<FoodPhoto> {

    private final SimpleDateFormat fmt;
    private final AbstractDao<FoodPhoto> dao;

    public PhotoDateCategorizer(AbstractDao<FoodPhoto> dao, String pattern) {
        this.dao = dao;
        // One formatter builds both the key and the title, which is why they always match.
        fmt = new SimpleDateFormat(pattern, Locale.getDefault());
        // The zone set here, not the device default, decides which formatted date a photo taken
        // near midnight falls under.
        fmt.setTimeZone(ApiUtils.TIMEZONE_DIARY_DATE);
    }

    @Override
    public FoodPhoto getObject(Cursor c) {
        return dao.getObject(c);
    }

    @Override
    public String getSectionKey(FoodPhoto foodPhoto) {
        String key = null;
        // A null photo gives a null key, which Categorizer keeps as a bucket of its own.
        if (foodPhoto != null) {
            key = fmt.format(foodPhoto.getTakenAt());
        }
        return key;
    }

    @Override
    public Section<FoodPhoto> createSection(List<FoodPhoto> list) {
        // An empty list gets the fixed placeholder title; buckets from getSectionSet always hold
        // at least one photo.
        final FoodPhoto item = (list.size() > 0)? list.get(0) : null;
        String title = "no photos in section";
        if (item != null) {
            title = fmt.format(item.getTakenAt());
        }
        return new ListSection<FoodPhoto>(list, title);
    }
}
