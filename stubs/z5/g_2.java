/*
 * Stand-in for the billing library's purchase (not served; short names kept).
 */
package z5;

public class g_2 {
  public final String productId;
  public final String payload;

  public g_2(String productId, String payload) {
    this.productId = productId;
    this.payload = payload;
  }

  /** The purchased product's id. */
  public String d() {
    return productId;
  }
}
