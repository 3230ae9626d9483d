/*
 * Buys the single in-app pro product through Play Billing and reports the result through one
 * AcknowledgePurchaseResponseListener. init builds the client and starts its connection, and
 * launchPurchaseFlow works only once that client is ready. The flow queries the product details,
 * launches the store's purchase screen, and the outcome comes back later in onPurchasesUpdated,
 * which acknowledges a new purchase or reports an old or failed one. Every failure along the way
 * reaches the same listener, carrying a BillingResult with the failing code.
 */
package com.alrera.draw;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.Collections;
import java.util.List;

/**
 * Buys the one pro product through Play Billing. The listener gets the acknowledgement result of
 * the purchase, or the failing result; without a store every answer is a failure.
 */
public class MyBilling implements PurchasesUpdatedListener, BillingClientStateListener {
    static final String PRO_PRODUCT_ID = "pro_upgrade";
    /**
     * Null until init is called; launchPurchaseFlow checks for that.
     */
    private BillingClient billingClient;
    private Activity activity;
    /**
     * Set by launchPurchaseFlow and read later by onPurchasesUpdated, so only the most recent
     * caller's listener gets the answer.
     */
    private AcknowledgePurchaseResponseListener purchaseListener;

    public void init(Activity activity) {
        this.activity = activity;
        billingClient = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
        // Completion is reported to onBillingSetupFinished; isReady stays false until then.
        billingClient.startConnection(this);
    }

    /**
     * Call on the UI thread after init.
     */
    public void launchPurchaseFlow(final AcknowledgePurchaseResponseListener listener) {
        if (billingClient == null || !billingClient.isReady()) {
            // A made-up SERVICE_DISCONNECTED result, so the caller learns of a missing or unready
            // client the same way as any other failure.
            listener.onAcknowledgePurchaseResponse(result(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED));
            return;
        }
        purchaseListener = listener;
        QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(PRO_PRODUCT_ID)
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(Collections.singletonList(product)).build(),
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> details) {
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            listener.onAcknowledgePurchaseResponse(billingResult);
                        } else if (details.isEmpty()) {
                            // An OK query that finds no product is reported as ITEM_UNAVAILABLE.
                            listener.onAcknowledgePurchaseResponse(result(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE));
                        } else {
                            BillingFlowParams.ProductDetailsParams params = BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(details.get(0))
                                    .build();
                            BillingResult launchResult = billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder()
                                    .setProductDetailsParamsList(Collections.singletonList(params))
                                    .build());
                            // An OK launch reports nothing here; the listener is called later from
                            // onPurchasesUpdated.
                            if (launchResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                listener.onAcknowledgePurchaseResponse(launchResult);
                            }
                        }
                    }
                });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Purchase updates that arrive before any flow has been launched are ignored.
        if (purchaseListener == null) {
            return;
        }
        // A cancelled or failed purchase, or an OK result without purchases, is passed on
        // unchanged.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
            purchaseListener.onAcknowledgePurchaseResponse(billingResult);
            return;
        }
        for (Purchase purchase : purchases) {
            // Only purchased pro items are handled; a pending one gets no answer here.
            if (purchase.getProducts().contains(PRO_PRODUCT_ID) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                if (purchase.isAcknowledged()) {
                    // Already acknowledged, so the original OK result stands for success.
                    purchaseListener.onAcknowledgePurchaseResponse(billingResult);
                } else {
                    // The listener gets the acknowledgement's own result directly from the billing
                    // client.
                    billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                            purchaseListener);
                }
            }
        }
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // Setup and disconnect are only logged; readiness is read from isReady when a flow starts.
        Log.d("draw", "billing setup " + billingResult.getResponseCode());
    }

    @Override
    public void onBillingServiceDisconnected() {
        Log.d("draw", "billing disconnected");
    }

    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }
}
