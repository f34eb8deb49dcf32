/*
 * Checks that TraceComponentRegistrar wraps each named Firebase component's factory so that it
 * runs inside a trace section of that name. Unnamed components must pass through unchanged and in
 * the same order, and the section must end even when the factory throws.
 */
package support.tracing;

import static org.junit.Assert.*;

import com.google.firebase.components.Component;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTrace;

@RunWith(RobolectricTestRunner.class)
public class TraceComponentRegistrarTest {
    @Test
    public void namedFactoriesRunInsideATraceSection() {
        ShadowTrace.reset(); // the app's start traced its own sections
        Component<String> named = Component.builder(String.class).name("x")
                .factory(container -> String.join(",", ShadowTrace.getCurrentSections())).build();
        Component<Integer> unnamed = Component.builder(Integer.class).factory(container -> 7).build();
        Component<Long> failing = Component.builder(Long.class).name("bad").factory(container -> {
            throw new IllegalStateException();
        }).build();

        List<Component<?>> processed = new TraceComponentRegistrar().processRegistrar(() -> List.of(named, unnamed, failing));
        assertSame(unnamed, processed.get(1));
        assertEquals("x", processed.get(0).getFactory().create(null));
        assertThrows(IllegalStateException.class, () -> processed.get(2).getFactory().create(null));
        assertTrue(ShadowTrace.getCurrentSections().isEmpty()); // closed after a failure too
        // Ended sections are listed in the order they closed: x first, then bad.
        assertEquals("[x, bad]", ShadowTrace.getPreviousSections().toString());
    }
}
