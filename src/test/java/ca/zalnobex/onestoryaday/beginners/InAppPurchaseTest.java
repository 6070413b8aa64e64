/*
 * Checks InAppPurchase, which connects to the billing client and reports owned and new purchases
 * to Engine. It consumes or acknowledges each purchase according to Engine.consumePurchase. The
 * calls run asynchronously, so tests poll Engine's call list with awaitCall. Before each test the
 * store behind BillingClient is reset, and any instance left from an earlier test is disposed.
 */
package ca.zalnobex.onestoryaday.beginners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.dorrenix.minifc.InAppPurchase;
import com.dorrenix.standin.Engine;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest {
  @Before
  public void startWithAnEmptyStore() {
    Robolectric.buildActivity(OneStoryADay.class).setup();
    // A connection from an earlier test would still be held by the static instance, so it is
    // disposed first.
    if (InAppPurchase.instance != null)
      InAppPurchase.instance.disposeWhenFinished();
    BillingClient.resetStore();
    // Default answer: keep every purchase unconsumed.
    Engine.consumePurchase = () -> false;
    Engine.clear();
  }

  static List<String> awaitCall(String call) throws InterruptedException {
    // Polls every 10 ms, up to 500 times or about 5 seconds, and returns the calls either way, so
    // a failed wait shows what did arrive.
    for (int i = 0; i < 500 && !Engine.calls().contains(call); i++)
      Thread.sleep(10);
    return Engine.calls();
  }

  @Test
  public void restoreReportsOwnedPurchasesAndConsumesThoseAccepted() throws Exception {
    BillingClient.buy("gold");
    BillingClient.buy("silver");
    // Answers are taken in order: gold is consumed and silver kept. The deque is empty after two
    // pops and a further pop would throw, so the second restore must not ask again.
    Engine.consumePurchase = new ArrayDeque<>(List.of(true, false))::pop;
    InAppPurchase.restorePurchasesAsync();
    // Owned purchases are reported first, then the consumption, and the restore ends with
    // onProductsRestoredNative(true, true).
    assertEquals(List.of("onPurchasedProductNative(gold, , true)", "onPurchasedProductNative(silver, , true)",
        "onConsumedProductNative(gold, )", "onProductsRestoredNative(true, true)"),
        awaitCall("onProductsRestoredNative(true, true)"));

    Engine.clear();
    BillingClient.buy("bronze");
    InAppPurchase.restorePurchasesAsync();
    // A second restore reports no purchase, neither the new bronze nor the kept silver.
    assertEquals(List.of("onProductsRestoredNative(true, true)"), awaitCall("onProductsRestoredNative(true, true)"));
  }

  @Test
  public void purchaseConsumesWhatTheEngineAcceptsAndAcknowledgesTheRest() throws Exception {
    BillingClient.addProduct("gold");
    BillingClient.buyOnNextFlow();
    Engine.consumePurchase = () -> true;
    InAppPurchase.purchaseProductAsync("gold", "payload");
    // The first purchase of a test also records onProductsRestoredNative(true, true) right after
    // onPurchaseBeginNative(); the second purchase does not.
    assertEquals(List.of("onPurchaseBeginNative()", "onProductsRestoredNative(true, true)",
        "onPurchasedProductNative(gold, , false)", "onConsumedProductNative(gold, )",
        "onPurchaseSucceedNative()", "onPurchaseEndNative()"), awaitCall("onPurchaseEndNative()"));
    // A consumed purchase is no longer owned.
    assertTrue(ownedPurchases().isEmpty());

    Engine.clear();
    Engine.consumePurchase = () -> false;
    BillingClient.buyOnNextFlow();
    InAppPurchase.purchaseProductAsync("gold", "payload");
    assertEquals(List.of("onPurchaseBeginNative()", "onPurchasedProductNative(gold, , false)",
        "onPurchaseSucceedNative()", "onPurchaseEndNative()"), awaitCall("onPurchaseEndNative()"));
    // A purchase that Engine declines to consume stays owned and is acknowledged.
    assertTrue(ownedPurchases().get(0).isAcknowledged());
  }

  static List<Purchase> ownedPurchases() {
    List<Purchase> owned = new ArrayList<>();
    // Reads the list right after queryPurchasesAsync, so it relies on the callback having run
    // before the call returns.
    BillingClient.newBuilder(RuntimeEnvironment.getApplication()).build()
        .queryPurchasesAsync(BillingClient.SkuType.INAPP, (result, purchases) -> owned.addAll(purchases));
    return owned;
  }

  @Test
  public void purchaseErrorsReachTheEngineAndThePurchaseStillEnds() throws Exception {
    InAppPurchase.purchaseProductAsync("unknown", "payload");
    // An unknown product ends with code 6, and a listed product bought without buyOnNextFlow ends
    // with code 4; onPurchaseEndNative() follows the error each time.
    assertEquals(List.of("onPurchaseBeginNative()", "onProductsRestoredNative(true, true)",
        "onExceptionNative(6)", "onPurchaseEndNative()"), awaitCall("onPurchaseEndNative()"));

    Engine.clear();
    BillingClient.addProduct("gold");
    InAppPurchase.purchaseProductAsync("gold", "payload");
    assertEquals(List.of("onPurchaseBeginNative()", "onExceptionNative(4)", "onPurchaseEndNative()"),
        awaitCall("onPurchaseEndNative()"));
  }

  @Test
  public void disposeEndsTheConnectionOnceNoPurchaseIsUnderWay() throws Exception {
    InAppPurchase.restorePurchasesAsync();
    awaitCall("onProductsRestoredNative(true, true)");
    // A restore leaves one client connected until dispose is called.
    assertEquals(1, BillingClient.connectedClients());
    InAppPurchase.instance.disposeWhenFinished();
    assertEquals(0, BillingClient.connectedClients());
    assertNull(InAppPurchase.instance);

    // A one-element array lets the lambda record a result, since captured locals must be
    // effectively final.
    boolean[] keptDuringPurchase = new boolean[1];
    Engine.consumePurchase = () -> {
      // A dispose requested while a purchase is being handled is deferred: the instance and its
      // connection stay until the purchase ends.
      InAppPurchase.instance.disposeWhenFinished();
      keptDuringPurchase[0] = InAppPurchase.instance != null && BillingClient.connectedClients() == 1;
      return false;
    };
    BillingClient.addProduct("gold");
    BillingClient.buyOnNextFlow();
    Engine.clear();
    InAppPurchase.purchaseProductAsync("gold", "payload");
    assertTrue(awaitCall("onPurchaseEndNative()").contains("onPurchaseSucceedNative()"));
    assertTrue(keptDuringPurchase[0]);
    assertTrue(ownedPurchases().get(0).isAcknowledged());
    // Once the purchase ends, the deferred dispose runs and the connection is gone.
    assertNull(InAppPurchase.instance);
    assertEquals(0, BillingClient.connectedClients());
  }
}
