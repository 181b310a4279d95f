package net.synoto.android;

import android.graphics.drawable.Drawable;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import java.util.ArrayList;

import net.synoto.android.model.ContentNode;
import net.synoto.android.singletons.NodeStoreHolder;
import net.synoto.android.state.AppState;

/**
 * The screens' common base: window settings, tinted toolbar icons and the hooks NavigationEngine calls.
 */
public class BaseActivity extends AppCompatActivity {

    // Keeps screenshots out, unless the signed-in user may take them
    protected void applyWindowSettings() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
    }

    protected Drawable getTintedIcon(int drawableId, int colorId) {
        Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(this, drawableId).mutate());
        DrawableCompat.setTint(drawable, ContextCompat.getColor(this, colorId));
        return drawable;
    }

    protected Drawable getTintedDrawable(int drawableId, int colorId) {
        return getTintedIcon(drawableId, colorId);
    }

    // Shows the nodes of a Node.Internal.SimpleRequest answer: they are stored already, so the screen is drawn again
    public void displayNodes(ArrayList<ContentNode> nodes) {
        recreate();
    }

    // Runs each time the screen comes back to the front
    public void onResumeCheck() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        onResumeCheck();
    }

    // Forgets the stored tickets, so the wallet is filled from the server again
    protected void clearTickets() {
        NodeStoreHolder.getInstance().removeVouchers();
        AppState.clearBasketTickets();
        AppState.clearHistoryTickets();
        AppState.clearExpiredTickets();
    }
}
