/* Stand-in for i-mobile's FailNotificationReason (ad services are not rebuilt): why a spot failed to load. */
package jp.co.imobile.sdkads.android;

public enum FailNotificationReason {
    NETWORK
}
