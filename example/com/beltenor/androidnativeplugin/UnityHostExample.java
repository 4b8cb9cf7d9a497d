/*
 * Runs the plugin's permission check the way a game would, under Robolectric, then prints and
 * answers whatever it puts on screen, using one word at a time from -Danswers. run() picks the
 * permission enum and wording from system properties and calls PermissionCheck. After that step
 * and after each answer, show() drains the main looper and records the newest dialog and any
 * pending permission request. answer() then clicks that dialog's button, or sends a result back
 * for that request. Output goes to standard output, including the callbacks the UnityPlayer class
 * logs under tag "Unity".
 */
package com.beltenor.androidnativeplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays Unity's part under Robolectric, which hosts Android here. It calls PermissionCheck
 * as a game does, then answers dialogs and permission requests from -Danswers, in order:
 * mvn -q test -Dtest=UnityHostExample -Danswers=yes,grant
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * Extra key that holds the permission names in a request intent; a reply built here echoes
     * those names under the same key.
     */
    private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";

    private Activity activity;
    /**
     * The last dialog that was printed; show() compares against it so each dialog is printed once,
     * and "yes"/"no" click its buttons.
     */
    private AlertDialog shownDialog;
    /**
     * The newest permission request not yet answered; answer() clears it, so a second
     * grant/deny/never/dismiss without a new request is rejected.
     */
    private ShadowActivity.IntentForResult pendingRequest;

    @Test
    public void run() throws Exception {
        // Sends android.util.Log output to the console, so the Unity callback lines are printed
        // alongside the dialogs.
        ShadowLog.stream = System.out;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        int permission = Integer.getInteger("permission", 0);
        // With -Dheld the permission is granted beforehand, so the check finds it already held.
        if (Boolean.getBoolean("held")) {
            shadowOf(activity.getApplication())
                    .grantPermissions(AndroidNativeActivity.GetPermissionStringFromEnumInt(permission));
        }
        AndroidNativeActivity.PermissionCheck(activity, permission,
                System.getProperty("message", "The game saves your photos to storage."),
                System.getProperty("confirm", "OK"),
                System.getProperty("settings", "Storage is off. Open the settings to allow it?"));
        show();
        // An empty property splits into a single empty string, and "yes,,grant" gives an empty
        // middle entry; the check below skips both.
        for (String answer : System.getProperty("answers", "").split(",")) {
            if (answer.isEmpty()) {
                continue;
            }
            System.out.println("> " + answer);
            // The run stops at the first answer that has nothing on screen to act on; later
            // answers are ignored.
            if (!answer(answer)) {
                System.out.println("Nothing on screen to answer '" + answer + "'");
                return;
            }
            show();
        }
    }

    private boolean answer(String answer) {
        if (answer.equals("yes") || answer.equals("no")) {
            if (shownDialog == null || !shownDialog.isShowing()) {
                return false;
            }
            shownDialog.getButton(answer.equals("yes")
                    ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
            return true;
        }
        // The words other than yes/no need a pending request, and any other word is rejected.
        if (pendingRequest == null || !Arrays.asList("grant", "deny", "never", "dismiss").contains(answer)) {
            return false;
        }
        Intent data = null;
        // "dismiss" leaves data null, the form an interrupted request takes.
        if (!answer.equals("dismiss")) {
            String[] names = pendingRequest.intent.getStringArrayExtra(NAMES);
            // The rationale flag tells a denial apart: "deny" sets it true (ask again) and "never"
            // sets it false; it is set only for the first name.
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(names[0], answer.equals("deny"));
            // The results array has a single entry: granted for "grant", denied for both "deny"
            // and "never".
            data = new Intent().putExtra(NAMES, names).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                    new int[] {answer.equals("grant") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        }
        shadowOf(activity).receiveResult(pendingRequest.intent, Activity.RESULT_OK, data);
        pendingRequest = null;
        return true;
    }

    /** Prints a dialog that has just opened and each request or screen started. */
    private void show() {
        // Dialogs and requests may be posted to the main looper, so queued tasks run first.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dialog that is already printed or no longer showing is skipped.
        if (dialog != null && dialog != shownDialog && dialog.isShowing()) {
            shownDialog = dialog;
            System.out.println("Dialog: title '" + shadowOf(dialog).getTitle() + "', message '"
                    + shadowOf(dialog).getMessage() + "', buttons '"
                    + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText() + "' '"
                    + dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText() + "'");
        }
        ShadowActivity.IntentForResult started;
        // Drains every activity started for a result since the last call; requests are recognised
        // by the names extra, and anything else, such as a settings screen, prints its action and
        // data.
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (started.intent.hasExtra(NAMES)) {
                pendingRequest = started;
                System.out.println("Permission request: " + Arrays.toString(started.intent.getStringArrayExtra(NAMES)));
            } else {
                System.out.println("Screen started: " + started.intent.getAction() + " " + started.intent.getDataString());
            }
        }
    }
}
