/*
 * Stand-in for the INFOnline measurement library's event types (the vendor's library is not served by any
 * registry). Only the events the app logs.
 */
package de.infonline.lib;

public enum IOLEventType {
    BackgroundTaskStart,
    BackgroundTaskEnd,
    DeviceOrientationChanged,
    DownloadCancelled,
    DownloadFailed,
    DownloadStart,
    DownloadSucceeded,
    LoginFailed,
    LoginLogout,
    LoginSucceeded,
    PushReceived,
    ViewAppeared,
    ViewDisappeared
}
