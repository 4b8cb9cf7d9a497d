/*
 * Checks and requests one Android runtime permission for Unity, reporting the outcome by sending
 * PERMISSION_GRANTED or PERMISSION_DENIED to the AndroidNativeManager object's
 * PermissionRequestCallbackInternal method. PermissionCheck is the entry point. Below API 23 it
 * reports granted at once. Otherwise it maps the enum int to a permission name and reports granted
 * if the permission is already held, or shows a confirm dialog if not. The dialog's button calls
 * GrantPermission, which adds a PermissionRequestFragment to the activity; that fragment performs
 * the system request and sends the final result. All members are static and the class holds no
 * state.
 */
package com.beltenor.androidnativeplugin;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

@TargetApi(Build.VERSION_CODES.M)
public class AndroidNativeActivity
{
    public static final String UNITY_CALLBACK_GAMEOBJECT_NAME    = "AndroidNativeManager";
    public static final String UNITY_CALLBACK_METHOD_NAME        = "PermissionRequestCallbackInternal";
    public final static String PERMISSION_GRANTED = "PERMISSION_GRANTED";
    public final static String PERMISSION_DENIED  = "PERMISSION_DENIED";
	
    public static final String TAG = "android_native";

	/**
	 * Maps the int sent from Unity to an Android permission name. Only 0 is known
	 * (WRITE_EXTERNAL_STORAGE). Any other value is logged and thrown, so callers end up in their
	 * catch blocks.
	 */
	public static String GetPermissionStringFromEnumInt(int permissionEnumInt) throws Exception
    {
		switch(permissionEnumInt)
		{
			case 0:
				return android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
			default:
				Log.v(TAG, "Error. Unknown permissionEnum " + permissionEnumInt);
				throw new Exception(String.format("Error. Unknown permissionEnum %d", permissionEnumInt));
        
		}
	}
	
	public static void GrantPermission(Activity activity, int permissionEnumInt, String grantSettingText)
	{
		Log.i(TAG, "grantPermission " + permissionEnumInt);
		try
		{
			// The fragment is added with container id 0, so it attaches without a view and only
			// runs its lifecycle; its onStart issues the request. If the transaction throws, Unity
			// is sent denied so it still gets a reply.
			FragmentManager fm = activity.getFragmentManager();
			PermissionRequestFragment frag = PermissionRequestFragment.newInstance(permissionEnumInt, grantSettingText);
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(0, frag);
			ft.commit();
		}catch(Exception ex)
		{
			Log.w(TAG, String.format("Unable to request permission: %s", ex.getMessage()));
            UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CALLBACK_METHOD_NAME, PERMISSION_DENIED);
		}
	}
    
    public static void PermissionCheck(Activity activity, final int permissionEnumInt, String message, String confirmText, String grantSettingText)
	{
        // Before Marshmallow, permissions are granted at install time, so the runtime check is
        // skipped and granted is reported.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CALLBACK_METHOD_NAME, PERMISSION_GRANTED);
            return;
        }
        
		// An unknown enum int throws here, and the catch only logs, so no message reaches Unity in
		// that case.
		try
		{
            int permit = activity.checkCallingOrSelfPermission(GetPermissionStringFromEnumInt(permissionEnumInt));
            if(permit != PackageManager.PERMISSION_GRANTED)
            {
                ShowAlertDialog(activity, permissionEnumInt, message, confirmText, grantSettingText);
            } else
            {
                UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CALLBACK_METHOD_NAME, PERMISSION_GRANTED);
            }
        } catch(Exception ex)
        {
            Log.v(TAG, String.format("Unable to request permission: %s", ex.getMessage()));
        }
	}
    
    /**
     * The dialog is not cancelable and has only a positive button, so dismissing it always leads
     * on to the system permission request.
     */
    public static void ShowAlertDialog(final Activity currentAct, final int permissionEnumInt, String message, String confirmText, final String grantSettingText)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(currentAct, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setCancelable(false);
        builder.setPositiveButton(confirmText, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                AndroidNativeActivity.GrantPermission(currentAct, permissionEnumInt, grantSettingText);
            }
        });
        builder.setMessage(message);
        builder.show();
    }
}
