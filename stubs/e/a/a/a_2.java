/*
 * Stand-in for an obfuscated outside class that DataRushBaseActivity configures and calls. No
 * registry here serves it and nothing in this project says what it does, so it only keeps the
 * values it is given and returns.
 */
package e.a.a;

import android.app.Activity;
import android.content.Context;

public class a_2 {

    private static a_2 instance;

    private int a;
    private int b;
    private int c;
    private boolean d;
    private boolean e;

    public static a_2 a(Context context) {
        if (instance == null) {
            instance = new a_2();
        }
        return instance;
    }

    public a_2 a(int value) {
        a = value;
        return this;
    }

    public a_2 b(int value) {
        b = value;
        return this;
    }

    public a_2 c(int value) {
        c = value;
        return this;
    }

    public a_2 b(boolean value) {
        d = value;
        return this;
    }

    public a_2 a(boolean value) {
        e = value;
        return this;
    }

    public void a() {
    }

    public static boolean b(Activity activity) {
        return false;
    }
}
