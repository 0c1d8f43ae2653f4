/*
 * Registers the seven record types this database holds and builds a DAO for each on request, every
 * DAO constructed with this helper. getClasses lists the types, and getDao matches a requested
 * class against the same set, so adding a record type means touching both methods.
 */
package com.example.remoteobject;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import jp.co.belvedex.data.food.FoodPhoto;
import jp.co.belvedex.data.food.FoodPhotoDao;
import jp.co.belvedex.data.food.FoodTag;
import jp.co.belvedex.data.food.FoodTagDao;
import jp.co.belvedex.data.image.LogImage;
import jp.co.belvedex.data.image.LogImageDao;
import jp.co.belvedex.data.menu.Menu;
import jp.co.belvedex.data.menu.MenuDao;
import jp.co.belvedex.feature.ImageFeature;
import jp.co.belvedex.feature.ImageFeatureDao;
import jp.co.belvedex.remote.Location;
import jp.co.belvedex.remote.LocationDao;
import jp.co.belvedex.remote.RawData;
import jp.co.belvedex.remote.RawDataDao;
import jp.co.belvedex.sqlite.AbstractDao;
import jp.co.belvedex.sqlite.AbstractOpenHelper;
import jp.co.belvedex.sqlite.AbstractRecord;

/**
 * Maps each record class to a DAO bound to this helper. Used with the record types from the belvedex
 * packages.
 */
public class DefaultHelper extends AbstractOpenHelper {

	public DefaultHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}
	
	@Override
	protected <T extends AbstractRecord<T>> AbstractDao<T> getDao(
			final Class<T> clazz) {
		
		// Each branch compares class identity, so a subclass of a listed record matches nothing. A
		// class outside the list leaves dao null, and null is returned. A new DAO is built on
		// every call and none is cached.
		AbstractDao<T> dao = null;
		if( clazz == Location.class ){
			// The unchecked cast holds because the branch has already matched clazz to this DAO's
			// record type.
			dao = (AbstractDao<T>) new LocationDao(this);
		}
		if( clazz == RawData.class ){
			dao = (AbstractDao<T>) new RawDataDao(this);
		}
		
				
		if (clazz == FoodPhoto.class) {
			dao = (AbstractDao<T>) new FoodPhotoDao(this);
		}
		if (clazz == FoodTag.class) {
			dao = (AbstractDao<T>) new FoodTagDao(this);
		}
		if (clazz == Menu.class) {
			dao = (AbstractDao<T>) new MenuDao(this);
		}
			
		if (clazz == LogImage.class) {
			dao = (AbstractDao<T>) new LogImageDao(this);
		}
		if (clazz == ImageFeature.class) {
			dao = (AbstractDao<T>) new ImageFeatureDao(this);
		}
		
		return dao;
	}

	@Override
	protected List<Class<? extends AbstractRecord<?>>> getClasses() {

		// A new list is built on each call, so a caller may modify it without changing what later
		// calls return.
		List<Class<? extends AbstractRecord<?>>> classes = new ArrayList<Class<? extends AbstractRecord<?>>>();
		classes.add(Location.class);
		classes.add(RawData.class);
		classes.add(FoodPhoto.class);
		classes.add(FoodTag.class);
		classes.add(Menu.class);
		classes.add(LogImage.class);
		classes.add(ImageFeature.class);
		return classes;
	}

}
