/*
 * Stand-in for the billing library's result (not served; short names kept): b() failed, c() succeeded.
 */
package z5;

public class e_2 {
  public static final int OK = 0;
  public static final int ERROR = 6;

  public final int response;

  public e_2(int response) {
    this.response = response;
  }

  public boolean b() {
    return !c();
  }

  public boolean c() {
    return response == OK;
  }
}
