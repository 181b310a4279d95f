package net.synoto.android.utility.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import net.synoto.android.singletons.AppContextHolder;
import net.synoto.android.singletons.MenuRegistryHolder;

/**
 * Checks and asks for the location permission.
 */
public class PermissionChecker {

    private static final int LOCATION_REQUEST_CODE = 4723;

    public boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(AppContextHolder.getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(AppContextHolder.getContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Tell the user why the app wants their location, then ask for it.
     */
    public void showRationale(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(MenuRegistryHolder.getInstance().getText("LocationPermissionRationale"))
                .setPositiveButton(MenuRegistryHolder.getInstance().getText("OK"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(activity, new String[]{
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_REQUEST_CODE);
                    }
                })
                .show();
    }
}
