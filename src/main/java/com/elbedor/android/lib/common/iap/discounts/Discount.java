package com.elbedor.android.lib.common.iap.discounts;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.Streams;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.json.NoDefaultConstructorWarningTypeAdapterFactory;
import com.elbedor.android.lib.common.iap.ElbedorIAPHandler;
import com.elbedor.android.lib.common.iap.ElbedorProduct;

import io.gsonfire.DateSerializationPolicy;
import io.gsonfire.GsonFireBuilder;
import io.gsonfire.TypeSelector;
import io.gsonfire.annotations.ExposeMethodResult;

import java.io.IOException;
import java.lang.reflect.Type;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Currency;
import java.util.Locale;
import java.util.Map;

/**
 * A Discount specifies a particular reduction to the price of exactly one ElbedorProduct. This class acts
 * as a base-class for all different Discount-Types and contains several helper-methods for common
 * tasks.
 * <p>
 * All instances of Discount are required to have a non-null internalId, a non-null productId
 * and specify a storage-type in order to ensure the Discount can be properly handled.
 */
@SuppressWarnings("WeakerAccess")
public abstract class Discount implements Comparable<Discount> {

    /**
     * Built lazily by getGson() and cached for all Discounts; access is not synchronized, so two
     * first calls on different threads may each build one, and the last assignment wins.
     */
    private static Gson gson;

    /**
     * The internal Id of this DIscount - It is recommended to provide a unique identifier here in
     * order to avoid possible collisions with other Discount of the same kind.
     */
    @Expose
    private String internalId;

    /**
     * The Product-ID of the Product to which the Discount is applied.
     */
    @SuppressWarnings("NullableProblems")
    @Expose
    @SerializedName("sku")
    private String productId;

    /**
     * The Priority of the Discount. If the Discount is only valid in
     * certain circumstances, the Priority indicates which Discount gets activated when there
     * are multiple valid discounts for the same Product.
     */
    @Expose
    private int priority;

    /**
     * The StorageType controls the way the Discount will be persisted.
     */
    @Expose
    private StorageType storageType;

    //
    // Discount Serialization:
    //

    // The JSON this Discount was read from, so unknown fields survive re-serialization
    private JsonElement originalJson;

    /**
     * The order of steps matters: the GsonFire options must be set before createGsonBuilder(), and
     * the plain Gson options come after it.
     */
    private static Gson getGson() {
        if (gson == null) {
            gson = new GsonFireBuilder()
                    .dateSerializationPolicy(DateSerializationPolicy.unixTimeSeconds)
                    .registerTypeSelector(Discount.class, new TypeSelector<Discount>() {
                        // Chooses the concrete subclass from the numeric "discountType" ordinal. A
                        // missing field or an out-of-range ordinal yields UnknownDiscount instead
                        // of a parse failure.
                        @Override
                        public Class<? extends Discount> getClassForElement(JsonElement jsonElement) {
                            // getAsJsonObject() throws if an array element is not a JSON object,
                            // so one such entry fails the whole array.
                            JsonObject jsonObject = jsonElement.getAsJsonObject();
                            if (jsonObject.has("discountType")) {
                                DiscountType type = DiscountType.fromOrdinal(jsonObject.get("discountType").getAsInt());
                                if (type != null) {
                                    switch (type) {
                                        case NEW_INSTALLATION_INTRO_DISCOUNT:
                                            return NewInstallationIntroDiscount.class;
                                        case PROMOTIONAL_DISCOUNT:
                                            return PromotionalDiscount.class;
                                        case SINGLE_SHOT_DISCOUNT:
                                            return SingleShotDiscount.class;
                                        default:
                                            // Reached only if a DiscountType constant is added
                                            // without a case here; every new constant needs a
                                            // matching subclass case.
                                            throw new IllegalStateException("Enum Value not covered in switch");
                                    }
                                }
                            }
                            // Fallback type for entries this code cannot classify, so unknown
                            // kinds still load and survive a round-trip.
                            return UnknownDiscount.class;
                        }
                    })
                    .enableExposeMethodResult()
                    .createGsonBuilder()
                    .excludeFieldsWithoutExposeAnnotation()
                    .registerTypeAdapter(new TypeToken<DiscountType>(){}.getType(), new DiscountType.TypeAdapter())
                    .registerTypeAdapter(new TypeToken<StorageType>(){}.getType(), new StorageType.TypeAdapter())
                    .registerTypeAdapterFactory(new NoDefaultConstructorWarningTypeAdapterFactory())
                    .registerTypeAdapterFactory(new DiscountTypeAdapterFactory())
                    .create();
        }
        // One shared instance; the adapters it holds keep no per-call state.
        return gson;
    }

