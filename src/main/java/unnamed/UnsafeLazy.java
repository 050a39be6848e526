/*
 * Caches the result of its initializer on the first getValue call and then drops the initializer.
 * A private sentinel marks the not-yet-computed state for isInitialized and toString.
 */
package unnamed;

import java.io.Serializable;

import kotlin.Lazy;
import kotlin.jvm.functions.Function0;

public final class UnsafeLazy implements Lazy, Serializable {
    private static final Object UNINITIALIZED_VALUE = new Object();
    public Function0 initializer;
    public Object value = UNINITIALIZED_VALUE;

    public UnsafeLazy(Function0 initializer) {
        this.initializer = initializer;
    }

    @Override
    public Object getValue() {
        // UNINITIALIZED_VALUE marks "not computed yet".
        if (value == UNINITIALIZED_VALUE) {
            Function0 supplier = initializer;
            value = supplier.invoke();
            // Cleared only after invoke returns, so an initializer that throws leaves the sentinel
            // in place and runs again on the next call.
            initializer = null;
        }
        return value;
    }

    @Override
    public boolean isInitialized() {
        return value != UNINITIALIZED_VALUE;
    }

    @Override
    public String toString() {
        return isInitialized() ? String.valueOf(getValue()) : "Lazy value not initialized yet.";
    }
}
