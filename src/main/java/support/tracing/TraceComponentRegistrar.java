/*
 * Rewrites a Firebase component registrar's list so that each named component's factory runs
 * inside a system trace section labelled with the component name. Components without a name are
 * passed through unchanged. The wrapper calls the original component's factory, not the wrapped
 * one, so it does not call itself.
 */
package support.tracing;

import com.google.firebase.components.ComponentRegistrar;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentRegistrarProcessor;

import java.util.ArrayList;
import java.util.List;

public class TraceComponentRegistrar implements ComponentRegistrarProcessor {
    private static Object traced(String name, Component component, ComponentContainer container) {
        try {
            TraceSections.beginSection(name);
            return component.getFactory().create(container);
        } finally {
            // The finally keeps begin and end paired on the thread even when the factory throws;
            // an unmatched begin would leave the section open.
            TraceSections.endSection();
        }
    }

    @Override // com.google.firebase.components.ComponentRegistrarProcessor
    public List processRegistrar(ComponentRegistrar registrar) {
        List result = new ArrayList();
        for (Component component : registrar.getComponents()) {
            String name = component.getName();
            Component processed = component;
            if (name != null) {
                processed = component.withFactory((ComponentContainer container) -> traced(name, component, container));
            }
            result.add(processed);
        }
        return result;
    }

}
