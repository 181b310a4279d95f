/*
 * Lazily creates a shared Duktape JavaScript engine on first use. closeEngine closes it and clears
 * the field, so the next getEngine call creates a fresh engine.
 */
package net.synoto.android.singletons;

import com.squareup.duktape.Duktape;

public class DuktapeHolder {

    private static Duktape engine = null;

    public static Duktape getEngine() {
        if (engine == null) {
            synchronized (Duktape.class) {
                if (engine == null) {
                    engine = Duktape.create();
                }
            }
        }
        return engine;
    }


    public static void closeEngine() {
        if (engine != null) {
            engine.close();
            engine = null;
        }
    }
}