    /**
     * Attempts to parse the given JSON String into a Collection of Discounts.
     *
     * @param json A JSON representation of an Array of Discounts.
     * @return A Collection of Discounts, or Null if the JSON could not be parsed.
     */
    public static Collection<Discount> fromJsonArray(@NonNull String json) {
        // Element order follows the JSON array; duplicate internalIds are kept as separate
        // entries.
        try {
            return getGson().fromJson(json, new TypeToken<ArrayList<Discount>>(){}.getType());
        } catch(JsonParseException e) {
            // Only JsonParseException is caught. A non-object element throws IllegalStateException
            // from the TypeSelector, and that propagates to the caller.
            Logger.e("Discount.fromJsonArray", "Could not read Discount Array", e);
            return null;
        }
    }

    /**
     * Creates a JSON representation of the given List of Discounts
     *
     * @param discounts The Discounts to parse into JSON
     * @return A JSON String of all given Discounts
     */
    public static String toJsonArray(@NonNull Collection<Discount> discounts) {
        // Each element is written through DiscountTypeAdapterFactory, so fields from originalJson
        // that the class does not model are written back out.
        return getGson().toJson(discounts);
    }

    //
    // Discount Type:
    //

    /**
     * Represents all different types of Discounts.
     */
    enum DiscountType {
        /**
         * Persisted as ordinals, so only append new constants at the end. Reordering or removing
         * constants remaps stored discounts to other types.
         */
        NEW_INSTALLATION_INTRO_DISCOUNT, PROMOTIONAL_DISCOUNT, SINGLE_SHOT_DISCOUNT;

        /**
         * Returns null for an out-of-range ordinal rather than throwing. For example, 3 or -1
         * gives null.
         */
        @Nullable
        static DiscountType fromOrdinal(int ordinal) {
            // Each values() call allocates a new array; the bounds check keeps getAsInt() results
            // such as 7 from indexing out of range.
            return ordinal >= 0 && ordinal < values().length ? values()[ordinal] : null;
        }

        /**
         * Reads and writes the ordinal as a bare JSON number, matching what the TypeSelector
         * reads.
         */
        private static class TypeAdapter implements JsonSerializer<DiscountType>, JsonDeserializer<DiscountType> {
            @Override
            public @Nullable DiscountType deserialize(@NonNull JsonElement json, @NonNull Type typeOfT, @NonNull JsonDeserializationContext context) throws JsonParseException {
                // Strings, objects or booleans become null rather than an error. A fractional
                // number is truncated by getAsInt(), so 1.9 reads as 1.
                if (json.isJsonPrimitive()) {
                    JsonPrimitive primitive = json.getAsJsonPrimitive();
                    if (primitive.isNumber()) {
                        return DiscountType.fromOrdinal(primitive.getAsInt());
                    }
                }
                return null;
            }

            @Override
            public @NonNull JsonElement serialize(@NonNull DiscountType src, @NonNull Type typeOfSrc, @NonNull JsonSerializationContext context) {
                // Written as the ordinal, for example PROMOTIONAL_DISCOUNT becomes 1.
                return new JsonPrimitive(src.ordinal());
            }
        }
    }

    //
    // Storage Type:
    //

    /**
     * Specifies how Discounts are being persisted.
     */
    public enum StorageType {
        /** Persist the Discount in the local preferences */
        LOCAL_PREFERENCES,
        /** Persist the Discount in the shared properties */
        SHARED_PROPERTIES;

        /**
         * Same contract as DiscountType.fromOrdinal: null for an out-of-range ordinal.
         */
        @Nullable
        static StorageType fromOrdinal(int ordinal) {
            // Same contract as DiscountType.fromOrdinal: null for an out-of-range ordinal.
            return ordinal >= 0 && ordinal < values().length ? values()[ordinal] : null;
        }

        /**
         * Stored as an ordinal, so new storage types must be appended at the end to keep persisted
         * values meaning the same thing.
         */
        private static class TypeAdapter implements JsonSerializer<StorageType>, JsonDeserializer<StorageType> {
            @Override
            public @Nullable StorageType deserialize(@NonNull JsonElement json, @NonNull Type typeOfT, @NonNull JsonDeserializationContext context) throws JsonParseException {
                // Any non-numeric value deserializes to a null storageType, which makes isSane()
                // return false.
                if (json.isJsonPrimitive()) {
                    JsonPrimitive primitive = json.getAsJsonPrimitive();
                    if (primitive.isNumber()) {
                        // Any non-numeric value deserializes to a null storageType, which makes
                        // isSane() return false.
                        return StorageType.fromOrdinal(primitive.getAsInt());
                    }
                }
                return null;
            }

