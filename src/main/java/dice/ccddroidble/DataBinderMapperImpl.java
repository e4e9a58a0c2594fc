/*
 * Resolves a layout id and root view to the generated binding. Only code_activity is known: its
 * root must carry the tag "layout/code_activity_0", and any other tag throws. Other layouts and
 * multi-root views give null. Tag-to-id and id-to-name lookups answer only for the known entries
 * and return 0 or null otherwise.
 */
package dice.ccddroidble;

import android.databinding.DataBinderMapper;
import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;

import dice.ccddroidble.databinding.CodeActivityBinding;

/**
 * Written by the data-binding generator: maps the app's one bound layout, code_activity, to its
 * binding class.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    if (layoutId == R.layout.code_activity) {
      if ("layout/code_activity_0".equals(view.getTag())) {
        return new CodeActivityBinding(component, view);
      }
      throw new IllegalArgumentException("The tag for code_activity is invalid. Received: " + view.getTag());
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    return "layout/code_activity_0".equals(tag) ? R.layout.code_activity : 0;
  }

  @Override
  public String convertBrIdToString(int localId) {
    return localId == BR.viewModel ? "viewModel" : localId == BR._all ? "_all" : null;
  }
}
