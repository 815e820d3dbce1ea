package com.elbedor.android.lib.common.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.core.content.res.ResourcesCompat;

import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.poi.Category;

import java.util.Collection;

/**
 * Finds drawables by name (flags, continents, POI category art) and draws the pins of saved
 * places and search results for the map.
 */
public class ResourcesHelper {

	/** Pin size, border and icon size in dp. */
	private static final int PIN_DP = 32;
	/**
	 * All sizes are scaled by screen density. At density 2 the pin is 64 px, the border 4 px, the
	 * icon 40 px and the badge 24 px.
	 */
	private static final int BORDER_DP = 2;
	private static final int ICON_DP = 20;
	private static final int BADGE_DP = 12;

	/** How long each icon of a list's categories shows, and how long two fade into each other. */
	private static final int CATEGORY_ICON_MS = 2000;
	private static final int CATEGORY_FADE_MS = 500;

	private static final ResourcesHelper INSTANCE = new ResourcesHelper();

	public static ResourcesHelper getInstance() {
		return INSTANCE;
	}

	private ResourcesHelper() {
	}

	/** The drawable of that name, or the fallback when the app has none. */
	public static int getDrawableResource(Context context, String name, int fallback) {
		// getIdentifier gives 0 when the app has no drawable of that name.
		int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
		return id != 0 ? id : fallback;
	}

	/** The header art of a POI category (ic_header_cat&lt;id&gt;), or -1 when it has none. */
	public static int getPoiCategoryHeaderResource(int categoryId) {
		return getAppDrawable("ic_header_cat" + categoryId);
	}

	/** The map pin of a POI category (map_icon_&lt;id&gt;), or -1 when it has none. */
	public static int getPoiCategoryPinResource(int categoryId) {
		return getAppDrawable("map_icon_" + categoryId);
	}

	/** PoiType.CATEGORY_ID_ACCOMMODATION */
	private static final int CATEGORY_ID_ACCOMMODATION = 14;

	/**
	 * The colour of a POI category: the hotel colour for accommodation; which of the other
	 * category colours belongs to which category the code does not say, so they share one.
	 */
	public static int getPoiCategoryColor(int categoryId) {
		return categoryId == CATEGORY_ID_ACCOMMODATION ? R.color.color_poi_category_hotel : R.color.color_poi_category_travel;
	}

	/**
	 * Unlike getDrawableResource, a missing name gives -1 here, not 0, so callers of these lookups
	 * test for -1.
	 */
	private static int getAppDrawable(String name) {
		Context app = CityMaps2GoApplication.get();
		int id = app.getResources().getIdentifier(name, "drawable", app.getPackageName());
		return id != 0 ? id : -1;
	}

	/**
	 * The icons of the categories (offline category ids) one after another, each fading into the
	 * next while the drawable runs; null for no categories.
	 */
	public static Drawable createCrossfadingCategoryDrawable(Resources resources, Collection<String> categoryIds) {
		AnimationDrawable drawable = new AnimationDrawable();
		for (String id : categoryIds) {
			// Each id must be a decimal integer, or parseInt throws NumberFormatException.
			int icon = new Category(Integer.parseInt(id)).getCategoryIconDrawableResourceId();
			drawable.addFrame(ResourcesCompat.getDrawable(resources, icon, null), CATEGORY_ICON_MS);
		}
		drawable.setEnterFadeDuration(CATEGORY_FADE_MS);
		drawable.setExitFadeDuration(CATEGORY_FADE_MS);
		// An empty collection adds no frames and gives null, not an empty animation.
		return drawable.getNumberOfFrames() > 0 ? drawable : null;
	}

	/** A round pin in the list's colour with the icon on it, and a check mark once visited. */
	public Drawable getSavedPlaceDrawable(Resources resources, SavedPlaceIconId iconId) {
		return drawPin(resources, iconId.getListColor(), iconId.getIconDrawableId(),
				iconId.getPlaceVisited() ? R.drawable.list_map_icon_checkmark : 0);
	}

	/** A round pin in the category's colour with the category's icon on it. */
	public Drawable getSearchPlaceDrawable(Resources resources, SearchPlaceIconId iconId) {
		return drawPin(resources, ResourcesCompat.getColor(resources, iconId.getColorResId(), null),
				iconId.getDrawableResId(), 0);
	}

	/** Badge 0 means none. A drawable that cannot be loaded is left out of the pin. */
	private static Drawable drawPin(Resources resources, @ColorInt int color, @DrawableRes int icon, @DrawableRes int badge) {
		float density = resources.getDisplayMetrics().density;
		int size = Math.round(PIN_DP * density);
		float border = BORDER_DP * density;
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		float radius = size / 2f;
		paint.setColor(Color.WHITE);
		// The white full-size circle goes first and the coloured one over it, leaving a white ring
		// as wide as the border. In the other order the white would cover the colour.
		canvas.drawCircle(radius, radius, radius, paint);
		paint.setColor(color);
		canvas.drawCircle(radius, radius, radius - border, paint);

		int iconSize = Math.round(ICON_DP * density);
		// This centres the icon. At density 2 that is (64 - 40) / 2 = 12 px from the left and top.
		int iconLeft = (size - iconSize) / 2;
		drawDrawable(resources, icon, canvas, iconLeft, iconLeft, iconSize);
		if (badge != 0) {
			int badgeSize = Math.round(BADGE_DP * density);
			// The badge sits flush in the bottom-right corner. It is drawn after the icon, so it
			// covers the icon where they overlap.
			drawDrawable(resources, badge, canvas, size - badgeSize, size - badgeSize, badgeSize);
		}
		return new BitmapDrawable(resources, bitmap);
	}

	private static void drawDrawable(Resources resources, @DrawableRes int id, Canvas canvas, int left, int top, int size) {
		Drawable drawable;
		try {
			drawable = ResourcesCompat.getDrawable(resources, id, null);
		} catch (Resources.NotFoundException e) {
			Logger.w("ResourcesHelper.drawDrawable", "no drawable " + id, e);
			return;
		}
		if (drawable != null) {
			drawable.setBounds(left, top, left + size, top + size);
			drawable.draw(canvas);
		}
	}
}
