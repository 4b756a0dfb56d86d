/*
 * Stand-in for the in-app billing helper (the store billing library is not served; its short
 * names are kept). Setup succeeds, the inventory holds no purchase and a purchase flow ends
 * failed: the app stays unpaid. Only a test's own call to grantForTest makes a product owned.
 */
package w5;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class f_2 {

  /** Where the stand-in store keeps products granted by a test; the app's own data is reset per test. */
  private static final String OWNED_PRODUCTS = "w5.f_2.owned";

  public final Context context;
  public boolean setupDone = false;

  public f_2(Context context, s_2 options) {
    this.context = context;
  }

  /** Test-only: the stand-in store then holds a purchase of this product. */
  public static void grantForTest(Context context, String productId) {
    context.getSharedPreferences(OWNED_PRODUCTS, Context.MODE_PRIVATE).edit().putBoolean(productId, true).commit();
  }

  private boolean owns(String productId) {
    return context.getSharedPreferences(OWNED_PRODUCTS, Context.MODE_PRIVATE).getBoolean(productId, false);
  }

  /** Starts setup; it always succeeds. */
  public void f0(z5.d_2.c_2 setupListener) {
    setupDone = true;
    setupListener.a(new z5.e_2(z5.e_2.OK));
  }

  /** Queries the inventory: it holds only what a test granted. */
  public void V(z5.d_2.d_3 inventoryListener) {
    if (!setupDone) {
      inventoryListener.a(new z5.e_2(z5.e_2.ERROR), null);
      return;
    }
    SharedPreferences owned = context.getSharedPreferences(OWNED_PRODUCTS, Context.MODE_PRIVATE);
    inventoryListener.a(new z5.e_2(z5.e_2.OK), new z5.f_2(owned.getAll().keySet()));
  }

  /** Purchase flow: no store to pay through, so it ends failed unless a test granted the product. */
  public void S(Activity activity, String productId, int requestCode, z5.d_2.b_2 purchaseListener, String payload) {
    // The activity, request code and payload go unused and no purchase screen opens, where a
    // store's purchase flow would start from this activity.
    if (setupDone && owns(productId)) {
      purchaseListener.a(new z5.e_2(z5.e_2.OK), new z5.g_2(productId));
    } else {
      purchaseListener.a(new z5.e_2(z5.e_2.ERROR), null);
    }
  }

  public void dispose() {
    setupDone = false;
  }

  /** The helper's options (preferred stores, their keys, the check settings): the stand-in store reads none. */
  public static class s_2 {

    /** Builder of the options. */
    public static class a_2 {

      public a_2 g(int verifyMode) {
        return this;
      }

      public a_2 b(String storeName) {
        return this;
      }

      public a_2 d() {
        return this;
      }

      public a_2 h(int checkInventoryTimeout) {
        return this;
      }

      public a_2 e(String storeName, String publicKey) {
        return this;
      }

      public s_2 f() {
        return new s_2();
      }
    }
  }
}
