package viewbinder;

import java.util.Objects;

public abstract class ViewBinder {
    /**
     * Binds the target's child-view fields. No class in the app declares any, so this only checks
     * that there is a target.
     */
    public static void bind(Object target) {
        Objects.requireNonNull(target, "target");
    }
}
