/*
 * Wraps one Play Billing client shared across the app. getInstance creates it once and starts the
 * connection, and onBillingSetupFinished records whether billing is usable and loads in-app
 * purchases already owned. A screen registers one set of callbacks with addListener.
 * startPurchaseFlow remembers the product, queries its details and launches Play's flow; the
 * outcome returns through onPurchasesUpdated, which keeps purchased items and reports them with
 * the remembered product id. replacePurchase consumes an owned purchase and reports through the
 * PurchaseCallback.
 */
package com.almelio.saxophonesongmaster.billing;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's one door to Google Play Billing: connects the BillingClient, starts purchase flows for
 * in-app products, keeps the purchases Play reports and hands each result to the screen that
 * registered its callbacks.
 */
public class BillingDataSource implements PurchasesUpdatedListener, BillingClientStateListener {

	public interface PurchasesUpdatedCallback {
		/**
		 * purchases is null when the product lookup failed; productId is the product whose flow
		 * was pending, or null if none was.
		 */
		void onPurchasesUpdated(int responseCode, List<Purchase> purchases, String productId);
	}

	public interface PurchaseCallback {
		/**
		 * cancelable is true unless a consume attempt was made and failed; plan is handed back as
		 * it was passed to replacePurchase.
		 */
		void onResult(boolean cancelable, String productId, Purchase purchase, Integer plan);
	}

	private static BillingDataSource instance;
	/**
	 * It is static so that isBillingReady works without an instance; it stays false until setup
	 * reports OK, and falls back to false on a disconnect.
	 */
	private static boolean billingReady = false;

	private final BillingClient billingClient;
	/**
	 * Keyed by product id; a purchase that covers several products is stored under each of them.
	 */
	private final Map<String, Purchase> ownedPurchases = new HashMap<String, Purchase>();
	private BillingClientStateListener setupListener;
	private PurchasesUpdatedCallback updatedCallback;
	private PurchaseCallback purchaseCallback;
	/**
	 * Product of the flow in progress; the next onPurchasesUpdated clears it.
	 */
	private String pendingProductId;

	private BillingDataSource(Context context) {
		// The application context keeps the long-lived singleton from holding an activity.
		billingClient = BillingClient.newBuilder(context.getApplicationContext()).setListener(this)
				.enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).build();
		billingClient.startConnection(this);
	}

	/**
	 * Synchronized so that concurrent first calls create only one client; the context passed on
	 * later calls is ignored.
	 */
	public static synchronized BillingDataSource getInstance(Context context) {
		if (instance == null)
			instance = new BillingDataSource(context);
		return instance;
	}

	public static Boolean isBillingReady() {
		return billingReady;
	}

	/**
	 * Only one set of callbacks is held: each call replaces the previous one, and nulls stop the
	 * matching callbacks.
	 */
	public void addListener(BillingClientStateListener setupListener, PurchasesUpdatedCallback updatedCallback,
			PurchaseCallback purchaseCallback) {
		this.setupListener = setupListener;
		this.updatedCallback = updatedCallback;
		this.purchaseCallback = purchaseCallback;
	}

	@Override
	public void onBillingSetupFinished(BillingResult result) {
		// Any code other than OK leaves billing not ready and skips the query of owned purchases.
		billingReady = result.getResponseCode() == BillingResponseCode.OK;
		if (billingReady) {
			// Restores earlier purchases so that isPurchased works after a restart; the query's
			// response code is not checked before the list is walked.
			billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
					new PurchasesResponseListener() {
						@Override
						public void onQueryPurchasesResponse(BillingResult queryResult, List<Purchase> purchases) {
							for (Purchase purchase : purchases)
								keepPurchase(purchase);
						}
					});
		}
		// Forwarded right after the query starts, so the listener can hear of setup before the
		// owned purchases have been kept.
		if (setupListener != null)
			setupListener.onBillingSetupFinished(result);
	}

	@Override
	public void onBillingServiceDisconnected() {
		billingReady = false;
		if (setupListener != null)
			setupListener.onBillingServiceDisconnected();
	}

	/**
	 * Looks up the product and opens Play's purchase screen. Returns false when billing is not
	 * connected; the result arrives later through the PurchasesUpdatedCallback.
	 */
	public boolean startPurchaseFlow(final Activity activity, final String productId, String[] oldProductIds) {
		if (!billingReady)
			return false;
		// Stored before the asynchronous lookup so that onPurchasesUpdated can name the product; a
		// second call before the result arrives overwrites it.
		pendingProductId = productId;
		QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(Collections.singletonList(
				QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(BillingClient.ProductType.INAPP).build()))
				.build();
		billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
			@Override
			public void onProductDetailsResponse(BillingResult result, List<ProductDetails> detailsList) {
				// A failed lookup or an unknown product is reported as an update with null
				// purchases, which also clears pendingProductId.
				if (result.getResponseCode() != BillingResponseCode.OK || detailsList.isEmpty()) {
					onPurchasesUpdated(result, null);
					return;
				}
				ProductDetails details = detailsList.get(0);
				final BillingFlowParams flowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(Collections.singletonList(
						BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details).build())).build();
				// The launch is posted to the activity's UI thread because the details callback is
				// not required to run on it.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						billingClient.launchBillingFlow(activity, flowParams);
					}
				});
			}
		});
		// True only means the lookup was started, not that a purchase was made.
		return true;
	}

	public boolean isPurchased(String productId) {
		// Only purchases in the PURCHASED state are kept, so a pending purchase counts as not
		// bought.
		return ownedPurchases.containsKey(productId);
	}

	/**
	 * Consumes the kept purchase of a time-limited product so that it can be bought again, then
	 * reports through the PurchaseCallback with the plan to buy next.
	 */
	public void replacePurchase(final String productId, final int plan) {
		final Purchase old = ownedPurchases.get(productId);
		// With nothing kept, or billing offline, the callback fires at once with cancelable true
		// and nothing is consumed.
		if (old == null || !billingReady) {
			if (purchaseCallback != null)
				purchaseCallback.onResult(true, productId, old, plan);
			return;
		}
		billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(old.getPurchaseToken()).build(), new ConsumeResponseListener() {
			@Override
			public void onConsumeResponse(BillingResult result, String token) {
				boolean consumed = result.getResponseCode() == BillingResponseCode.OK;
				// Only a successful consume drops ownership; on failure the purchase stays kept
				// and false is reported.
				if (consumed)
					ownedPurchases.remove(productId);
				if (purchaseCallback != null)
					purchaseCallback.onResult(consumed, productId, old, plan);
			}
		});
	}

	@Override
	public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
		// Play passes null purchases on errors and cancellations, so only the response code is
		// reported then.
		if (purchases != null) {
			for (Purchase purchase : purchases)
				keepPurchase(purchase);
		}
		// Only the product whose flow was started is handed on; a purchase without one is only kept.
		String productId = pendingProductId;
		pendingProductId = null;
		if (updatedCallback != null)
			updatedCallback.onPurchasesUpdated(result.getResponseCode(), purchases, productId);
	}

	private void keepPurchase(Purchase purchase) {
		// Purchases in any other state are skipped; they are kept only once Play reports them
		// again as PURCHASED.
		if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
			return;
		for (String productId : purchase.getProducts())
			ownedPurchases.put(productId, purchase);
		// The acknowledgement result is ignored; when billing is offline the purchase stays
		// unacknowledged until it passes through here again.
		if (!purchase.isAcknowledged() && billingReady) {
			billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
					new AcknowledgePurchaseResponseListener() {
						@Override
						public void onAcknowledgePurchaseResponse(BillingResult ackResult) {
						}
					});
		}
	}
}