            @Override
            public @NonNull JsonElement serialize(@NonNull StorageType src, @NonNull Type typeOfSrc, @NonNull JsonSerializationContext context) {
                // Written as the ordinal, for example SHARED_PROPERTIES becomes 1.
                return new JsonPrimitive(src.ordinal());
            }
        }
    }

    //
    // Prevent overriding Discount Sub-Classes except from within this package!
    //

    Discount() { /* Note: This blocks the default constructor for Sub-Classes outside this Package */ }

    /**
     * Used when discounts are built in code. Instances parsed from JSON skip this constructor, so
     * their fields can be null; check them with isSane().
     */
    Discount(@NonNull String internalId, @NonNull String productId, int priority, @NonNull StorageType storageType) {
        this.internalId = internalId;
        this.productId = productId;
        this.priority = priority;
        this.storageType = storageType;
    }

    /**
     * Returns the internal Id of this Discount.
     *
     * @return The internal Id of this Discount
     */
    public String getInternalId() {
        return internalId;
    }

    /**
     * Returns the Product-Id to which this Discount is applied.
     *
     * @return The Product-Id to which this Discount is applied
     */
    public @Nullable String getProductId() {
        return productId;
    }

    /**
     * Returns the Priority of this Discount.
     *
     * @return The Priority of this Discount.
     */
    public int getPriority() {
        return priority;
    }

    /**
     * Returns the StorageType of this Discount.
     *
     * @return StorageType of this Discount
     */
    public @Nullable StorageType getStorageType() {
        return storageType;
    }

    /**
     * Abstract method for the Validation of the Discount - Implemented by the Sub-Classes
     * for their specialized Validity.
     *
     * @return True if this Discount is Valid, false otherwise
     */
    abstract boolean internalIsValid();

    /**
     * Tests if this Discount is currently Valid - Valid Discounts are considered when calculating
     * the current price for a Product in the app.
     *
     * @return Boolean if this Discount is Valid
     */
    public final boolean isValid() {
        // Without a handler, product or regular product, the price check is skipped and only the
        // subclass rule decides.
        ElbedorIAPHandler iapHandler = ElbedorIAPHandler.getInstance();
        boolean isBasicallyValid = true;

        // Only when the Iap-Handler, the ElbedorProduct and its regular product are known, the prices are compared
        if (iapHandler != null) {
            String productId = getProductId();
            ElbedorProduct product = iapHandler.getProductForId(productId);
            if (product != null) {
                String regularProductId = iapHandler.getRegularProductIdForProduct(product);
                // Only products that have a regular counterpart get the price comparison.
                if (regularProductId != null) {

                    // A Discount without a price, or with the same price as the base-Product, is not valid
                    Float discountedPrice = iapHandler.getPriceAmount(productId);
                    Float basePrice = iapHandler.getPriceAmount(regularProductId);
                    // A null basePrice never equals a non-null discountedPrice, so an unknown base
                    // price passes this check. Float.equals compares exact bit values.
                    if (discountedPrice == null || discountedPrice.equals(basePrice)) {
                        isBasicallyValid = false;
                    }
                }
            }
        }

        // Now we check the Sub-Classes specialized Validity, too
        return isBasicallyValid && internalIsValid();
    }

    /**
     * This method tests if this Discount might become Valid in the Future. Valid Discounts should
     * always return true, invalid Discounts should return true only if the validity depends on a
     * certain specific time.
     *
     * @return Boolean that indicates if the Discount might become valid in the future.
     */
    public abstract boolean willBecomeValid();

    /**
     * Text that is shown on a Badge on top of the Product to indicate that this Product has a
     * Discount. Default implementation relies on internal price-details - Feel free to override it
     * if you need to customize the Title.
     *
     * @param context The current Context of the Activity.
     * @param iapHandler The Instance of the current SubscriptionHandler.
     * @param versionForUpsell The Version from which an Upsell should be calculated.
     * @return The Title as a human-readable String.
     */
    public @Nullable String getBadgeText(final Context context, final ElbedorIAPHandler iapHandler, final String versionForUpsell) {
        // The percentage is relative to versionForUpsell, not to the regular product used in
        // isValid().
        Float discountPercentage = getDiscountPercentage(iapHandler, versionForUpsell);
        // The value is negated for display. For example, a 0.30 discount is passed as -30.0 to the
        // format string.
        return discountPercentage != null ? context.getString(R.string.percentage_format, (-discountPercentage * 100f)) : null;
    }

