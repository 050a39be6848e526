package unnamed;

import java.io.Serializable;

/**
 * Computes its value on the first getValue call. It has no locking, so the initializer is
 * guaranteed to run only once only when all first reads come from one thread.
 */
public final class UnsafeLazy implements b41, Serializable {
    public ComposableAction initializer;
    public Object value;

    @Override
    public Object getValue() {
        // ci2.f marks "not computed yet".
        if (value == ci2.f) {
            ComposableAction supplier = initializer;
            value = supplier.invoke();
            // The supplier is dropped after use so that anything it captured can be collected.
            initializer = null;
        }
        return value;
    }

    @Override
    public boolean isInitialized() {
        return value != ci2.f;
    }

    @Override
    public String toString() {
        // Never forces initialization; before the first getValue call it prints a fixed message
        // instead.
        return isInitialized() ? String.valueOf(getValue()) : "Lazy value not initialized yet.";
    }
}
