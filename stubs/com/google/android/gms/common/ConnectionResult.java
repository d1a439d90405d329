// Stand-in for Google Play services (its host can't run here; see README.md): only the members the app calls.
package com.google.android.gms.common;

/**
 * Has no members in this stub, unlike Play services' ConnectionResult, which carries an error
 * code.
 */
public final class ConnectionResult {
}
