package com.dranotix.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import iap.ProductType;
import iap.PurchaseRecord;
import iap.StoreClient;
import iap.StoreResult;

@RunWith(RobolectricTestRunner.class)
public class OneStoreBillingManagerTest {

    /**
     * Each callback list fills in call order, and the asserts compare whole lists, so the order of
     * calls within a test matters.
     */
    private final List<String> products = new ArrayList<>();
    private final List<Integer> results = new ArrayList<>();
    private final List<PurchaseRecord> records = new ArrayList<>();
    private final List<Integer> consumed = new ArrayList<>();
    private OneStoreBillingManager manager;

    @Before
    public void connect() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager = new OneStoreBillingManager(activity,
                (id, price, currency, code) -> products.add(id + "=" + price),
                (code, purchase, finishApp) -> {
                    results.add(code);
                    records.add(purchase);
                },
                consumed::add);
        // Drains the onConnected that connect() posted, so every test starts with the manager
        // already connected.
        idle();
    }

    @After
    public void unpay() {
        // Without this reset a paid flag would leak into the next test, and buyEndsPaidOrNot
        // expects its first purchase to be cancelled.
        StoreClient.paid = false;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Buys each product as a paid user, then forgets the callbacks that buying made. */
    private void buy(String... productIds) {
        StoreClient.paid = true;
        for (String id : productIds) {
            manager.launchPurchaseFlow(id, ProductType.IN_APP, "payload");
        }
        idle();
        // Only results and records are cleared, so a later assert sees just the callbacks of the
        // call under test; consumed is kept.
        results.clear();
        records.clear();
    }

    private static boolean logged(String text) {
        return ShadowLog.getLogsForTag("OneStore").stream().anyMatch(item -> item.msg.contains(text));
    }

    @Test
    public void connectsAndNeedLoginLaunchesSignIn() throws Exception {
        assertTrue(logged("Service connected"));
        assertEquals(List.of(), results);

        Field field = OneStoreBillingManager.class.getDeclaredField("billingSupportedListener");
        field.setAccessible(true);
        ((StoreClient.BillingSupportedListener) field.get(manager)).onError(StoreResult.RESULT_NEED_LOGIN);
        idle();
        assertEquals(List.of(-1), results);
        assertTrue(logged("launchLoginFlowAsync onError"));
    }

    @Test
    public void listsKnownProducts() {
        manager.queryProductDetails(ProductType.IN_APP, new String[]{"gold_100", "no_such_product", "gold_500"});
        idle();
        assertEquals(List.of("gold_100=1200", "gold_500=5500"), products);
    }

    @Test
    public void buyEndsPaidOrNot() {
        manager.launchPurchaseFlow("gold_100", ProductType.IN_APP, "payload");
        idle();
        assertEquals(List.of(-1), results);
        assertNull(records.get(0));

        StoreClient.paid = true;
        manager.launchPurchaseFlow("gold_100", ProductType.IN_APP, "payload");
        idle();
        assertEquals(List.of(-1, 1), results);
        assertEquals("gold_100", records.get(1).getProductId());
    }

    @Test
    public void restoresOwnedPurchases() {
        buy("gold_100", "remove_ads");
        manager.queryPurchases(false, ProductType.IN_APP);
        idle();
        assertEquals(List.of(1, 1), results);
        assertEquals("gold_100", records.get(0).getProductId());
        assertEquals("remove_ads", records.get(1).getProductId());
    }

    @Test
    public void consumesAllPurchases() {
        buy("gold_100", "gold_500");
        // With true, both owned purchases are expected to give a single consumed entry of 1, and
        // the follow-up query then reports nothing left.
        manager.queryPurchases(true, ProductType.IN_APP);
        idle();
        assertEquals(List.of(1), consumed);

        manager.queryPurchases(false, ProductType.IN_APP);
        idle();
        assertEquals(List.of(), results);
    }

    @Test
    public void consumesOneProductAndFailsOnANotOwnedOne() {
        buy("gold_100", "gold_500");
        manager.consumeProduct("gold_100");
        manager.consumeProduct("gold_100");
        idle();
        // Two calls for the same product leave a single -1 entry here.
        assertEquals(List.of(-1), consumed);

        manager.consumeProduct("gold_500");
        idle();
        assertEquals(List.of(-1, 1), consumed);
    }

    @Test
    public void signInFailureIsLogged() {
        manager.launchLoginFlow();
        idle();
        assertTrue(logged("launchLoginFlowAsync onError, RESULT_USER_CANCELED"));
    }

    @Test
    public void callsAfterDisconnectFail() {
        buy("gold_100");
        manager.endConnection();
        manager.queryProductDetails(ProductType.IN_APP, new String[]{"gold_100"});
        manager.queryPurchases(false, ProductType.IN_APP);
        manager.consumeProduct("gold_100");
        idle();
        assertEquals(List.of(-1, -1), results);
        assertEquals(List.of(-1), consumed);
        assertEquals(List.of(), products);
    }
}