    /**
     * Text that is shown in the DiscountNotification and potentially also in other places around
     * the app. This method by default returns the same value as the getDescriptionText() Method,
     * but subclasses are free to override this behaviour.
     *
     * @param context The current Context of the Activity.
     * @param iapHandler The Instance of the current SubscriptionHandler.
     * @param versionForUpsell The Version from which an Upsell should be calculated.
     * @return The Title as a human-readable String.
     */
    public @Nullable String getNotificationText(final Context context, final ElbedorIAPHandler iapHandler, final String versionForUpsell) {
        // Subclasses that override getDescriptionText also change this text unless they override
        // this method too.
        return getDescriptionText(context, iapHandler, versionForUpsell);
    }

    /**
     * Text that is shown in places like the UpsellDialog to prompt the User to perform a certain
     * action and benefit from the Discount. The actual text can differ between subtypes of the
     * Discounts.
     *
     * @param context The current Context of the Activity.
     * @param iapHandler The Instance of the current SubscriptionHandler.
     * @param versionForUpsell The Version from which an Upsell should be calculated.
     * @return The Description as a human-readable String.
     */
    public abstract String getDescriptionText(final Context context, final ElbedorIAPHandler iapHandler, final String versionForUpsell);

    /**
     * Calculates and returns the Amount that is saved by buying this Product.
     *
     * @param iapHandler The IAP-Handler used to get price details of the current Product.
     * @param versionForUpsell The Product-Id from which this Product will be compared.
     * @return The Amount saved by buying this Product.
     */
    public @Nullable Float getSavedAmount(@NonNull final ElbedorIAPHandler iapHandler, @NonNull final String versionForUpsell) {
        // Both prices must exist and share a currency code, otherwise null. For example, 9.99 EUR
        // against 4.99 EUR gives 5.0; 9.99 EUR against 4.99 USD gives null.
        final Float upsellPrice = iapHandler.getPriceAmount(versionForUpsell);
        final String upsellCurrency = iapHandler.getPriceCurrencyCode(versionForUpsell);
        final String productId = getProductId();
        final Float discountPrice = iapHandler.getPriceAmount(productId);
        // The result can be negative or zero when the discounted price is not lower than the
        // upsell price.
        return upsellPrice != null && discountPrice != null && (upsellCurrency != null && upsellCurrency.equals(iapHandler.getPriceCurrencyCode(productId))) ? (upsellPrice - discountPrice) : null;
    }

    /**
     * Calculates and returns the Amount that is saved by buying this Product as a formatted Price-String.
     *
     * @param iapHandler The IAP-Handler used to get price details of the current Product.
     * @param versionForUpsell The Product-Id from which this Product will be compared.
     * @return The Amount saved by buying this Product, as a formatted Currency-String.
     */
    public @Nullable String getSavedAmountFormatted(@NonNull final ElbedorIAPHandler iapHandler, @NonNull final String versionForUpsell) {
        // Formats with the upsell product's currency, which getSavedAmount has already checked
        // against the discounted product's currency.
        Float savedAmount = getSavedAmount(iapHandler, versionForUpsell);
        if (savedAmount != null) {
            String currencyCode = iapHandler.getPriceCurrencyCode(versionForUpsell);
            if (currencyCode != null) {
                // Currency.getInstance throws IllegalArgumentException for an unknown ISO 4217
                // code; it does not return null.
                Currency currency = Currency.getInstance(currencyCode);
                if (currency != null) {
                    // Symbol placement and separators follow the device locale, not the currency's
                    // country.
                    NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
                    format.setCurrency(currency);
                    return format.format(savedAmount);
                }
            }
        }
        return null;
    }

    /**
     * Helper-Method that returns the rounded Discount-Percentage. Utilizes the PriceAmount of the
     * Discounted Product and the Price given upon.
     *
     * @param iapHandler The Instance of the current SubscriptionHandler.
     * @param versionForUpsell The Product-Id from which this Product will be compared.
     * @return The Discount rounded to steps of 5 percent, or null if this information is not available
     */
    private @Nullable Float getDiscountPercentage(ElbedorIAPHandler iapHandler, @NonNull final String versionForUpsell) {
        // Reads the field directly, unlike getSavedAmount, which calls getProductId().
        Float discountPrice = iapHandler.getPriceAmount(this.productId);
        Float basePrice = iapHandler.getPriceAmount(versionForUpsell);
        // Rounds to the nearest 5 percent. For example, base 10.0 and discount 6.8 give 0.32, then
        // 0.32 × 20 = 6.4, rounded to 6, then 6 / 20 = 0.30. A basePrice of 0 divides by zero and
        // yields infinity or NaN.
        return discountPrice != null && basePrice != null ? Math.round(((basePrice - discountPrice) / basePrice) * 20f) / 20f : null;
    }

