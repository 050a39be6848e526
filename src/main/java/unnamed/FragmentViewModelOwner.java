/*
 * Acts as lifecycle, saved-state and ViewModel store owner, backed by a Fragment and a
 * caller-supplied ViewModelStore. ensureInitialized creates the LifecycleRegistry and
 * SavedStateRegistryController lazily, and each of the three owner getters calls it first.
 * handleLifecycleEvent does not, so one of those getters, or ensureInitialized itself, must have
 * run before it. ViewModel creation extras come from the fragment's context and arguments, with
 * the fragment as saved-state owner.
 */
package unnamed;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.HasDefaultViewModelProviderFactory;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.SavedStateHandleSupport;
import androidx.lifecycle.SavedStateViewModelFactory;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;
import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.lifecycle.viewmodel.MutableCreationExtras;
import androidx.savedstate.SavedStateRegistry;
import androidx.savedstate.SavedStateRegistryController;
import androidx.savedstate.SavedStateRegistryOwner;

public final class FragmentViewModelOwner
        implements HasDefaultViewModelProviderFactory, SavedStateRegistryOwner, ViewModelStoreOwner {
    public final Fragment fragment;
    public final ViewModelStore viewModelStore;
    /**
     * Both fields stay null until ensureInitialized runs; they are then set together once and
     * never reassigned in this class.
     */
    public LifecycleRegistry lifecycleRegistry = null;
    public SavedStateRegistryController savedStateController = null;

    public FragmentViewModelOwner(Fragment fragment, ViewModelStore viewModelStore) {
        this.fragment = fragment;
        this.viewModelStore = viewModelStore;
    }

    public final void handleLifecycleEvent(Lifecycle.Event event) {
        LifecycleRegistry registry = this.lifecycleRegistry;
        registry.handleLifecycleEvent(event);
    }

    public final void ensureInitialized() {
        if (this.lifecycleRegistry == null) {
            // Assigned before performAttach and enableSavedStateHandles, which read this owner's
            // lifecycle back through getLifecycle. That call re-enters ensureInitialized, finds
            // the field non-null and skips this block.
            this.lifecycleRegistry = new LifecycleRegistry(this);
            this.savedStateController = SavedStateRegistryController.create(this);
            // This call comes after the controller is assigned and before enableSavedStateHandles
            // receives this owner.
            this.savedStateController.performAttach();
            SavedStateHandleSupport.enableSavedStateHandles(this);
        }
    }

    @Override
    public final ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        // A new factory on every call; it builds ViewModels from the creation extras below.
        return new SavedStateViewModelFactory();
    }

    @Override
    public final CreationExtras getDefaultViewModelCreationExtras() {
        // requireContext throws IllegalStateException while the fragment has no context.
        Context context = this.fragment.requireContext().getApplicationContext();
        Object app = null;
        // Unwraps ContextWrapper layers until an Application appears; if the chain ends first, no
        // application key is set.
        while (context instanceof ContextWrapper) {
            if (context instanceof Application) {
                app = context;
                break;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        MutableCreationExtras extras = new MutableCreationExtras();
        if (app != null) {
            extras.set(ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY, (Application) app);
        }
        // The fragment is the saved-state owner, while this object is the store owner.
        extras.set(SavedStateHandleSupport.SAVED_STATE_REGISTRY_OWNER_KEY, this.fragment);
        extras.set(SavedStateHandleSupport.VIEW_MODEL_STORE_OWNER_KEY, this);
        // Default arguments are added only when the fragment has them.
        if (this.fragment.getArguments() != null) {
            extras.set(SavedStateHandleSupport.DEFAULT_ARGS_KEY, this.fragment.getArguments());
        }
        return extras;
    }

    @Override
    public final Lifecycle getLifecycle() {
        ensureInitialized();
        return this.lifecycleRegistry;
    }

    @Override
    public final SavedStateRegistry getSavedStateRegistry() {
        ensureInitialized();
        SavedStateRegistryController controller = this.savedStateController;
        return controller.getSavedStateRegistry();
    }

    @Override
    public final ViewModelStore getViewModelStore() {
        ensureInitialized();
        return this.viewModelStore;
    }
}
