/*
 * Wraps a StoreClient billing connection for one Activity and turns its listener events into three
 * callbacks that use 1 for success and -1 for failure. Construction builds every listener and then
 * connects. A successful connection triggers a billing-support check, and a need-login error from
 * that check starts the login flow. Records from the purchase flow or from queryPurchases go into
 * the shared purchases list; the consume methods read that list and the consume listener shrinks
 * it as each consume succeeds. The updateOnQuery flag, set by queryPurchases, decides whether a
 * purchase query ends by consuming everything or by reporting each record.
 */
package com.dranotix.iab;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import iap.ProductInfo;
import iap.ProductType;
import iap.PurchaseRecord;
import iap.StoreClient;
import iap.StoreResult;

public class OneStoreBillingManager {

    private Activity activity;
    private StoreClient purchaseClient;
    private StoreClient.ConnectionListener connectListener;
    private StoreClient.BillingSupportedListener billingSupportedListener;
    private StoreClient.QueryProductsListener productsListener;
    private StoreClient.PurchaseFlowListener purchaseFlowListener;
    private StoreClient.QueryPurchasesListener purchasesQueryListener;
    private StoreClient.ConsumeListener consumeListener;
    private StoreClient.LoginFlowListener loginFlowListener;
    /**
     * Holds the purchases not yet consumed. purchaseFlowListener appends to it,
     * purchasesQueryListener replaces its contents, and consumeListener removes one entry per
     * successful consume.
     */
    private List<PurchaseRecord> purchases;
    /**
     * Written by queryPurchases before the query starts and read later in
     * purchasesQueryListener.onSuccess, so a second queryPurchases call made before the first
     * returns changes how the first result is handled.
     */
    private boolean updateOnQuery = false;

    public interface PurchaseCallback {
        /**
         * Every call in this class passes false for finishApp, with purchase null whenever
         * responseCode is -1.
         */
        void onResult(int responseCode, PurchaseRecord purchase, boolean finishApp);
    }

    public interface ProductCallback {
        /**
         * The callers here pass the same getPrice() value as both price and priceCurrency, and the
         * fixed string "KRW" as the code.
         */
        void onProductInfo(String productId, String price, String priceCurrency, String priceCurrencyCode);
    }

    public interface ConsumeCallback {
        /**
         * Gets -1 for each failed consume, but 1 only once the purchases list is empty.
         */
        void onConsumeResult(int responseCode);
    }

    private PurchaseCallback purchaseCallback;
    private ConsumeCallback consumeCallback;
    private ProductCallback productCallback;

    public OneStoreBillingManager(Activity activity, ProductCallback productCallback, PurchaseCallback purchaseCallback, ConsumeCallback consumeCallback) {
        this.activity = activity;
        this.purchaseCallback = purchaseCallback;
        this.productCallback = productCallback;
        this.consumeCallback = consumeCallback;
        purchases = new ArrayList<>();
        // Must run before connect, because connect receives connectListener, and that listener
        // leads to checkBillingSupported, which uses billingSupportedListener; building them later
        // would hand the client null listeners.
        initListeners();
        purchaseClient = new StoreClient(this.activity, BillingKey.get());
        purchaseClient.connect(connectListener);
    }

    /**
     * Called only from connectListener.onConnected. On success nothing happens; every failure
     * reports -1 through purchaseCallback.
     */
    private void checkBillingSupported() {
        if (purchaseClient == null) {
            Log.d("OneStore", "PurchaseClient is not initialized");
            return;
        }

        purchaseClient.isBillingSupported(
                5,
                billingSupportedListener);
    }

    public void launchPurchaseFlow(String productID, ProductType itemType, String payload) {
        if (purchaseClient == null) {
            Log.d("OneStore", "PurchaseClient is not initialized");
            return;
        }

        Log.d("INAPPTEST", payload);

        // The outcome arrives asynchronously in purchaseFlowListener, which stores a successful
        // record in purchases so consumeProduct or consumeAllPurchases can find it later.
        boolean launched = purchaseClient.launchPurchaseFlow(5, activity,
                2020, productID, "", itemType.getType(), payload, "", false,
                purchaseFlowListener);

        // A false return is only logged; no callback fires, so the caller gets no result for this
        // attempt.
        if (!launched) {
            Log.d("OneStore", "PurchaseClient launchPurchaseFlowAsync");
        }
    }

