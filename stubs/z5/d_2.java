/*
 * Stand-in for the billing library's listener interfaces (not served; short names kept), used
 * with the stand-in helper w5.f_2.
 */
package z5;

public class d_2 {

  /** Purchase finished. */
  public interface b_2 {
    void a(e_2 result, g_2 purchase);
  }

  /** Setup finished. */
  public interface c_2 {
    void a(e_2 result);
  }

  /** Inventory query finished. */
  public interface d_3 {
    void a(e_2 result, f_2 inventory);
  }
}
