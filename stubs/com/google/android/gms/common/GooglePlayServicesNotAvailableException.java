// Stand-in for Google Play services (com.google.android.gms.common, served only as an .aar): an exception of getting the advertising id.
package com.google.android.gms.common;

/**
 * Carries no error code, unlike the real exception.
 */
public class GooglePlayServicesNotAvailableException extends Exception {
}
