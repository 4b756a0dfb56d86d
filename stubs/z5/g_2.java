/*
 * Stand-in for the billing library's purchase (not served; short names kept).
 */
package z5;

public class g_2 {
  public final String productId;

  public g_2(String productId) {
    this.productId = productId;
  }

  /** The purchased product's id. */
  public String d() {
    return productId;
  }
}
