package org.jalvedex.port;

/** Picks the retry action for a failed install step; OPTIONS when the step cannot be retried in place. */
final class InstallRetry {
  static final int OPTIONS = 0, QR = 1, PASSWORD = 2;

  /**
   * Only QR or PASSWORD progress in a listed step retries in place; activeStep must then be
   * non-null.
   */
  static int action(int installProgress, String activeStep, String failure) {
    if ((installProgress == QR || installProgress == PASSWORD)
        && !"PINNED_MANIFEST_UNAVAILABLE".equals(failure))
      switch (activeStep) {
        case "mobile", "qr", "connecting", "authenticating", "ownership", "guard", "downloading":
          return installProgress;
      }
    return OPTIONS;
  }
}
