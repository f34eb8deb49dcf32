package util.device;

import android.os.Build;

import jvm.DefaultConstructorMarker;
import jvm.Intrinsics;

import text.StringsKt;

public abstract class DeviceChecks {
    public static final EmulatorDetector DEFAULT = new EmulatorDetector(null);

    public static final class EmulatorDetector {
        private EmulatorDetector() {
        }

        public /* synthetic */ EmulatorDetector(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * True if any emulator marker matches. The first two branches need brand, fingerprint
         * prefix and suffix, product and model to agree with a stock emulator image. The
         * 64-bit-named image also accepts a userdebug/dev-keys fingerprint. After that, one field
         * is enough: a fingerprint starting "generic" or "unknown", a model substring, or the
         * reference board unless the named maker matches. That maker check alone ignores case.
         * Other single-field markers are a manufacturer substring, a host starting "Build", brand
         * and device both "generic", or the exact product name.
         */
        public final boolean isEmulator() {
            String manufacturer = Build.MANUFACTURER;
            return Intrinsics.areEqual(manufacturer, "Google")
                    && Intrinsics.areEqual(Build.BRAND, "google")
                    && ((StringsKt.startsWith$default(Build.FINGERPRINT, "google/sdk_gphone_", false, 2, null)
                    && StringsKt.endsWith$default(Build.FINGERPRINT, ":user/release-keys", false, 2, null)
                    && StringsKt.startsWith$default(Build.PRODUCT, "sdk_gphone_", false, 2, null)
                    && StringsKt.startsWith$default(Build.MODEL, "sdk_gphone_", false, 2, null))
                    || (StringsKt.startsWith$default(Build.FINGERPRINT, "google/sdk_gphone64_", false, 2, null)
                    && (StringsKt.endsWith$default(Build.FINGERPRINT, ":userdebug/dev-keys", false, 2, null)
                    || StringsKt.endsWith$default(Build.FINGERPRINT, ":user/release-keys", false, 2, null))
                    && StringsKt.startsWith$default(Build.PRODUCT, "sdk_gphone64_", false, 2, null)
                    && StringsKt.startsWith$default(Build.MODEL, "sdk_gphone64_", false, 2, null)))
                    || StringsKt.startsWith$default(Build.FINGERPRINT, "generic", false, 2, null)
                    || StringsKt.startsWith$default(Build.FINGERPRINT, "unknown", false, 2, null)
                    || StringsKt.contains$default(Build.MODEL, "google_sdk", false, 2, null)
                    || StringsKt.contains$default(Build.MODEL, "Emulator", false, 2, null)
                    || StringsKt.contains$default(Build.MODEL, "Android SDK built for x86", false, 2, null)
                    || (Intrinsics.areEqual("QC_Reference_Phone", Build.BOARD) && !StringsKt.equals("Xiaomi", manufacturer, true))
                    || StringsKt.contains$default(manufacturer, "Genymotion", false, 2, null)
                    || StringsKt.startsWith$default(Build.HOST, "Build", false, 2, null)
                    || (StringsKt.startsWith$default(Build.BRAND, "generic", false, 2, null)
                    && StringsKt.startsWith$default(Build.DEVICE, "generic", false, 2, null))
                    || Intrinsics.areEqual(Build.PRODUCT, "google_sdk");
        }
    }
}
