/*
 * Keeps the in-app purchase state shared by the store handlers: a singleton picked from the
 * build's store setting, the discounts of each product, cached prices, and purchase analytics.
 * Discounts come from two stores, local preferences and a synced user property. reloadDiscounts
 * reads both, passes each through addDiscount, then persistDiscounts writes each store back merged
 * with what it already holds. A "user_properties_updated" local broadcast starts that reload
 * again. When a product has an active discount, that discount's product id replaces the regular id
 * for prices and purchases, and each added discount reschedules a reminder alarm.
 */
package com.elbedor.android.lib.common.iap;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.common.iap.discounts.Discount;
import com.elbedor.android.lib.common.iap.discounts.NotValidBeforeOrAfterDiscount;
import com.elbedor.android.lib.common.tracking.IAPTrackingHelper;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.common.userproperties.UserPropertyManager;
import com.elbedor.android.lib.hub.entities.HubUserProperty;
import com.elbedor.android.lib.service.DiscountReminderService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

public abstract class ElbedorIAPHandler
{
    /**
     * Both static tables are shared by every handler; PRODUCT_FOR_ID can map several store ids
     * (regular and discount ids) to one product, while ID_FOR_PRODUCT holds the single regular id
     * used when no discount is active.
     */
    public static final Map<String, ElbedorProduct> PRODUCT_FOR_ID = new HashMap<>();
    public static final Map<ElbedorProduct, String> ID_FOR_PRODUCT = new HashMap<>();
    public static final List<String> ALL_KNOWN_PRODUCT_IDS = new ArrayList<>();

    private static ElbedorIAPHandler instance = null;
    /**
     * Kept statically so that setListener can store it before getInstance builds the handler,
     * which then gets it through its constructor.
     */
    private static ElbedorIAPListener listener = null;

    public static synchronized ElbedorIAPHandler getInstance()
    {
        // The flag is set before creation is tried, so creation runs at most once; if the
        // application is null or the store is neither "play" nor "samsung", instance stays null
        // and every later call returns null without retrying.
        if (!hasInstance)
        {
            hasInstance = true;

            String iapStore = ElbedorBuildConfig.getIapStore();

            CityMaps2GoApplication app = CityMaps2GoApplication.get();
            if (app != null)
            {
                if ("play".equals(iapStore))
                {
                    instance = new PlayIAPHandler(app, listener);
                }
                else if ("samsung".equals(iapStore))
                {
                    instance = new SamsungIAPHandler(app, listener);
                }

                if (instance != null)
                {
                    // Runs after the subclass constructor has finished, so discounts are loaded
                    // only on a fully built handler.
                    instance.initDiscounts(app);
                }
            }
        }

        return instance;
    }

    private static boolean hasInstance = false;

    /**
     * One preferences file per store ("iapPrices_" plus the store name) holds price strings keyed
     * by product id, the suffixed amount and currency keys, and the local discount JSON under
     * "discounts".
     */
    final SharedPreferences sharedPreferences;
    final LocalBroadcastManager localBroadcastManager;

    private static final String PREFERENCES_AMOUNT_SUFFIX = "_amount";
    private static final String PREFERENCES_CURRENCYCODE_SUFFIX = "_currencycode";

    private static final String PREFERENCES_DISCOUNTS = "discounts";
    /**
     * With store "play" the property name starts "ANDROID_IAP_DISCOUNTS_play_", so each store and
     * flavor version has its own shared discount list.
     */
    private static final String USER_PROPERTY_ANDROID_DISCOUNTS_FORMAT = "ANDROID_IAP_DISCOUNTS_%1$s_%2$s"; // store, flavor version

    private final UserPropertyManager userPropertyManager;
    /**
     * Per product, a TreeSet ordered by Discount's natural ordering; every read and write of this
     * map or its sets is done while holding a lock on the map.
     */
    private final Map<ElbedorProduct, SortedSet<Discount>> discounts;
    private final String discountsUserPropertyName;

