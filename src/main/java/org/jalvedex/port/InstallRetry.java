package org.jalvedex.port;

/** Picks the retry action for a failed install step; OPTIONS when the step cannot be retried in place. */
final class InstallRetry {
  static final int OPTIONS = 0, QR = 1, PASSWORD = 2;

  /**
   * Only a QR or PASSWORD sign-in in a listed step retries in place; activeStep must then be
   * non-null.
   */
  static int action(int authMethod, String activeStep, String failure) {
    if ((authMethod == QR || authMethod == PASSWORD)
        && !"PINNED_MANIFEST_UNAVAILABLE".equals(failure))
      switch (activeStep) {
        case "mobile", "qr", "connecting", "authenticating", "ownership", "guard", "downloading":
          return authMethod;
      }
    return OPTIONS;
  }
}
