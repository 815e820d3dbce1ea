package com.elbedor.android.citymaps2go;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.vending.billing.MarketBillingService;
import com.elbedor.android.lib.activities.CityMaps2GoActivity;
import com.elbedor.android.lib.maps.MapProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start sets billing up with the market, which has sold nothing: no plus package, and a
 * purchase is not completed. Only once the market has the product does the purchase unlock it.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

	@Test
	public void plusIsUnlockedOnlyByAPurchaseTheMarketCompletes() throws Exception {
		// The launcher activity hands over to CityMaps2GoActivity; next() fails if it starts
		// anything else.
		CityMaps2GoActivity screen = AppStart.next(AppStart.launch().get(), CityMaps2GoActivity.class).get();
		assertTrue(MapProvider.getInstance().isBillingReady());
		assertFalse(MapProvider.getInstance().hasPlusPackage());

		MapProvider.getInstance().triggerPurchase(screen);
		AppStart.idle();
		assertFalse("the market answered unpaid", MapProvider.getInstance().hasPlusPackage());

		// From here on the market reports "plus" as owned, so the next purchase completes.
		MarketBillingService.addOwnedProduct("plus");
		MapProvider.getInstance().triggerPurchase(screen);
		AppStart.idle();
		assertTrue(MapProvider.getInstance().hasPlusPackage());
	}
}