    ElbedorIAPHandler(CityMaps2GoApplication app)
    {
        sharedPreferences = app.getSharedPreferences("iapPrices_" + getStoreName(), Context.MODE_PRIVATE);
        localBroadcastManager = LocalBroadcastManager.getInstance(app);

        userPropertyManager = UserPropertyManager.getInstance();
        discounts = new HashMap<>();
        discountsUserPropertyName = String.format(Locale.US, USER_PROPERTY_ANDROID_DISCOUNTS_FORMAT, ElbedorBuildConfig.getIapStore(), ElbedorBuildConfig.getFlavorVersion());

        // Any change to user properties may include the shared discount list, so the whole
        // in-memory discount state is rebuilt from both stores.
        localBroadcastManager.registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                ElbedorIAPHandler.this.reloadDiscounts(context);
            }
        }, new IntentFilter("user_properties_updated"));
    }

    public abstract String getStoreName();

    public abstract boolean handleActivityResult(int requestCode, int resultCode, final Intent data);

    public abstract void queryInventory();

    public abstract void purchase(Activity sender, String productId, String trigger, String campaign);

    public abstract void consumeAllPurchases();

    /**
     * Public entry that also persists; reloadDiscounts uses the private overload with saving off
     * and persists once at the end.
     */
    public final boolean addDiscount(Discount discount, Context context)
    {
        return addDiscount(discount, true, context);
    }

    /**
     * Rejects a discount that is null, not sane, or never going to become valid, one whose product
     * id is not in PRODUCT_FOR_ID, and one for a product that is already unlocked; on success it
     * returns true after the alarm is rescheduled.
     */
    private boolean addDiscount(Discount discount, boolean saveDiscounts, Context context)
    {
        if (discount == null || !discount.isSane() || !discount.willBecomeValid())
        {
            return false;
        }

        final ElbedorProduct product = getProductForId(discount.getProductId());
        if (product == null)
        {
            Logger.w("ElbedorIapHandler.addDiscount", "ignoring discount " + discount + "; ProductId not linked to any product!");
            return false;
        }
        else if (product.isUnlocked())
        {
            Logger.w("ElbedorIapHandler.addDiscount", "ignoring discount " + discount + "; product already unlocked!");
            return false;
        }

        synchronized (discounts)
        {
            SortedSet<Discount> productDiscounts = discounts.get(product);
            if (productDiscounts == null)
            {
                productDiscounts = new TreeSet<>();
                discounts.put(product, productDiscounts);
            }

            // TreeSet.add keeps an existing element that compares equal, so the old one is removed
            // first to let the new instance and its fields replace it.
            productDiscounts.remove(discount);
            productDiscounts.add(discount);
        }

        if (saveDiscounts)
        {
            persistDiscounts();
        }

        // Passing 0 is raised to the one-hour minimum inside scheduleDiscountAlarm; this runs on
        // every accepted discount, including each one during a reload.
        scheduleDiscountAlarm(context, 0);

        return true;
    }

    /**
     * Finds the discount with the nearest end more than minTimeLeft (at least one hour) away,
     * cancels the pending reminder, and sets a new one only when such a discount exists and its
     * product id resolves to a product.
     */
    public void scheduleDiscountAlarm(Context context, long minTimeLeft)
    {
        // minimum one hour
        minTimeLeft = Math.max(minTimeLeft, 1000 * 60 * 60);

        // set or cancel alarm as needed

        final NotValidBeforeOrAfterDiscount nextDiscount = getNextActiveNotValidBeforeOrAfterDiscount(minTimeLeft);

        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent startIntent = new Intent(context, DiscountReminderService.class);
        final ElbedorProduct product = nextDiscount != null ? getProductForId(nextDiscount.getProductId()) : null;
        startIntent.setAction("NOTIFY_DISCOUNT");

        if (product != null)
        {
            // The product travels as its ordinal, so the order of ElbedorProduct constants must be
            // the same when the alarm is set and when it fires.
            startIntent.putExtra("EXTRA_PRODUCT", product.ordinal());
            startIntent.putExtra("EXTRA_DISCOUNT_ID", nextDiscount.getInternalId());
        }

        // Request code 0 and the same action and component give the same PendingIntent every time,
        // since extras are ignored when intents are matched, so cancel removes any earlier
        // reminder whatever product it named, and FLAG_UPDATE_CURRENT puts in the new extras.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, startIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarmMgr.cancel(pendingIntent);

        if (product != null)
        {
            // Fires ten hours before the end but not before the start: for a start of 09:00 and an
            // end of 20:00 the alarm is at 10:00, while for an end of 15:00 the value 05:00 is
            // earlier than the start, so it fires at 09:00. RTC does not wake a sleeping device.
            alarmMgr.set(AlarmManager.RTC, Math.max(nextDiscount.getNotValidAfter().getTime() - (10 * 60 * 60 * 1000), nextDiscount.getNotValidBefore().getTime()), pendingIntent);
        }
    }

    void initDiscounts(Context context)
    {
        reloadDiscounts(context);
    }

    /**
     * Local discounts are added first and shared ones after, so when a discount equal to a local
     * one is also stored in the user property, the shared copy replaces the local one in memory.
     * The lock is taken again inside addDiscount, which Java allows because monitors are
     * reentrant.
     */
    private void reloadDiscounts(Context context)
    {
        // clear all, then re-add every stored discount via 'addDiscount'

        final List<Discount> allDiscounts = new ArrayList<>();
        allDiscounts.addAll(readLocalDiscounts());
        allDiscounts.addAll(readSharedDiscounts());

        synchronized (discounts)
        {
            discounts.clear();

            for (final Discount discount : allDiscounts)
            {
                addDiscount(discount, false, context);
            }
        }

        // A discount dropped here only because its product is unlocked stays in storage, because
        // the merge keeps stored entries that are missing from memory and will still become valid.
        persistDiscounts();
    }

    /**
     * Splits the in-memory discounts by storage type, then writes each store as a merge of memory
     * with what that store already holds.
     */
    private void persistDiscounts()
    {
        List<Discount> localStorage = new ArrayList<>();
        List<Discount> cloudStorage = new ArrayList<>();

        synchronized (discounts)
        {
            for (SortedSet<Discount> productDiscounts : discounts.values())
            {
                for (Discount discount : productDiscounts)
                {
                    switch (discount.getStorageType())
                    {
                        case LOCAL_PREFERENCES:
                            localStorage.add(discount);
                            break;

                        case SHARED_PROPERTIES:
                            cloudStorage.add(discount);
                            break;
                    }
                }
            }
        }

        // The local list is always rewritten, while writeSharedDiscounts skips writes that would
        // change nothing.
        writeLocalDiscounts(mergeStorageWithMemoryDiscounts(localStorage, readLocalDiscounts()));
        writeSharedDiscounts(mergeStorageWithMemoryDiscounts(cloudStorage, readSharedDiscounts()));
    }

    private void writeLocalDiscounts(List<Discount> discounts)
    {
        final String jsonDiscounts = Discount.toJsonArray(discounts);
        sharedPreferences.edit().putString(PREFERENCES_DISCOUNTS, jsonDiscounts).apply();
    }

    /**
     * Does not create a new property for an empty list and does not write when the JSON equals the
     * stored value, so an update of the user property happens only on a real change.
     */
    private void writeSharedDiscounts(List<Discount> discounts)
    {
        final String jsonDiscounts = Discount.toJsonArray(discounts);
        HubUserProperty userProperty = userPropertyManager.get(discountsUserPropertyName);
        if (userProperty == null)
        {
            if(discounts.isEmpty())
            {
                // don't save empty
                return;
            }
            else
            {
                userProperty = new HubUserProperty(discountsUserPropertyName);
            }
        }
        else if(jsonDiscounts.equals(userProperty.getStringValue()))
        {
            // already up to date
            return;
        }

        userProperty.setStringValue(jsonDiscounts);
        userPropertyManager.insertOrUpdate(userProperty);
    }

    /**
     * Returns an empty list when the key is missing or parsing yields null, so callers never get
     * null.
     */
    private Collection<Discount> readLocalDiscounts()
    {
        String jsonDiscounts = sharedPreferences.getString(PREFERENCES_DISCOUNTS, null);
        Collection<Discount> result = null;
        if (jsonDiscounts != null)
        {
            result = Discount.fromJsonArray(jsonDiscounts);
        }

        return result != null ? result : new ArrayList<Discount>(0);
    }

    private Collection<Discount> readSharedDiscounts()
    {
        HubUserProperty userProperty = userPropertyManager.get(discountsUserPropertyName);
        Collection<Discount> result = null;

        if (userProperty != null)
        {
            String jsonDiscounts = userProperty.getStringValue();
            if (jsonDiscounts != null)
            {
                result = Discount.fromJsonArray(jsonDiscounts);
            }
        }

        return result != null ? result : new ArrayList<Discount>(0);
    }

    /**
     * Returns all discounts from {@code memory} that will become valid, plus those from
     * {@code storage} that will become valid and are not contained in {@code memory}.
     */
    private List<Discount> mergeStorageWithMemoryDiscounts(final Collection<Discount> memory, final Collection<Discount> storage)
    {
        // Entries found only in storage come first and memory entries after; equality is what
        // decides "contained". For memory {A} and storage {A, B, C} where B will never become
        // valid, the result is [C, A]. The capacity is only a sizing hint.
        List<Discount> mergedDiscounts = new ArrayList<>(Math.max(memory.size(), storage.size()));

        for (final Discount storageDiscount : storage)
        {
            if (!memory.contains(storageDiscount) && storageDiscount.willBecomeValid())
            {
                mergedDiscounts.add(storageDiscount);
            }
        }

        for (final Discount memoryDiscount : memory)
        {
            if (memoryDiscount.willBecomeValid())
            {
                mergedDiscounts.add(memoryDiscount);
            }
        }

        return mergedDiscounts;
    }

    /**
     * Linear search by internal id within the product's set; returns null for an unknown product
     * or id.
     */
    public final Discount findDiscount(final ElbedorProduct product, final String discountInternalId)
    {
        // we don't copy the discounts here as we don't modify them
        synchronized (discounts)
        {
            final SortedSet<Discount> productDiscounts = discounts.get(product);
            if (productDiscounts != null)
            {
                for (final Discount discount : productDiscounts)
                {
                    if (discount.getInternalId().equals(discountInternalId))
                    {
                        return discount;
                    }
                }
            }
        }

        return null;
    }

    public String getRegularProductIdForProduct(final ElbedorProduct product)
    {
        if (product == null)
        {
            return null;
        }

        // Null when no regular id has been set for the product through
        // setPrimaryProductIdForProduct.
        return ID_FOR_PRODUCT.get(product);
    }


    /**
     * Gets the first currently valid Discount of the given product.
     */
    public Discount getActiveDiscountForProduct(final ElbedorProduct product)
    {
        // we don't copy the discounts here as we don't modify them
        synchronized (discounts)
        {
            // The first valid entry in the set's sort order wins, so when discounts overlap, the
            // natural ordering of Discount decides which one is used.
            final SortedSet<Discount> productDiscounts = discounts.get(product);
            if (productDiscounts != null)
            {
                for (final Discount productDiscount : productDiscounts)
                {
                    if (productDiscount.isValid())
                    {
                        return productDiscount;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Only products that are still locked and only NotValidBeforeOrAfterDiscount entries are
     * looked at; the start date is not checked here. With a window of one hour and the time now
     * 12:00, a discount ending at 12:30 is skipped and one ending at 14:00 can be chosen.
     */
    private NotValidBeforeOrAfterDiscount getNextActiveNotValidBeforeOrAfterDiscount(long lookAheadWindow)
    {
        final Date now = new Date();
        NotValidBeforeOrAfterDiscount nextDiscount = null;

        synchronized (discounts)
        {
            for (Map.Entry<ElbedorProduct, SortedSet<Discount>> discountsOfOneProduct : discounts.entrySet())
            {
                if (!discountsOfOneProduct.getKey().isUnlocked()) // has effect
                {
                    Collection<Discount> discountList = discountsOfOneProduct.getValue();
                    if (discountList != null)
                    {
                        for (Discount discount : discountList)
                        {
                            if (discount instanceof NotValidBeforeOrAfterDiscount)
                            {
                                final NotValidBeforeOrAfterDiscount notValidDiscount = (NotValidBeforeOrAfterDiscount) discount;
                                final Date discountDate = notValidDiscount.getNotValidAfter();
                                final Date nextDiscountDate = nextDiscount != null ? nextDiscount.getNotValidAfter() : null;

                                // A candidate must end later than now plus the window and earlier
                                // than the current best; when two end at the same moment, the one
                                // whose product has the higher ordinal wins, so the result does
                                // not depend on the map's iteration order.
                                if (discountDate.getTime() - now.getTime() > lookAheadWindow && (nextDiscountDate == null || nextDiscountDate.after(discountDate) || (nextDiscountDate.equals(discountDate) && getProductForId(nextDiscount.getProductId()).ordinal() < getProductForId(notValidDiscount.getProductId()).ordinal())))
                                {
                                    nextDiscount = notValidDiscount;
                                    // Leaves the inner loop only, so each product adds at most its
                                    // first qualifying discount in set order and the outer loop
                                    // goes on to the other products.
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        return nextDiscount;
    }

    /**
     * An active discount's product id takes the place of the regular id, so prices and purchases
     * go to the discount's store product while it is valid.
     */
    private String getProductIdForProduct(final ElbedorProduct product)
    {
        if (product == null)
        {
            return null;
        }

        final Discount activeDiscount = getActiveDiscountForProduct(product);
        return activeDiscount != null ? activeDiscount.getProductId() : getRegularProductIdForProduct(product);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    public final boolean isDiscounted(ElbedorProduct product)
    {
        return getActiveDiscountForProduct(product) != null;
    }

    public final ElbedorProduct getProductForId(String productId)
    {
        return PRODUCT_FOR_ID.get(productId);
    }

    /**
     * Throws when the id is mapped to another product or to none, so only ids already in
     * PRODUCT_FOR_ID for this product can become its regular id.
     */
    public final void setPrimaryProductIdForProduct(ElbedorProduct product, String primaryProductId) throws IllegalArgumentException
    {
        if (getProductForId(primaryProductId) != product)
        {
            throw new IllegalArgumentException("ProductId '" + primaryProductId + "' is linked to Product " + getProductForId(primaryProductId) + ", not to " + product);
        }

        ID_FOR_PRODUCT.put(product, primaryProductId);
    }

    /**
     * Sets the price for the given productId.
     * @param amount the price as Float value, may be null
     * @param currencyCode the currency code of the amount
     */
    final void setPriceForProductId(String productId, String price, Float amount, String currencyCode)
    {
        // The display price is stored under the plain product id and the currency under the
        // suffixed key; when amount is null, an amount stored earlier is left in place.
        SharedPreferences.Editor transaction = sharedPreferences.edit()
                .putString(productId, price)
                .putString(productId + PREFERENCES_CURRENCYCODE_SUFFIX, currencyCode);

        if (amount != null)
        {
            transaction = transaction.putFloat(productId + PREFERENCES_AMOUNT_SUFFIX, amount);
        }

        transaction.apply();
    }

    public final String getPrice(ElbedorProduct product)
    {
        return getPrice(getProductIdForProduct(product));
    }

    public final String getPrice(String productId)
    {
        if (productId == null)
        {
            return null;
        }

        return sharedPreferences.getString(productId, null);
    }

    /**
     * Returns the price amount of the given product id as a Float value, or null if unknown.
     */
    public final Float getPriceAmount(String productId)
    {
        // The contains check is needed because getFloat needs a default, and a default of 0 could
        // not be told apart from a stored amount of 0.
        if (productId == null || !sharedPreferences.contains(productId + PREFERENCES_AMOUNT_SUFFIX))
        {
            return null;
        }

        return sharedPreferences.getFloat(productId + PREFERENCES_AMOUNT_SUFFIX, 0);
    }

    /**
     * Returns the currency code of the given product id, or null if unknown.
     */
    public final String getPriceCurrencyCode(String productId)
    {
        if (productId == null)
        {
            return null;
        }

        return sharedPreferences.getString(productId + PREFERENCES_CURRENCYCODE_SUFFIX, null);
    }

    public final boolean isProductAvailableForPurchase(final ElbedorProduct product)
    {
        return getProductIdForProduct(product) != null;
    }

    /**
     * Stores the listener first so that a handler created inside getInstance gets it through its
     * constructor, then passes it to the handler as well; a null handler keeps it only in the
     * static field.
     */
    public static synchronized void setListener(ElbedorIAPListener listener)
    {
        ElbedorIAPHandler.listener = listener;

        final ElbedorIAPHandler handler = getInstance();
        if (handler != null)
        {
            handler.setListenerPrivate(listener);
        }
    }

    abstract void setListenerPrivate(ElbedorIAPListener listener);

    /**
     * Returns without doing anything for a null product or when neither an active discount nor a
     * regular id gives a product id.
     */
    public final void purchase(Activity sender, ElbedorProduct product, String trigger, String campaign)
    {
        if (product == null)
        {
            return;
        }

        final String productId = getProductIdForProduct(product);
        if (productId == null)
        {
            return;
        }

        purchase(sender, productId, trigger, campaign);
    }

    /**
     * Matches on the store product id without checking validity, so a purchase made through a
     * discount's id is tagged with that discount's internal id, and the regular id gives null.
     */
    private String getDiscountInternalIdForProductAndProductId(final ElbedorProduct product, final String productId)
    {
        if (product != null)
        {
            // we don't copy the discounts here as we don't modify them
            synchronized (discounts)
            {
                final SortedSet<Discount> productDiscounts = discounts.get(product);
                if (productDiscounts != null)
                {
                    for (final Discount productDiscount : productDiscounts)
                    {
                        if (productDiscount.getProductId().equals(productId))
                        {
                            return productDiscount.getInternalId();
                        }
                    }
                }
            }
        }

        return null;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    final void trackVendorIapLaunched(String productId, String trigger, String campaign)
    {
        final ElbedorProduct product = getProductForId(productId);
        // Attributes are given as key-value pairs; the price values come from the preferences
        // cache and are null for an id whose price has not been stored.
        TrackingManager.getInstance().tagEvent(
                "In_app_purchase_opened",
                "in_app_purchase_name", productId,
                "product", product,
                "app_store", getStoreName(),
                "price", getPrice(productId),
                "price_value", getPriceAmount(productId),
                "currency", getPriceCurrencyCode(productId),
                "active_discount", getDiscountInternalIdForProductAndProductId(product, productId),
                "trigger", trigger,
                "campaign", campaign);
    }

    /**
     * Restores leave out active_discount and the price fields. A successful purchase goes to
     * trackIAPWithLTV with the state "Purchased" and its prices, a successful restore is tagged
     * "In_app_purchase" with the state "Restored", and failures carry fail_reason, with failed
     * restores still marked "Restored".
     */
    final void trackPurchase(String productId, boolean isRestore, boolean success, String purchaseFailReason, String trigger, String campaign)
    {
        final ElbedorProduct product = getProductForId(productId);

        Map<String, Object> analyticsMap = new HashMap<>();
        analyticsMap.put("in_app_purchase_name", productId);
        analyticsMap.put("product", product);
        analyticsMap.put("app_store", getStoreName());
        analyticsMap.put("trigger", trigger);
        analyticsMap.put("campaign", campaign);

        if (!isRestore)
        {
            analyticsMap.put("active_discount", getDiscountInternalIdForProductAndProductId(product, productId));
        }

        if (success)
        {
            if (isRestore)
            {
                TrackingManager.getInstance().tagEvent("In_app_purchase", analyticsMap, "in_app_purchase_completion_state", "Restored");
            }
            else
            {
                analyticsMap.put("in_app_purchase_completion_state", "Purchased");
                analyticsMap.put("price", getPrice(productId));
                analyticsMap.put("price_value", getPriceAmount(productId));
                analyticsMap.put("currency", getPriceCurrencyCode(productId));

                IAPTrackingHelper.trackIAPWithLTV(analyticsMap);
            }
        }
        else
        {
            analyticsMap.put("fail_reason", purchaseFailReason);

            if (isRestore)
            {
                TrackingManager.getInstance().tagEvent("In_app_purchase_failed", analyticsMap, "in_app_purchase_completion_state", "Restored");
            }
            else
            {
                TrackingManager.getInstance().tagEvent("In_app_purchase_failed", analyticsMap);
            }
        }
    }
}
