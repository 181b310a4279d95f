package net.synoto.android.voucher;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import net.synoto.android.singletons.AppContextHolder;

public class ScreenUtils {

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /** The width that images and barcodes are sized to. */
    public static int computeSize(Context context) {
        return getScreenWidth(context);
    }

    /**
     * @return the device features the server may tailor its content to (sent as c3-capabilities).
     */
    public static List<String> getCapabilities() {
        PackageManager pm = AppContextHolder.getContext().getPackageManager();
        List<String> capabilities = new ArrayList<>();
        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            capabilities.add("camera");
        }
        if (pm.hasSystemFeature(PackageManager.FEATURE_NFC)) {
            capabilities.add("nfc");
        }
        if (pm.hasSystemFeature(PackageManager.FEATURE_LOCATION)) {
            capabilities.add("location");
        }
        return capabilities;
    }

    public static boolean isNfcEnabled() {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(AppContextHolder.getContext());
        return adapter != null && adapter.isEnabled();
    }

    /** @return the window's brightness, 0 to 1, or a negative value for the system's. */
    public static float getBrightness(Activity activity) {
        return activity.getWindow().getAttributes().screenBrightness;
    }

    public static void setBrightness(Activity activity, float brightness) {
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.screenBrightness = brightness;
        activity.getWindow().setAttributes(params);
    }
}
