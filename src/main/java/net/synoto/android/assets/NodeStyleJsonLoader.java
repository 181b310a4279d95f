package net.synoto.android.assets;

import android.content.Context;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import net.synoto.android.models.DynamicBasketEntryList;
import net.synoto.android.models.NodeStyleList;
import net.synoto.android.models.WebPaymentResult;
import net.synoto.android.singletons.AppContextHolder;
import timber.log.Timber;

/**
 * Reads the bundled node styles and turns basket and payment models into JSON with Gson. No method
 * throws for a failed read, parse or serialization; each logs and returns an empty string or null
 * instead.
 */
public class NodeStyleJsonLoader {

    private Context context;

    /**
     * Default constructor uses the application context.
     */
    public NodeStyleJsonLoader() {
        // The context comes from AppContextHolder. A null one fails in readNodeStylesFile, which
        // catches only IOException.
        this(AppContextHolder.getContext());
    }

    public NodeStyleJsonLoader(Context context) {
        this.context = context;
    }

    /**
     * Reads the node styles file from the assets directory.
     *
     * @return The content of the file as a string. Empty string on failure.
     */
    private String readNodeStylesFile() {
        String json = "";
        try {
            InputStream is = context.getAssets().open("node_styles.json");

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, StandardCharsets.UTF_8);

        } catch (IOException ex) {
            Timber.e("Failed to load json file from assets.");
            // Return empty json string on error
            return json;
        }

        return json;
    }

    public String serializeDynamicBasket(DynamicBasketEntryList dynamicBasketEntries) {
        String json = "";
        try {
            Gson gson = new Gson();

            json = gson.toJson(dynamicBasketEntries, DynamicBasketEntryList.class);
        } catch (Exception ex) {
            Timber.e("Failed to serialize dynamic basket");
        }

        return json;
    }

    public String serializeWebPaymentResult(WebPaymentResult webPaymentResult) {
        String json = "";
        try {
            Gson gson = new Gson();

            json = gson.toJson(webPaymentResult, WebPaymentResult.class);
        } catch (Exception ex) {
            Timber.e("Failed to serialize dynamic basket");
        }

        return json;
    }

    /**
     * Loads the node styles from the assets JSON file.
     *
     * @return The parsed NodeStyleList or null on failure.
     */
    public NodeStyleList loadNodeStyles() {
        String json = readNodeStylesFile();
        return parseNodeStyles(json);
    }

    /**
     * Parses a JSON string into a NodeStyleList.
     *
     * @param json JSON string to parse.
     * @return The parsed NodeStyleList or null on failure.
     */
    public NodeStyleList parseNodeStyles(String json) {
        NodeStyleList list = null;
        try {
            Gson gson = new Gson();

            // An empty string is what readNodeStylesFile returns on IOException, so a failed read
            // makes loadNodeStyles return null instead of reaching Gson.
            if (json != null && !json.isEmpty()) {
                list = gson.fromJson(json, NodeStyleList.class);
            }
        } catch (Exception ex) {
            Timber.e("Error parsing node styles with Gson");
        }
        return list;
    }
}
