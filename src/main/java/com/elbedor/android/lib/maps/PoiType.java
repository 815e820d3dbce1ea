/*
 * Describes a POI type and up to three category levels, built either from database columns or from
 * a search-index category record. Names, icons, colours and map overlays are resolved through the
 * chain of parent types that the PoiProvider singleton looks up by id. The list icon is cached in
 * image_id, which is computed lazily and where 0 means not yet resolved.
 */
package com.elbedor.android.lib.maps;

import android.content.Context;
import android.content.res.Resources;

import com.elbedor.algolia.model.MapObjectCategoriesIndexable;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.Language;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.common.helpers.ResourcesHelper;
import com.elbedor.android.maprenderergl.entities.Overlay;

public class PoiType {

    public static final int CATEGORY_ID_HISTORY_AND_PEOPLE = 29;
    public static final int CATEGORY_ID_MISC_INFO = 30;

    /**
     * getOverlayType maps this root id to its own overlay.
     */
    public static final int CATEGORY_ID_ACCOMMODATION = 14;

    private Language lang;
    private int obj_type_id;
    private int sort_order;
    private int do_not_show_in_list;
    private int force_own_category;
    private int cat1_id;
    private int cat1_sort_order;
    private String cat1;
    private String cat1_plural;
    private int cat1_do_not_show_in_list;
    private int cat1_force_own_category;
    private int cat2_id;
    private int cat2_sort_order;
    private String cat2;
    private String cat2_plural;
    private int cat2_do_not_show_in_list;
    private int cat2_force_own_category;
    private String cat3;
    private String cat3_plural;
    private int parent_id;
    private int image_id;

    /**
     * The icon is resolved eagerly at the end of construction, with parent_id set to 0.
     */
    public PoiType(Language language, int type_id, int sort_order, int do_not_show_in_list, int force_own_category, int cat1_id, int cat1_sort_order, String cat1, String cat1_plural, int cat1_do_not_show_in_list, int cat1_force_own_category, int cat2_id, int cat2_sort_order, String cat2, String cat2_plural, int cat2_do_not_show_in_list, int cat2_force_own_category, String cat3, String cat3_plural) {
        this.lang = language;
        this.obj_type_id = type_id;
        this.sort_order = sort_order;
        this.do_not_show_in_list = do_not_show_in_list;
        this.force_own_category = force_own_category;
        this.cat1_id = cat1_id;
        this.cat1_sort_order = cat1_sort_order;
        this.cat1 = cat1;
        this.cat1_plural = cat1_plural;
        this.cat1_do_not_show_in_list = cat1_do_not_show_in_list;
        this.cat1_force_own_category = cat1_force_own_category;
        this.cat2_id = cat2_id;
        this.cat2_sort_order = cat2_sort_order;
        this.cat2 = cat2;
        this.cat2_plural = cat2_plural;
        this.cat2_do_not_show_in_list = cat2_do_not_show_in_list;
        this.cat2_force_own_category = cat2_force_own_category;
        this.cat3 = cat3;
        this.cat3_plural = cat3_plural;
        this.parent_id = 0;
        // image_id must be 0 before the call below, or the lookup would be skipped. With parent_id
        // 0, a placeholder icon is replaced by the icon of type 0.
        this.image_id = 0;
        image_id = getDrawableResource();
    }

    /**
     * Only cat1 and the parent come from the index record, and the icon is left unresolved until
     * first asked for. Integer.valueOf throws NumberFormatException if tagID is not a decimal
     * integer.
     */
    public PoiType(MapObjectCategoriesIndexable category) {
        this.lang = DeviceHelper.getCurrentLanguage();
        this.obj_type_id = 0;
        this.do_not_show_in_list = 0;
        this.force_own_category = 0;
        this.cat1_id = Integer.valueOf(category.tagID);
        this.cat1 = category.categoryName;
        this.cat1_sort_order = 0;
        this.cat1_plural = null;
        this.cat1_do_not_show_in_list = 0;
        this.cat1_force_own_category = 0;
        this.cat2_id = 0;
        this.cat2_sort_order = 0;
        this.cat2 = null;
        this.cat2_plural = null;
        this.cat2_do_not_show_in_list = 0;
        this.cat2_force_own_category = 0;
        this.cat3 = null;
        this.cat3_plural = null;
        this.parent_id = category.parentID;
        this.image_id = 0;
        this.sort_order = 0;
    }

    public boolean isListable() {
        // Only the value 1 hides the type. Any other flag value, such as 0 or 2, keeps it
        // listable.
        return do_not_show_in_list != 1 && cat1_do_not_show_in_list != 1 && cat2_do_not_show_in_list != 1;
    }

    public int getObj_type_id() {
        return obj_type_id;
    }

    public int getSort_order() {
        return sort_order;
    }

    public int getDo_not_show_in_list() {
        return do_not_show_in_list;
    }

    public int getForce_own_category() {
        return force_own_category;
    }

    public int getCat1_id() {
        return cat1_id;
    }

    public int getCat1_sort_order() {
        return cat1_sort_order;
    }

    public String getCat1() {
        return cat1;
    }

    public String getCat1_plural() {
        return cat1_plural;
    }

    public int getCat1_do_not_show_in_list() {
        return cat1_do_not_show_in_list;
    }

    public int getCat1_force_own_category() {
        return cat1_force_own_category;
    }

    public int getCat2_id() {
        return cat2_id;
    }

    public int getCat2_sort_order() {
        return cat2_sort_order;
    }

    public String getCat2() {
        return cat2;
    }

    public String getCat2_plural() {
        return cat2_plural;
    }

    public int getCat2_do_not_show_in_list() {
        return cat2_do_not_show_in_list;
    }

    public int getCat2_force_own_category() {
        return cat2_force_own_category;
    }

