/*
 * Guesses whether the app runs on an emulator by matching text fields of android.os.Build against
 * patterns of emulator images, exposed through a shared DEFAULT instance. The Build values are
 * fixed constants, so the answer does not change within a process.
 */
package util.device;

import android.os.Build;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

public abstract class DeviceChecks {
    public static final EmulatorDetector DEFAULT = new EmulatorDetector(null);

    public static final class EmulatorDetector {
        private EmulatorDetector() {
        }

        public /* synthetic */ EmulatorDetector(DefaultConstructorMarker marker) {
            this();
        }

        public final boolean isEmulator() {
            String manufacturer = Build.MANUFACTURER;
            // Because && binds tighter than ||, the first block is a single alternative. It
            // requires manufacturer Google, brand google, and either the sdk_gphone_ image with
            // release keys or the sdk_gphone64_ image with dev or release keys, each with a
            // matching product and model. Any later test alone also gives true. The board test
            // holds only when the manufacturer is not Xiaomi in any letter case; all other
            // comparisons are case-sensitive. For example, FINGERPRINT generic/x/y is true on that
            // prefix alone.
            return Intrinsics.areEqual(manufacturer, "Google")
                    && Intrinsics.areEqual(Build.BRAND, "google")
                    && ((StringsKt.startsWith(Build.FINGERPRINT, "google/sdk_gphone_", false)
                    && StringsKt.endsWith(Build.FINGERPRINT, ":user/release-keys", false)
                    && StringsKt.startsWith(Build.PRODUCT, "sdk_gphone_", false)
                    && StringsKt.startsWith(Build.MODEL, "sdk_gphone_", false))
                    || (StringsKt.startsWith(Build.FINGERPRINT, "google/sdk_gphone64_", false)
                    && (StringsKt.endsWith(Build.FINGERPRINT, ":userdebug/dev-keys", false)
                    || StringsKt.endsWith(Build.FINGERPRINT, ":user/release-keys", false))
                    && StringsKt.startsWith(Build.PRODUCT, "sdk_gphone64_", false)
                    && StringsKt.startsWith(Build.MODEL, "sdk_gphone64_", false)))
                    || StringsKt.startsWith(Build.FINGERPRINT, "generic", false)
                    || StringsKt.startsWith(Build.FINGERPRINT, "unknown", false)
                    || StringsKt.contains(Build.MODEL, "google_sdk", false)
                    || StringsKt.contains(Build.MODEL, "Emulator", false)
                    || StringsKt.contains(Build.MODEL, "Android SDK built for x86", false)
                    || (Intrinsics.areEqual("QC_Reference_Phone", Build.BOARD) && !StringsKt.equals("Xiaomi", manufacturer, true))
                    || StringsKt.contains(manufacturer, "Genymotion", false)
                    || StringsKt.startsWith(Build.HOST, "Build", false)
                    || (StringsKt.startsWith(Build.BRAND, "generic", false)
                    && StringsKt.startsWith(Build.DEVICE, "generic", false))
                    || Intrinsics.areEqual(Build.PRODUCT, "google_sdk");
        }
    }
}
