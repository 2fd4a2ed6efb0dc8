// Stand-in for Google Play services' people data buffer (sign-in is not rebuilt here).
package com.google.android.gms.plus.model.people;

public class PersonBuffer {
}
