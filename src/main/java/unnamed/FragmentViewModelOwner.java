package unnamed;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;

import androidx.fragment.app.Fragment;

import java.util.Map;

/**
 * Supplies lifecycle, saved state and the view model store for a fragment. All three come from a
 * single lazy setup.
 */
public final class FragmentViewModelOwner implements ru0, f22, bv2 {
    public final Fragment fragment;
    public final av2 viewModelStore;
    public e61 lifecycleRegistry = null;
    public SavedStateController savedStateController = null;

    public FragmentViewModelOwner(Fragment fragment, av2 viewModelStore) {
        this.fragment = fragment;
        this.viewModelStore = viewModelStore;
    }

    /**
     * Precondition: one of the getters or ensureInitialized must have run already, because
     * lifecycleRegistry stays null until then.
     */
    public final void handleLifecycleEvent(r51 event) {
        e61 registry = this.lifecycleRegistry;
        registry.c(event);
    }

    public final void ensureInitialized() {
        // Setup runs once, on the first getter call. Every later call finds the registry non-null
        // and does nothing.
        if (this.lifecycleRegistry == null) {
            this.lifecycleRegistry = new e61(this, true);
            e22 registryOwner = new e22(this, new m12(this, 3));
            this.savedStateController = new SavedStateController(registryOwner);
            // This call comes after the controller is assigned and before ParallelRunner.r
            // receives this owner.
            registryOwner.a();
            ParallelRunner.r(this);
        }
    }

    @Override
    public final e70 getDefaultViewModelCreationExtras() {
        Context context = this.fragment.requireContext().getApplicationContext();
        Object app = null;
        // Walks the base context chain until it finds the Application. If none is found, the
        // application key is left out of the extras.
        while (context instanceof ContextWrapper) {
            if (context instanceof Application) {
                app = context;
                break;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        e70 extras = new gh1(0);
        Map map = extras.a;
        if (app != null) {
            map.put(ViewModelKeys.d, app);
        }
        map.put(ParallelRunner.g, this);
        map.put(ParallelRunner.h, this);
        // The arguments entry is added only when the fragment has arguments.
        if (this.fragment.getArguments() != null) {
            map.put(ParallelRunner.i, this.fragment.getArguments());
        }
        return extras;
    }

    @Override
    public final t51 getLifecycle() {
        ensureInitialized();
        return this.lifecycleRegistry;
    }

    @Override
    public final c22 getSavedStateRegistry() {
        ensureInitialized();
        SavedStateController controller = this.savedStateController;
        return controller.b;
    }

    @Override
    public final av2 getViewModelStore() {
        ensureInitialized();
        return this.viewModelStore;
    }
}
