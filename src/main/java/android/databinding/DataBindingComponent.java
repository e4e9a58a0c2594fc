package android.databinding;

/**
 * Written by the data-binding generator: the app has no binding adapters of its own, so it is empty.
 */
public interface DataBindingComponent {
}
