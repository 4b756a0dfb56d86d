/*
 * Stand-in for the billing library's inventory (not served; short names kept): the products owned.
 */
package z5;

import java.util.HashSet;
import java.util.Set;

public class f_2 {
  public final Set<String> ownedProducts;

  public f_2(Set<String> ownedProducts) {
    this.ownedProducts = new HashSet<String>(ownedProducts);
  }

  /** Whether the product is owned. */
  public boolean h(String productId) {
    return ownedProducts.contains(productId);
  }
}