    /**
     * Sends one consume request per stored record. consumeCallback reports 1 only after all of
     * them succeed and the list is empty.
     */
    public void consumeAllPurchases() {
        if (purchaseClient == null) {
            Log.d("OneStore", "PurchaseClient is not initialized");
            return;
        }

        // The loop runs later on the UI thread, so it sees the list as it is at that point, not as
        // it was when this method was called.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (PurchaseRecord purchaseData : purchases) {
                    purchaseClient.consume(5, purchaseData, consumeListener);
                }
            }
        });
    }

    /**
     * Consumes by product ID rather than by a single purchase.
     */
    public void consumeProduct(String productID) {
        if (purchaseClient == null) {
            Log.d("OneStore", "PurchaseClient is not initialized");
            return;
        }

        Log.d("INAPPTEST", "consumeProduct : " + productID);
        // Every record with a matching product ID gets a consume request, not just the first. If
        // none match, nothing is sent and no callback fires.
        for (PurchaseRecord purchaseData : purchases) {
            if (purchaseData.getProductId().equals(productID)) {
                Log.d("INAPPTEST", "consumeProduct : " + purchaseData.toString());
                purchaseClient.consume(5, purchaseData, consumeListener);
            }
        }
    }

    public void endConnection() {
        if (purchaseClient != null) {
            purchaseClient.terminate();
        }
    }

    /**
     * Exposes the underlying client for direct calls that bypass the listeners and the purchases
     * list kept here.
     */
    public StoreClient getPurchaseClient() {
        return purchaseClient;
    }

    public void queryProductDetails(ProductType itemType, String[] ids) {
        ArrayList<String> skuList = new ArrayList<>();
        // The ID list is copied before the client check, so the posted Runnable captures this list
        // instead of the caller's array.
        skuList.addAll(Arrays.asList(ids));

        if (purchaseClient == null) {
            Log.d("OneStore", "PurchaseClient is not initialized");
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Results arrive in productsListener. Each returned product produces one
                // productCallback call, while failures go to purchaseCallback with -1.
                purchaseClient.queryProducts(5, skuList, itemType.getType(), productsListener);
            }
        });
    }

    public void launchLoginFlow() {
        if (purchaseClient == null) {
            Log.d("OneStore", "PurchaseClient is not initialized");
            return;
        }

        purchaseClient.launchLoginFlow(5, activity, 1020, loginFlowListener);
    }

    /**
     * With update true, a successful in-app query replaces purchases and consumes them all. With
     * update false, it replaces purchases and reports each one as a success.
     */
    public void queryPurchases(boolean update, ProductType purchaseType) {
        if (purchaseClient == null) {
            Log.d("OneStore", "PurchaseClient is not initialized");
            return;
        }
        updateOnQuery = update;
        purchaseClient.queryPurchases(5, purchaseType.getType(), purchasesQueryListener);
    }

    public void initListeners() {
        connectListener = new StoreClient.ConnectionListener() {
            @Override
            public void onNeedUpdate() {
                Log.e("OneStore", "connect onError, 원스토어 서비스앱의 업데이트가 필요합니다");
                purchaseCallback.onResult(-1, null, false);
                StoreClient.updateOrInstall(activity);
            }

            @Override
            public void onConnected() {
                Log.d("OneStore", "Service connected");
                checkBillingSupported();
            }

            @Override
            public void onDisconnected() {
                Log.d("OneStore", "Service disconnected");
            }
        };

        billingSupportedListener = new StoreClient.BillingSupportedListener() {
            @Override
            public void onNeedUpdate() {
                Log.e("OneStore", "isBillingSupportedAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다");
                purchaseCallback.onResult(-1, null, false);
                StoreClient.updateOrInstall(activity);
            }

            @Override
            public void onServiceUnavailable() {
                Log.e("OneStore", "isBillingSupportedAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");
                purchaseCallback.onResult(-1, null, false);
            }

            @Override
            public void onError(StoreResult purchaseError) {
                Log.e("OneStore", "isBillingSupportedAsync onError, " + purchaseError.toString());
                purchaseCallback.onResult(-1, null, false);
                // When the failure is RESULT_NEED_LOGIN, the login flow starts right after -1 is
                // reported. loginFlowListener only logs, so billing support is not rechecked
                // afterwards.
                if (StoreResult.RESULT_NEED_LOGIN == purchaseError) {
                    launchLoginFlow();
                }
            }

            @Override
            public void onSecurityError() {
                Log.e("OneStore", "isBillingSupportedAsync onError, 비정상 앱에서 결제가 요청되었습니다");
                purchaseCallback.onResult(-1, null, false);
            }

            // Success needs no action. The caller learns nothing here and goes on to query or
            // purchase.
            @Override
            public void onSuccess() {
            }
        };

        productsListener = new StoreClient.QueryProductsListener() {
            @Override
            public void onNeedUpdate() {
                Log.e("OneStore", "queryProductsAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다");
                purchaseCallback.onResult(-1, null, false);
                StoreClient.updateOrInstall(activity);
            }

            @Override
            public void onSuccess(List<ProductInfo> productList) {
                for (ProductInfo productDetails : productList) {
                    // Returns one callback per product. For example, a list of two products yields
                    // two onProductInfo calls and no final summary call.
                    productCallback.onProductInfo(productDetails.getProductId(), productDetails.getPrice(), productDetails.getPrice(), "KRW");
                }
                Log.d("OneStore", "queryProductsAsync onSuccess");
            }

            @Override
            public void onServiceUnavailable() {
                Log.e("OneStore", "queryProductsAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");
                purchaseCallback.onResult(-1, null, false);
            }

            @Override
            public void onError(StoreResult purchaseError) {
                Log.e("OneStore", "queryProductsAsync onError, " + purchaseError.toString());
                purchaseCallback.onResult(-1, null, false);
            }

            @Override
            public void onSecurityError() {
                Log.e("OneStore", "queryProductsAsync onError, 비정상 앱에서 결제가 요청되었습니다");
                purchaseCallback.onResult(-1, null, false);
            }
        };

        purchaseFlowListener = new StoreClient.PurchaseFlowListener() {
            @Override
            public void onNeedUpdate() {
                Log.e("OneStore", "queryProductsAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다");
                purchaseCallback.onResult(-1, null, false);
                StoreClient.updateOrInstall(activity);
            }

            @Override
            public void onSuccess(PurchaseRecord purchaseData) {
                // The record is stored before the callback, so a consumeProduct call made inside
                // onResult already finds it.
                purchases.add(purchaseData);
                purchaseCallback.onResult(1, purchaseData, false);
            }

            @Override
            public void onServiceUnavailable() {
                Log.e("OneStore", "launchPurchaseFlowAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");
                purchaseCallback.onResult(-1, null, false);
            }

            @Override
            public void onError(StoreResult purchaseError) {
                Log.e("OneStore", "launchPurchaseFlowAsync onError, " + purchaseError.toString());
                purchaseCallback.onResult(-1, null, false);
            }

            @Override
            public void onSecurityError() {
                Log.e("OneStore", "launchPurchaseFlowAsync onError, 비정상 앱에서 결제가 요청되었습니다");
                purchaseCallback.onResult(-1, null, false);
            }
        };

        purchasesQueryListener = new StoreClient.QueryPurchasesListener() {
            @Override
            public void onNeedUpdate() {
                Log.e("OneStore", "queryPurchasesAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다");
                StoreClient.updateOrInstall(activity);
                purchaseCallback.onResult(-1, null, false);
            }

            @Override
            public void onServiceUnavailable() {
                Log.e("OneStore", "queryPurchasesAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");
                purchaseCallback.onResult(-1, null, false);
            }

            @Override
            public void onSuccess(List<PurchaseRecord> purchaseList, String purchaseType) {
                // Only results for the in-app type are applied. Any other purchaseType leaves
                // purchases unchanged and fires no callback, though the size is still logged.
                if (ProductType.IN_APP.getType().equalsIgnoreCase(purchaseType)) {
                    if (updateOnQuery) {
                        // A null list leaves the previous contents of purchases in place and
                        // triggers neither consumption nor reporting.
                        if (purchaseList != null) {
                            purchases.clear();
                            purchases.addAll(purchaseList);

                            // Consumes everything just loaded. If the list was empty, no consume
                            // request is sent, so consumeCallback never fires.
                            consumeAllPurchases();
                        }
                    } else {
                        if (purchaseList != null) {
                            purchases.clear();
                            purchases.addAll(purchaseList);

                            // Reports each stored purchase with code 1. For example, three records
                            // yield three onResult calls, and the list is kept for later
                            // consumption.
                            for (PurchaseRecord purchaseData : purchases) {
                                purchaseCallback.onResult(1, purchaseData, false);
                            }
                        }
                    }
                }
                // Logs the list size after every successful query, including queries of other
                // types that left the list unchanged.
                Log.d("INAPPTEST", "QUERYSIZE : " + purchases.size());
            }

            @Override
            public void onError(StoreResult purchaseError) {
                Log.e("OneStore", "queryPurchasesAsync onError, " + purchaseError.toString());
                purchaseCallback.onResult(-1, null, false);
            }

            @Override
            public void onSecurityError() {
                Log.e("OneStore", "queryPurchasesAsync onError, 비정상 앱에서 결제가 요청되었습니다");
                purchaseCallback.onResult(-1, null, false);
            }
        };

        consumeListener = new StoreClient.ConsumeListener() {
            @Override
            public void onNeedUpdate() {
                Log.e("OneStore", "consumeAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다");
                consumeCallback.onConsumeResult(-1);
                StoreClient.updateOrInstall(activity);
            }

            @Override
            public void onSuccess(PurchaseRecord purchaseData) {
                Log.d("INAPPTEST", "CONSUME---" + purchaseData.toString());
                // Removes the first stored record whose purchase ID matches the consumed one. If
                // none matches, the list is unchanged.
                for (PurchaseRecord purchase : purchases) {
                    if (purchase.getPurchaseId() == purchaseData.getPurchaseId()) {
                        Log.d("INAPPTEST", "CONSUME---" + purchase.toString());
                        purchases.remove(purchase);
                        // Leaving the loop straight after remove is required, because continuing a
                        // for-each over an ArrayList after modifying it would throw
                        // ConcurrentModificationException.
                        break;
                    }
                }
                // Reports success only when the last pending purchase is consumed. For example,
                // with two records, the first success leaves one and stays silent, and the second
                // leaves zero and reports 1.
                if (purchases.size() == 0)
                    consumeCallback.onConsumeResult(1);
            }

            @Override
            public void onServiceUnavailable() {
                Log.e("OneStore", "consumeAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");
                consumeCallback.onConsumeResult(-1);
            }

            @Override
            public void onError(StoreResult purchaseError) {
                Log.e("OneStore", "consumeAsync onError, " + purchaseError.toString());
                consumeCallback.onConsumeResult(-1);
            }

            @Override
            public void onSecurityError() {
                Log.e("OneStore", "consumeAsync onError, 비정상 앱에서 결제가 요청되었습니다");
                consumeCallback.onConsumeResult(-1);
            }
        };

        // Login outcomes are only logged or answered with an update prompt. No callback reports
        // them, and the billing-support check is not retried here.
        loginFlowListener = new StoreClient.LoginFlowListener() {
            @Override
            public void onNeedUpdate() {
                Log.e("OneStore", "launchLoginFlowAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다");
                StoreClient.updateOrInstall(activity);
            }

            @Override
            public void onServiceUnavailable() {
                Log.e("OneStore", "launchLoginFlowAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");
            }

            @Override
            public void onError(StoreResult purchaseError) {
                Log.e("OneStore", "launchLoginFlowAsync onError, " + purchaseError.toString());
            }

            @Override
            public void onSecurityError() {
                Log.e("OneStore", "launchLoginFlowAsync onError, 비정상 앱에서 결제가 요청되었습니다");
            }
        };
    }
}
