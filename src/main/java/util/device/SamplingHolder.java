/*
 * Decides at random whether an event falls in a sample, through a shared DEFAULT Sampler.
 */
package util.device;

import kotlin.jvm.internal.DefaultConstructorMarker;

import kotlin.random.Random;

public abstract class SamplingHolder {
    public static final Sampler DEFAULT = new Sampler(null);

    public static final class Sampler {
        private Sampler() {
        }

        public /* synthetic */ Sampler(DefaultConstructorMarker marker) {
            this();
        }

        public final boolean isSampled(int sampleRate) {
            // nextInt(100) yields 0 to 99 and the test is inclusive. A sampleRate of 10 therefore
            // passes 11 of 100 values (11%), 0 passes 1%, 99 or more always passes, and a negative
            // rate never does.
            return Random.Default.nextInt(100) <= sampleRate;
        }
    }
}
