// Stand-in for Google Play services' +1 button (sign-in is not rebuilt here): a plain button.
package com.google.android.gms.plus;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class PlusOneButton extends Button {

    public PlusOneButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Binds the button to a client and the url to +1; without sign-in there is nothing to do. */
    public void initialize(PlusClient client, String url, OnPlusOneClickListener listener) {
    }

    public interface OnPlusOneClickListener {
    }
}
