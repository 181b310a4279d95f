package net.synoto.android;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Map;

import net.synoto.android.browser.NavigationEngine;
import net.synoto.android.render.BrowserActivity;
import net.synoto.android.singletons.ApiClientHolder;
import net.synoto.android.singletons.ConfigFactory;
import net.synoto.android.singletons.NodeStoreHolder;

/**
 * The launcher: opens the stored start content, or loads it from the server first.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String brandContent = ApiClientHolder.getInstance().getString("BrandContent");
        if (!brandContent.isEmpty() && NodeStoreHolder.getInstance().hasChildren(brandContent)) {
            Intent intent = new Intent(this, BrowserActivity.class);
            intent.putExtra("NodeID", brandContent);
            intent.putExtra("RootActivity", true);
            startActivity(intent);
            finish();
            return;
        }

        // The answer's root replaces the task with the start page (ClientAction.Navigate.ReplaceRoot)
        String startNode = ConfigFactory.create().getStartNode();
        Map<String, String> params = new HashMap<>();
        params.put("InitType", "Root");
        params.put("Query", startNode);
        new NavigationEngine(this).loadNode(NodeStoreHolder.getInstance().getNode(startNode), params);
    }
}
