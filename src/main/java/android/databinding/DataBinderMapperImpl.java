package android.databinding;

/**
 * Written by the data-binding generator: the mapper that DataBindingUtil creates, holding the app's.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new dice.ccddroidble.DataBinderMapperImpl());
  }
}
