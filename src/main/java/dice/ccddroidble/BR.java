/*
 * Integer ids that binding classes use to name bindable variables.
 */
package dice.ccddroidble;

public class BR {
  public static final int _all = 0;

  public static final int viewModel = 1;
}