    public String getCat3() {
        return cat3;
    }

    public String getCat3_plural() {
        return cat3_plural;
    }

    public int getParent_id() {
        return parent_id;
    }

    public String getName() {
        // The most specific non-empty name wins: cat3, then cat2. Otherwise cat1 is returned, even
        // if it is null or empty.
        if(cat3 != null && cat3.length() != 0) {
            return cat3;
        }
        else if(cat2 != null && cat2.length() != 0) {
            return cat2;
        }
        return cat1;
    }

    public int getDrawableResource() {
        // 0 counts as uncached, so a resolved id of 0 would be looked up again on every call.
        if(image_id == 0) {
            int id = PoiProvider.getInstance().getCategoryImage(cat1_id);

            // The placeholder emptycat defers to the parent type's icon, which may recurse further
            // up the chain. A parent id of -1 ends the climb and keeps the placeholder.
            if (id == R.drawable.emptycat && parent_id != -1) {
                id = PoiProvider.getInstance().getPoiType(parent_id).getDrawableResource();
            }

            image_id = id;
        }

        return image_id;
    }

    public int getDrawableResource(Context context) {
        return getDrawableResource();
    }

    /**
     * The icon of the type's category at a level (1 and 2 the category levels, 3 the type): the
     * categories below the first level show the icon of their first-level category.
     */
    public int getDrawableResource(Context context, int level) {
        // Both arguments are ignored: every level gets the same icon as getDrawableResource().
        return getDrawableResource();
    }

    /** The id of the type's category at a level: 1 cat1, 2 cat2, 3 the type itself; 0 for the whole map. */
    public int getCategoryId(int level) {
        switch (level) {
            case 1:
                return cat1_id;
            case 2:
                return cat2_id;
            case 3:
                return obj_type_id;
            default:
                return 0;
        }
    }

    /** The name of the type's category at a level (as getCategoryId), in the plural where there is one. */
    public String getCategoryName(int level) {
        String singular;
        String plural;
        switch (level) {
            case 1:
                singular = cat1;
                plural = cat1_plural;
                break;
            case 2:
                singular = cat2;
                plural = cat2_plural;
                break;
            case 3:
                singular = cat3;
                plural = cat3_plural;
                break;
            default:
                // Levels other than 1 to 3 use the most specific name from getName.
                return getName();
        }
        // An empty plural falls back to the singular: cat1 "Museum" with cat1_plural "" gives
        // "Museum".
        return plural != null && plural.length() != 0 ? plural : singular;
    }

    public int getHeaderDrawableResource() {
        int headerPinID = ResourcesHelper.getPoiCategoryHeaderResource(cat1_id);

        // -1 means cat1 has no header resource. The parent type is then asked, recursing until one
        // is found or a parent id of -1 is reached.
        if (headerPinID == -1 && parent_id != -1) {
            headerPinID = PoiProvider.getInstance().getPoiType(parent_id).getHeaderDrawableResource();
        }

        return headerPinID;
    }

    public int getPoiIconDrawableResource() {
        int poiPinId = ResourcesHelper.getPoiCategoryPinResource(cat1_id);

        // Uses the same -1 fallback up the parent chain as the header icon.
        if (poiPinId == -1 && parent_id != -1) {
            poiPinId = PoiProvider.getInstance().getPoiType(parent_id).getPoiIconDrawableResource();
        }

        return poiPinId;
    }

    public int getCategoryColor(Resources resources) {
        // The colour is looked up by parent_id, not cat1_id, and the helper's result is resolved
        // as a colour resource id.
        int categoryColor = ResourcesHelper.getPoiCategoryColor(parent_id);
        return resources.getColor(categoryColor);
    }

    /**
     * Climbs to the type just below the root (parent -1) and maps that id to an overlay. The types
     * of the maps' category names all have type 0, itself included, as parent: their root is
     * their first-level category.
     */
    public Overlay.Type getOverlayType() {
        PoiType categoryType = this;
        int rootId = cat1_id;

        // The loop stops at any parent id of 0 or below. rootId is then the last positive parent
        // seen, or cat1_id if this type's own parent is not positive. Example: a type with parent
        // 5, whose type 5 has parent 0, gives rootId 5 and POISAVE_CAT_05.
        while (categoryType.parent_id > 0) {
            rootId = categoryType.parent_id;
            categoryType = PoiProvider.getInstance().getPoiType(categoryType.parent_id);
        }

        Overlay.Type overlayType;

        switch (rootId) {
            case 1:
                overlayType = Overlay.Type.POISAVE_CAT_01;
                break;
            case 2:
                overlayType = Overlay.Type.POISAVE_CAT_02;
                break;
            case 3:
                overlayType = Overlay.Type.POISAVE_CAT_03;
                break;
            case 4:
                overlayType = Overlay.Type.POISAVE_CAT_04;
                break;
            case 5:
                overlayType = Overlay.Type.POISAVE_CAT_05;
                break;
            case 6:
                overlayType = Overlay.Type.POISAVE_CAT_06;
                break;
            case 7:
                overlayType = Overlay.Type.POISAVE_CAT_07;
                break;
            case 8:
                overlayType = Overlay.Type.POISAVE_CAT_08;
                break;
            case 9:
                overlayType = Overlay.Type.POISAVE_CAT_09;
                break;
            case 10:
                overlayType = Overlay.Type.POISAVE_CAT_10;
                break;
            case CATEGORY_ID_ACCOMMODATION:
                overlayType = Overlay.Type.POISAVE_CAT_14;
                break;
            // Root ids other than 1 to 10 and 14 use the generic pin overlay.
            default:
                overlayType = Overlay.Type.POIPIN;
                break;
        }
        return overlayType;
    }
}
