// Stand-in for an obfuscated outside library (com.a.a.b) that MainActivity calls at start.
// Nothing in the app tells what it does, so it does nothing.
package com.a.a;

import android.content.Context;

public class b {
    public static void a(Context context) {
    }

    public static void b(Context context) {
    }
}
