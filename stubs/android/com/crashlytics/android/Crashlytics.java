// Stand-in for the crash reporter's kit (a reporting service, not served by any registry).
package com.crashlytics.android;

public class Crashlytics {
}