    //
    // Casting:
    //

    /**
     * Simple method to get the DiscountType of a Discount, independently of the type.
     *
     * @return DiscountType
     */
    @ExposeMethodResult(conflictResolution = ExposeMethodResult.ConflictResolutionStrategy.SKIP, value = "discountType")
    abstract @NonNull DiscountType getDiscountType();

    //
    // Equality:
    //

    @Override
    public boolean equals(Object o) {
        // Equality depends on internalId only, so two subclasses with the same id are equal.
        // Collections therefore de-duplicate on the id alone.
        if (this == o) return true;
        if (!(o instanceof Discount)) return false;

        Discount discount = (Discount) o;
        // Equality depends on internalId only, so two subclasses with the same id are equal.
        // Collections therefore de-duplicate on the id alone.
        return internalId != null ? internalId.equals(discount.internalId) : discount.internalId == null;
    }

    @Override
    public int hashCode() {
        // Matches equals(): a null internalId hashes to 0.
        return internalId != null ? internalId.hashCode() : 0;
    }

    // Note: This Class has a natural ordering that is inconsistent with equals - Discounts are sorted
    // by descending Priority only.
    @Override
    public int compareTo(@NonNull Discount another) {
        // The arguments are swapped so that a higher priority sorts first. For example, priority 5
        // comes before priority 1. Integer.compare avoids overflow from subtraction.
        return Integer.compare(another.getPriority(), getPriority());
    }

    //
    // Helpers:
    //

    @Override
    public String toString() {
        return "Discount{" +
                "internalId='" + internalId + '\'' +
                ", productId='" + productId + '\'' +
                ", priority=" + priority +
                ", storageType=" + storageType +
                '}';
    }

    /**
     * Checks the fields the class documentation requires non-null. JSON-parsed instances can fail
     * this because their constructor is bypassed.
     */
    public boolean isSane() {
        return internalId != null && productId != null && storageType != null;
    }

    /**
     * Wraps every Discount subtype so that JSON fields the class does not model round-trip
     * unchanged.
     */
    private static class DiscountTypeAdapterFactory implements TypeAdapterFactory {

        @Override
        public <T> com.google.gson.TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            // Returning null lets Gson use other factories for non-Discount types.
            if (!Discount.class.isAssignableFrom(type.getRawType())) {
                return null;
            }
            // getDelegateAdapter skips this factory, which prevents infinite recursion back into
            // itself.
            final com.google.gson.TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
            return new com.google.gson.TypeAdapter<T>() {

                @Override
                public void write(JsonWriter out, T obj) throws IOException {
                    JsonElement jsonElement = delegate.toJsonTree(obj);
                    if (obj instanceof Discount) {
                        Discount discount = (Discount) obj;
                        // Model fields take precedence; original entries are added only for keys
                        // the delegate did not write. A field that now serializes to nothing, such
                        // as a null, is restored from the original.
                        if (discount.originalJson != null && discount.originalJson.isJsonObject() && jsonElement.isJsonObject()) {
                            JsonObject jsonObject = jsonElement.getAsJsonObject();
                            for (Map.Entry<String, JsonElement> entry : discount.originalJson.getAsJsonObject().entrySet()) {
                                if (!jsonObject.has(entry.getKey())) {
                                    jsonObject.add(entry.getKey(), entry.getValue());
                                }
                            }
                        }
                    }
                    Streams.write(jsonElement, out);
                }

                @Override
                public T read(JsonReader in) throws IOException {
                    // The whole element is parsed to a tree first so it can be both bound and
                    // kept.
                    JsonElement jsonElement = Streams.parse(in);
                    T obj = delegate.fromJsonTree(jsonElement);
                    if (obj instanceof Discount) {
                        Discount discount = (Discount) obj;
                        // The tree is stored as parsed and is not copied; later changes to the
                        // object's fields are not reflected in it.
                        discount.originalJson = jsonElement;
                    }
                    return obj;
                }
            };
        }

    }

}
