// Stand-in for Google Play services' people data buffer (sign-in is not rebuilt here).
package com.google.android.gms.b;

public class y {
}
