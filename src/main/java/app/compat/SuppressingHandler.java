/*
 * Adds one exception to another as suppressed. It calls Throwable.addSuppressed directly when the
 * Android SDK level is at least 19 or cannot be determined, and otherwise defers to the
 * superclass. The SDK level is read once, by reflection, when the nested holder class is first
 * initialized, and is then cached in a static field.
 */
package app.compat;

import kotlin.internal.PlatformImplementations;
import kotlin.jvm.internal.Intrinsics;

public class SuppressingHandler extends PlatformImplementations {
    // an unknown SDK version counts as new enough
    private final boolean isSdkAtLeast(int API_level) {
            // The first read of sdkInt runs the holder's static initializer.
            Integer num = SdkVersionHolder.sdkInt;

        if (num != null) {
            if (num.intValue() >= API_level) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    public void addSuppressed(Throwable cause, Throwable exception) {
        Intrinsics.checkNotNullParameter(cause, "cause");
        Intrinsics.checkNotNullParameter(exception, "exception");
        // Example: an sdkInt of 18 sends the call to the superclass, while 19, 30 or null call the
        // platform method.
        if (isSdkAtLeast(19)) {
            cause.addSuppressed(exception);
        } else {
            super.addSuppressed(cause, exception);
        }
    }

    private static final class SdkVersionHolder {
        static public final SdkVersionHolder INSTANCE = new SdkVersionHolder();
        public static final Integer sdkInt;

        // read the Android SDK version by reflection, null when unavailable
        static {
            Integer num;
            try {
                // Throws when the class or field is absent, as on a plain JVM, and the catch below
                // turns that into null.
                Object field = Class.forName("android.os.Build$VERSION").getField("SDK_INT").get(null);
                if (field instanceof Integer) {
                    num = (Integer) field;
                } else {
                    num = null;
                }
            } catch (Throwable unused) {
                num = null;
            }
            // Zero or negative readings are also stored as null, so a reported 0 makes
            // isSdkAtLeast return true.
            sdkInt = (num != null && num.intValue() > 0) ? num : null;
        }
    }
}
