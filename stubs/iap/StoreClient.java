// Stand-in for the ONE store in-app purchase SDK's client, which can't be had here.
// It answers on the main looper as the store's service would, and answers unpaid:
// only test code sets `paid`. Sign-in is not rebuilt and always ends cancelled.
package iap;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

public class StoreClient {

    /** Whether a purchase is paid; false unless a test sets it. */
    public static boolean paid = false;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<PurchaseRecord> owned = new ArrayList<>();
    private boolean connected = false;

    public interface ErrorListener {
        void onNeedUpdate();

        void onServiceUnavailable();

        void onError(StoreResult result);

        void onSecurityError();
    }

    public interface ConnectionListener {
        void onNeedUpdate();

        void onConnected();

        void onDisconnected();
    }

    public interface BillingSupportedListener extends ErrorListener {
        void onSuccess();
    }

    public interface QueryProductsListener extends ErrorListener {
        void onSuccess(List<ProductInfo> products);
    }

    public interface PurchaseFlowListener extends ErrorListener {
        void onSuccess(PurchaseRecord purchase);
    }

    public interface QueryPurchasesListener extends ErrorListener {
        void onSuccess(List<PurchaseRecord> purchases, String type);
    }

    public interface ConsumeListener extends ErrorListener {
        void onSuccess(PurchaseRecord purchase);
    }

    public interface LoginFlowListener extends ErrorListener {
    }

    /**
     * The public key is ignored in this stub, so purchases are never checked against it and
     * onSecurityError is never called, unlike the store's client, which verifies purchase
     * signatures with this key.
     */
    public StoreClient(Context context, String base64PublicKey) {
    }

    /**
     * This stub only writes a log line, unlike the store's client, which sends the user to install
     * or update the store's service.
     */
    public static void updateOrInstall(Activity activity) {
        Log.i("StoreClient", "the store app would be installed or updated here");
    }

    public void connect(ConnectionListener listener) {
        connected = true;
        handler.post(listener::onConnected);
    }

    public void terminate() {
        connected = false;
    }

    /** Posts the answer when connected, else onServiceUnavailable; false when not connected. */
    private boolean answer(ErrorListener listener, Runnable answer) {
        handler.post(connected ? answer : listener::onServiceUnavailable);
        return connected;
    }

    public void isBillingSupported(int apiVersion, BillingSupportedListener listener) {
        answer(listener, listener::onSuccess);
    }

    public void queryProducts(int apiVersion, ArrayList<String> productIds, String type, QueryProductsListener listener) {
        Properties catalogue = new Properties();
        try (InputStream in = StoreClient.class.getResourceAsStream("products.properties")) {
            catalogue.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("the stand-in store's catalogue can't be read", e);
        }
        List<ProductInfo> products = new ArrayList<>();
        for (String id : productIds) {
            if (catalogue.containsKey(id)) {
                products.add(new ProductInfo(id, catalogue.getProperty(id)));
            }
        }
        answer(listener, () -> listener.onSuccess(products));
    }

    public boolean launchPurchaseFlow(int apiVersion, Activity activity, int requestCode, String productId,
                                      String productName, String type, String payload, String gameUserId,
                                      boolean promotionApplicable, PurchaseFlowListener listener) {
        if (!connected || !paid) {
            return answer(listener, () -> listener.onError(StoreResult.RESULT_USER_CANCELED));
        }
        PurchaseRecord purchase = new PurchaseRecord(productId, UUID.randomUUID().toString());
        owned.add(purchase);
        return answer(listener, () -> listener.onSuccess(purchase));
    }

    public void queryPurchases(int apiVersion, String type, QueryPurchasesListener listener) {
        List<PurchaseRecord> purchases = new ArrayList<>(owned);
        answer(listener, () -> listener.onSuccess(purchases, type));
    }

    public void consume(int apiVersion, PurchaseRecord purchase, ConsumeListener listener) {
        if (connected && owned.remove(purchase)) {
            answer(listener, () -> listener.onSuccess(purchase));
        } else {
            answer(listener, () -> listener.onError(StoreResult.RESULT_ITEM_NOT_OWNED));
        }
    }

    public void launchLoginFlow(int apiVersion, Activity activity, int requestCode, LoginFlowListener listener) {
        answer(listener, () -> listener.onError(StoreResult.RESULT_USER_CANCELED));
    }
}
