/*
 * Constant links used by the app: a website URI, a market search URI and the support email
 * addresses.
 */
package com.talnezo.batterypro;

import android.net.Uri;

public class AppLinks {

    public static final Uri websiteUri = Uri.parse("http://battery.example");
    public static final Uri marketUri = Uri.parse("market://search?q=bnbt-icons-addon%20ExampleDev");
    public static final String[] supportEmails = {"support@batterypro.example"};
}
