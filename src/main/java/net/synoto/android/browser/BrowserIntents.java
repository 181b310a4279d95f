/*
 * Builds an explicit Intent that opens BrowserActivity, launched from the given context.
 */
package net.synoto.android.browser;

import android.content.Context;
import android.content.Intent;

import net.synoto.android.render.BrowserActivity;

class BrowserIntents {
    static Intent createBrowserIntent(Context ctx) {
        return new Intent(ctx, BrowserActivity.class);
    }

}
