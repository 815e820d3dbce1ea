package com.elbedor.android.lib.poi;

import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.ResourcesHelper;
import com.elbedor.android.lib.maps.PoiProvider;
import com.elbedor.android.lib.maps.PoiType;

/**
 * The category a place is shown under: a first-level category of the maps' category names
 * (offline category id), named in the user's language, with the category art that R names by
 * that id (ic_cat&lt;id&gt;, map_icon_&lt;id&gt;, map_icon_sm_&lt;id&gt;, ic_header_cat&lt;id&gt;).
 */
public class Category {

	/** The groups of categories that a search can ask for. */
	public enum PredefinedAbstractCategory {
		PROFESSIONAL_AND_OTHER_PLACES, FOOD, NIGHTLIFE_SPOT, OUTDOOR_AND_RECREATION, ARTS_AND_ENTERTAINMENT, WIKI
	}

	private final int id;

	/**
	 * The id also names the category's drawables, see drawable().
	 */
	public Category(int offlineCategoryId) {
		this.id = offlineCategoryId;
	}

	/** Null for a category the category names do not have. */
	public String getLocalizedName() {
		// Looked up at the first level, matching the first-level ids this class holds.
		PoiType type = PoiProvider.getInstance().getPoiType(id, 1);
		return type != null ? type.getCat1() : null;
	}

	public int getCategoryIconDrawableResourceId() {
		return drawable("ic_cat", R.drawable.emptycat);
	}

	public int getNewCategoryIconDrawableResourceId() {
		return drawable("map_icon_", R.drawable.category_map_icon);
	}

	public int getPhotoPlaceholderDrawableResourceId() {
		return drawable("ic_header_cat", R.drawable.poi_header_placeholder);
	}

	/** The icon on a saved place's pin when its list shows categories. */
	public int getSavedPlaceCategoryIconDrawableResourceId() {
		return drawable("map_icon_sm_", R.drawable.category_map_icon);
	}

	/** The icon on a search result's pin, which has the category's colour. */
	public int getPlaceCategoryIconDrawableResourceId() {
		// Uses the same small pin icon as saved places.
		return getSavedPlaceCategoryIconDrawableResourceId();
	}

	public int getColorResourceId() {
		return ResourcesHelper.getPoiCategoryColor(id);
	}

	/** The zoom level a place is shown at on the map. */
	public double getDefaultZoomLevel() {
		return 17;
	}

	private int drawable(String prefix, int fallback) {
		// The resource name is prefix plus id, e.g. "map_icon_" and id 12 give "map_icon_12". The
		// fallback is passed for ids without such a drawable.
		return ResourcesHelper.getDrawableResource(CityMaps2GoApplication.get(), prefix + id, fallback);
	}

	@Override
	public boolean equals(Object o) {
		// Equal by id alone, so separate instances for one category are interchangeable as keys.
		return o instanceof Category && ((Category) o).id == id;
	}

	@Override
	public int hashCode() {
		return id;
	}
}
