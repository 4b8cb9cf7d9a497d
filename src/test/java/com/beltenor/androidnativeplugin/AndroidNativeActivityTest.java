/*
 * Checks the plugin's runtime-permission flow under Robolectric by driving PermissionCheck and
 * GrantPermission, then answering the dialogs and permission requests they raise. Each test
 * compares the whole list of messages logged under tag "Unity" with the callbacks it expects, so
 * the order and count of callbacks matter as well as their values. The helpers answer(), press()
 * and idle() each drain the main looper afterwards, because the dialogs and requests arrive
 * through posted work. setUp() builds a fresh activity for every test and sets it as
 * UnityPlayer.currentActivity. A further test reads the manifest file to match its permission
 * entries with the plugin's constants.
 */
package com.beltenor.androidnativeplugin;

import static com.beltenor.androidnativeplugin.AndroidNativeActivity.PERMISSION_DENIED;
import static com.beltenor.androidnativeplugin.AndroidNativeActivity.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.xml.sax.InputSource;

@RunWith(RobolectricTestRunner.class)
public class AndroidNativeActivityTest {
    /**
     * Enum 0 is expected to request exactly this permission; answer() asserts it.
     */
    private static final String WRITE = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private ActivityController<Activity> controller;
    private Activity activity;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        UnityPlayer.currentActivity = activity;
    }

    @Test
    public void checkGrantsAtOnceWhenHeldOrBelowApi23AndSendsNothingForAnUnknownEnum() {
        // Enum 7 is expected to produce no callback at all.
        AndroidNativeActivity.PermissionCheck(activity, 7, "m", "ok", "s");
        assertEquals(sent(), unity());

        int sdk = Build.VERSION.SDK_INT;
        // With SDK_INT set to 22, below API 23, the check is expected to grant at once; the
        // finally block restores the real level for the calls after it.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            AndroidNativeActivity.PermissionCheck(activity, 0, "m", "ok", "s");
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        shadowOf(activity.getApplication()).grantPermissions(WRITE);
        AndroidNativeActivity.PermissionCheck(activity, 0, "m", "ok", "s");
        idle();
        // Two grants: one from the API 22 call and one from the already-held permission, with no
        // dialog shown for either.
        assertEquals(sent(PERMISSION_GRANTED, PERMISSION_GRANTED), unity());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void explanationLeadsToTheRequestAndAGrantIsSentOnce() {
        AndroidNativeActivity.PermissionCheck(activity, 0, "We need storage", "Continue", "s");
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("We need storage", shadowOf(dialog).getMessage().toString());
        assertEquals("Continue", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The explanation dialog cannot be cancelled, and nothing is sent until the request behind
        // it is answered.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(sent(), unity());

        press(DialogInterface.BUTTON_POSITIVE);
        answer(true, PackageManager.PERMISSION_GRANTED);
        assertEquals(sent(PERMISSION_GRANTED), unity());
        // An empty fragment list shows that the plugin leaves no fragment behind once a result is
        // delivered.
        assertTrue(activity.getFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void aDenialAsksAgainWhileARationaleIsWantedThenOffersTheDetailsSettings() {
        AndroidNativeActivity.GrantPermission(activity, 0, "Open settings?");
        idle();
        // With a rationale wanted, the first denial must lead to a second request, which the next
        // answer() asserts exists.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
        answer(true, PackageManager.PERMISSION_DENIED);
        // With no rationale wanted, the second denial opens the "Info" dialog instead, and still
        // nothing is sent.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, false);
        answer(true, PackageManager.PERMISSION_DENIED);
        assertEquals(sent(), unity());

        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Info", shadowOf(info).getTitle().toString());
        assertEquals("Open settings?", shadowOf(info).getMessage().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        // The details screen targets this app's own package, and the single denial is sent only
        // after the dialog is answered.
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
        assertEquals(sent(PERMISSION_DENIED), unity());
    }

    @Test
    public void noBackAnInterruptedRequestAndTheAppListAreReportedAsDenied() {
        // Four denial paths in turn: the negative button, back on the dialog, a result with null
        // data, and a settings screen that cannot be opened.
        AndroidNativeActivity.GrantPermission(activity, 0, "s");
        idle();
        answer(true, PackageManager.PERMISSION_DENIED);
        press(DialogInterface.BUTTON_NEGATIVE);

        AndroidNativeActivity.GrantPermission(activity, 0, "s");
        idle();
        answer(true, PackageManager.PERMISSION_DENIED);
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        idle();

        AndroidNativeActivity.GrantPermission(activity, 0, "s");
        idle();
        answer(false, 0);

        AndroidNativeActivity.GrantPermission(activity, 0, "s");
        idle();
        answer(true, PackageManager.PERMISSION_DENIED);
        // With activity checking on, only intents that have a registered ResolveInfo can start;
        // only the app list is registered, so the test expects that screen instead of the details
        // screen.
        shadowOf(activity.getApplication()).checkActivities(true);
        ResolveInfo appList = new ResolveInfo();
        appList.activityInfo = new ActivityInfo();
        shadowOf(activity.getPackageManager())
                .addResolveInfoForIntent(new Intent("android.settings.MANAGE_APPLICATIONS_SETTINGS"), appList);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("android.settings.MANAGE_APPLICATIONS_SETTINGS",
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // Four denials, one for each path, and no fragment is left behind.
        assertEquals(sent(PERMISSION_DENIED, PERMISSION_DENIED, PERMISSION_DENIED, PERMISSION_DENIED), unity());
        assertTrue(activity.getFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void anUnknownEnumOrAFragmentThatCannotBeAddedIsDenied() {
        AndroidNativeActivity.GrantPermission(activity, 7, "s");
        idle();
        assertEquals(sent(PERMISSION_DENIED), unity());

        // After the state is saved, adding the plugin's fragment cannot go through, and the test
        // expects a denial in place of a request.
        controller.pause().stop().saveInstanceState(new Bundle());
        AndroidNativeActivity.GrantPermission(activity, 0, "s");
        idle();
        assertEquals(sent(PERMISSION_DENIED, PERMISSION_DENIED), unity());
    }

    @Test
    public void theManifestDeclaresTheC2dPermissionAndRequestsWhatThePluginAsksFor() throws Exception {
        // The path is resolved against the working directory, so the test has to run from the
        // project root.
        String manifest = new File("src/main/AndroidManifest.xml").toURI().toString();
        XPath xpath = XPathFactory.newInstance().newXPath();
        // Unqualified Manifest resolves to this package's own class, not android.Manifest.
        assertEquals(Manifest.permission.C2D_MESSAGE, com.adcolony.unityplugin.Manifest.permission.C2D_MESSAGE);
        assertEquals(Manifest.permission.C2D_MESSAGE,
                xpath.evaluate("/manifest/permission/@*[local-name()='name']", new InputSource(manifest)));
        assertEquals(AndroidNativeActivity.GetPermissionStringFromEnumInt(0),
                xpath.evaluate("/manifest/uses-permission/@*[local-name()='name']", new InputSource(manifest)));
    }

    /** Answers the pending permission request as Android does; no data is an interrupted request. */
    private void answer(boolean withData, int result) {
        // Takes the next activity started for a result and asserts it is the request for WRITE
        // alone.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Arrays.asList(WRITE), Arrays.asList(
                request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")));
        Intent data = null;
        if (withData) {
            data = new Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {WRITE})
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result});
        }
        // Delivers the reply to whatever started the intent; a null data intent stands for an
        // interrupted request.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
        idle();
    }

    private static void press(int button) {
        // Always acts on the newest dialog, so earlier dialogs must already be handled.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Collects the "Unity" log messages in the order they were logged.
     */
    private static List<String> unity() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    /**
     * Builds expected lines in the form UnityPlayer logs; sent("x") gives
     * "AndroidNativeManager.PermissionRequestCallbackInternal(x)".
     */
    private static List<String> sent(String... results) {
        List<String> messages = new ArrayList<>();
        for (String result : results) {
            messages.add("AndroidNativeManager.PermissionRequestCallbackInternal(" + result + ")");
        }
        return messages;
    }
}
