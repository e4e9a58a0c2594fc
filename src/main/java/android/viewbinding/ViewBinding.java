package android.viewbinding;

import android.view.View;

/**
 * Written by the build tools beside the data-binding library: the type every binding implements.
 */
public interface ViewBinding {
  View getRoot();
}
