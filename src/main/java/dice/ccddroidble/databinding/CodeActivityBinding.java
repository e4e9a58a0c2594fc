/*
 * Binds a layout's EditText to a CodeViewModel's code LiveData in both directions. executeBindings
 * reads viewModel.getCode().getValue() into inputCode, and the inverse listener writes edited text
 * back through setValue. mDirtyFlags records what changed: 0x1 means the code LiveData fired, 0x2
 * means a new view model was set, and 0x4 means a full rebind. Setters and change callbacks set
 * these bits and request a rebind. executeBindings then reads and clears the bits under the same
 * lock. The static inflate and bind methods build instances, and bind first checks the root view's
 * tag.
 */
package dice.ccddroidble.databinding;

import android.arch.lifecycle.MutableLiveData;
import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.InverseBindingListener;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import dice.ccddroidble.BR;
import dice.ccddroidble.R;
import dice.ccddroidble.ui.code.CodeViewModel;

public class CodeActivityBinding extends ViewDataBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps the label's view id to slot 2 of the array mapBindings returns, so the constructor can
     * pick the label out by index.
     */
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.inputCodeLabel, 2);
    }
    // views
    @NonNull
    public final EditText inputCode;
    @NonNull
    public final TextView inputCodeLabel;
    @NonNull
    public final ConstraintLayout layout;
    // variables
    @Nullable
    private CodeViewModel mViewModel;
    // Inverse Binding Event Handlers
    private InverseBindingListener inputCodeandroidTextAttrChanged = new InverseBindingListener() {
        // Runs on each text change of inputCode. The edit is written into viewModel.code only when
        // both the view model and its LiveData are non-null; otherwise it is dropped.
        @Override
        public void onChange() {
            // Inverse of viewModel.code.getValue()
            //         is viewModel.code.setValue((java.lang.String) callbackArg_0)
            String callbackArg_0 = TextViewBindingAdapter.getTextString(inputCode);
            // localize variables for thread safety
            // viewModel
            CodeViewModel viewModel = mViewModel;
            // viewModel.code
            MutableLiveData<java.lang.String> viewModelCode1 = null;
            // viewModel != null
            boolean viewModelJavaLangObjectNull = false;
            // viewModel != null ? viewModel.code : null
            MutableLiveData<java.lang.String> viewModelCodeJavaLangObjectNull = null;

            viewModelJavaLangObjectNull = (viewModel) != (null);
            if (viewModelJavaLangObjectNull) {


                viewModelCode1 = viewModel.getCode();

                viewModelCodeJavaLangObjectNull = viewModelCode1;
            }
            if (viewModelCodeJavaLangObjectNull != null) {
                viewModelCodeJavaLangObjectNull.setValue(((java.lang.String) (callbackArg_0)));
            }
        }
    };
    
    // Field Ids for dirty flag
    private static final int BR_viewModel = 0;
    // dirty flag
    private  long mDirtyFlags = -1L;

    public CodeActivityBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // The 1 reserves one observed-field slot. The code LiveData uses it as id 0 in
        // updateLiveDataRegistration, and onFieldChange sees it as BR_viewModel.
        super(bindingComponent, root, 1);
        // Collects 3 views: index 0 is the root layout, 1 is inputCode and 2 is the label found
        // through sViewsWithIds.
        final Object[] bindings = mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds);
        this.inputCode = (EditText) bindings[1];
        this.inputCode.setTag(null);
        this.inputCodeLabel = (TextView) bindings[2];
        this.layout = (ConstraintLayout) bindings[0];
        this.layout.setTag(null);
        setRootTag(root);
        // Sets 0x4 so the first pass both sets the text and installs the text watcher.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs. 0x4 alone still passes the 0x7 mask, so every value is
                // recomputed.
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only BR.viewModel is accepted. Any other id returns false and the value is ignored.
        if (BR.viewModel == variableId) {
            setViewModel((CodeViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Only stores the model and marks 0x2. Switching which LiveData is observed happens later, in
     * executeBindings.
     */
    public void setViewModel(@Nullable CodeViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            // Flags change under the lock because executeBindings reads and clears them under the
            // same lock.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }
    @Nullable
    public CodeViewModel getViewModel() {
        return mViewModel;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case BR_viewModel :
                // Slot 0 is the only one registered, holding viewModel.code.
                return onChangeViewModelCode((MutableLiveData<java.lang.String>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModelCode(MutableLiveData<java.lang.String> ViewModelCode, int fieldId) {
        switch (fieldId) {
            // Only BR._all sets 0x1 and returns true. Any other field id returns false, so no
            // rebind is scheduled.
            case BR._all: {
                synchronized(this) {
                        mDirtyFlags |= 0x1L;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Snapshots and clears the flags in one step, so a change made while bindings run sets
        // bits for the next pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // localize variables for thread safety
        // viewModel != null
        boolean viewModelJavaLangObjectNull = false;
        // viewModel
        CodeViewModel viewModel = mViewModel;
        // viewModel.code
        MutableLiveData<java.lang.String> viewModelCode1 = null;
        // viewModel.code.getValue()
        java.lang.String viewModelCodeGetValue = null;

        // Any of the three bits forces the view model and its code value to be read again.
        if ((dirtyFlags & 0x7L) != 0) {



                // viewModel != null
                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {


                    viewModelCode1 = viewModel.getCode();
                }
                // Replaces whatever LiveData was observed in slot 0 with the current one. A null
                // view model passes null, so nothing stays observed.
                updateLiveDataRegistration(0, viewModelCode1);


                if (viewModelCode1 != null) {
                    // read viewModel.code.getValue()
                    viewModelCodeGetValue = viewModelCode1.getValue();
                }
        }
        if ((dirtyFlags & 0x7L) != 0) {

            // With a null view model or an empty LiveData, null is passed as the text.
            TextViewBindingAdapter.setText(this.inputCode, viewModelCodeGetValue);
        }
        // Only a full invalidation reaches this, so the watcher is installed on the first pass.
        // Passes driven only by 0x1 or 0x2 leave it in place.
        if ((dirtyFlags & 0x4L) != 0) {

            TextViewBindingAdapter.setTextWatcher(this.inputCode, (TextViewBindingAdapter.BeforeTextChanged)null, (TextViewBindingAdapter.OnTextChanged)null, (TextViewBindingAdapter.AfterTextChanged)null, inputCodeandroidTextAttrChanged);
        }
    }
    @NonNull
    public static CodeActivityBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static CodeActivityBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        // Inflates R.layout.code_activity through DataBindingUtil, which returns this binding
        // type.
        return DataBindingUtil.<CodeActivityBinding>inflate(inflater, R.layout.code_activity, root, attachToRoot, bindingComponent);
    }
    @NonNull
    public static CodeActivityBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static CodeActivityBinding inflate(@NonNull LayoutInflater inflater, @Nullable DataBindingComponent bindingComponent) {
        // Inflates with no parent and hands the root to bind, which checks its tag.
        return bind(inflater.inflate(R.layout.code_activity, null, false), bindingComponent);
    }
    @NonNull
    public static CodeActivityBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static CodeActivityBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // The root must carry exactly this tag. Any other view, including one with no tag, throws.
        if (!"layout/code_activity_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new CodeActivityBinding(bindingComponent, view);
    }
    /* flag mapping
        flag 0 (0x1L): viewModel.code
        flag 1 (0x2L): viewModel
        flag 2 (0x4L): null
    flag mapping end*/
}
