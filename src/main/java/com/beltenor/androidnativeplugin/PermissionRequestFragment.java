/*
 * A fragment with no view that runs one runtime permission request and forwards the outcome to
 * Unity. newInstance stores the permission enum int and the settings hint text in the fragment
 * arguments. onStart reads them back, maps the int to a permission name and calls
 * requestPermissions with the enum int as the request code. onRequestPermissionsResult reports
 * granted, asks again while a rationale is still allowed, or shows a dialog that offers the app
 * settings page. sendUnityPermissionResult sends the result to the same Unity callback as
 * AndroidNativeActivity and then removes the fragment from the current Unity activity.
 */
package com.beltenor.androidnativeplugin;

import static com.beltenor.androidnativeplugin.AndroidNativeActivity.PERMISSION_DENIED;
import static com.beltenor.androidnativeplugin.AndroidNativeActivity.PERMISSION_GRANTED;
import static com.beltenor.androidnativeplugin.AndroidNativeActivity.TAG;
import static com.beltenor.androidnativeplugin.AndroidNativeActivity.UNITY_CALLBACK_GAMEOBJECT_NAME;
import static com.beltenor.androidnativeplugin.AndroidNativeActivity.UNITY_CALLBACK_METHOD_NAME;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

@TargetApi(Build.VERSION_CODES.M)
public class PermissionRequestFragment extends Fragment {

    /**
     * Set in onStart from the arguments and used as the message of the settings dialog.
     */
    String grantSettingText;

    public static PermissionRequestFragment newInstance(int permissionEnumInt, String grantSettingText)
    {
        PermissionRequestFragment fragment = new PermissionRequestFragment();
        Bundle extras = new Bundle();
        // These keys must match the ones onStart reads back.
        extras.putInt("requested", permissionEnumInt);
        extras.putString("grantSettingText", grantSettingText);
        fragment.setArguments(extras);
        return fragment;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissionStr, int[] grantResults)
    {
        // An empty results array, as happens when the request is interrupted, is reported as
        // denied.
        if (grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                sendUnityPermissionResult(PERMISSION_GRANTED);
            } else if (shouldShowRequestPermissionRationale(permissionStr[0])) {
                Log.i(TAG, "need permission ok");
                requestPermissions(permissionStr, requestCode);
            } else {
                Log.i(TAG, "need permission ok, not request");
                showRationalDialog();
            }
        }
        else {
            sendUnityPermissionResult(PERMISSION_DENIED);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i(TAG, "fragment start");
        // Example: Unity passing 0 yields WRITE_EXTERNAL_STORAGE here, and 0 is also used as the
        // request code, so it comes back unchanged as requestCode.
        int requestedEnumInt = getArguments().getInt("requested");
        grantSettingText = getArguments().getString("grantSettingText");
       
        try
        {
            String[] permissionStr = new String[1];
            permissionStr[0] = AndroidNativeActivity.GetPermissionStringFromEnumInt(requestedEnumInt);
            Log.i(TAG, "fragment start " + permissionStr[0]);
            requestPermissions(permissionStr, requestedEnumInt);
        }
        catch (Exception ex)
        {
            Log.w(TAG, String.format("Unable to request permission: %s", ex.getMessage()));
            UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CALLBACK_METHOD_NAME, PERMISSION_DENIED);
        }
    }

    void sendUnityPermissionResult(String result)
    {
        Log.i(TAG, result);
        UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CALLBACK_METHOD_NAME, result);

        // After reporting, the fragment removes itself through the current Unity activity's
        // fragment manager, which ends this request.
        FragmentTransaction ft = UnityPlayer.currentActivity.getFragmentManager().beginTransaction();
        ft.remove(this);
        ft.commit();
    }

    void showRationalDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(UnityPlayer.currentActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle("Info");
        builder.setMessage(grantSettingText);
        builder.setPositiveButton("yes", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                try
                {
                    // Opens this app's own details page. If no activity handles that intent, it
                    // falls back to the general list of apps.
                    Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                    intent.setData(Uri.parse("package:" + UnityPlayer.currentActivity.getPackageName()));
                    startActivity(intent);
                }
                catch (ActivityNotFoundException ex)
                {
                    Intent settingsIntent = new Intent("android.settings.MANAGE_APPLICATIONS_SETTINGS");
                    startActivity(settingsIntent);
                }

                // Denied is reported as soon as settings open. A grant the user makes there is not
                // reported by this fragment.
                sendUnityPermissionResult(AndroidNativeActivity.PERMISSION_DENIED);
            }
        });
        
        // The no button and a cancel both report denied, so every way out of the dialog sends a
        // result and removes the fragment.
        builder.setNegativeButton("no", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                sendUnityPermissionResult(AndroidNativeActivity.PERMISSION_DENIED);
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                sendUnityPermissionResult(AndroidNativeActivity.PERMISSION_DENIED);
            }
        });
        builder.show();
    }
}
