package datastore;

import java.io.IOException;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Thrown by a [Serializer] when the stored data cannot be read or deserialized.
 * It is passed to a [CorruptionHandler].
 */
public final class CorruptionException extends IOException {
  /**
   * Kotlin default-argument bridge: bit 2 of mask set means cause was omitted, so null is passed
   * instead.
   */
  public CorruptionException(String message, Throwable cause, int mask, DefaultConstructorMarker defaultConstructorMarker) {
    this(message, (mask & 2) != 0 ? null : cause);
  }

  public CorruptionException(String message, Throwable cause) {
    super(message, cause);
    Intrinsics.checkNotNullParameter(message, "message");
  }
}
