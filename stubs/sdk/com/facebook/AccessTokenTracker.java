// Stand-in for the Facebook Android SDK's AccessTokenTracker (sign-in service).
package com.facebook;

public abstract class AccessTokenTracker {
}
