/*
 * Robolectric tests for AppChromeClient's file chooser and page permission handling in
 * MainActivity. Req is a fake PermissionRequest that records whether it was granted or denied.
 * choose calls onShowFileChooser with a fixed mode and accept types. answer plays the system
 * permission screen: it reads the requested names from the started intent, grants the chosen ones
 * and delivers a result. Every chooser callback value is appended to got, so each test checks the
 * full sequence of answers.
 */
package ru.fendafen.app;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.content.Intent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import app.update.AppChromeClient;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FileUploadTest {
    /**
     * NAMES is the extra under which the platform's permission request intent lists the requested
     * permissions.
     */
    static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", SITE = "https://portal.example";
    static final String V = PermissionRequest.RESOURCE_VIDEO_CAPTURE, A = PermissionRequest.RESOURCE_AUDIO_CAPTURE;
    ActivityController<MainActivity> ctl;
    MainActivity a;
    AppChromeClient c;
    final List<Uri[]> got = new ArrayList<>();
    /**
     * Every onReceiveValue call, including a null one, is appended to got.
     */
    final ValueCallback<Uri[]> cb = got::add;

    static class Req extends PermissionRequest {
        final String origin; final String[] res; String[] granted; boolean denied;
        Req(String o, String... r) { origin = o; res = r; }
        public Uri getOrigin() { return Uri.parse(origin); }
        public String[] getResources() { return res; }
        public void grant(String[] r) { granted = r; }
        public void deny() { denied = true; }
    }

    void launch() {
        Device.online(true);
        // Photo URIs here come from FileProvider, so its cached roots must point at this test's
        // data folder.
        Device.forgetFileRoots();
        ctl = Robolectric.buildActivity(MainActivity.class, new Intent(ACTION_MAIN)).setup();
        a = ctl.get();
        c = (AppChromeClient) shadowOf(a.webView).getWebChromeClient();
    }

    void choose(ValueCallback<Uri[]> cb, int mode, String... types) {
        c.onShowFileChooser(a.webView, cb, new WebChromeClient.FileChooserParams() {
            public int getMode() { return mode; }
            public String[] getAcceptTypes() { return types; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        });
    }

    Intent started() { return shadowOf(a).getNextStartedActivity(); }

    // The system's permission screen: returns what was asked, grants those in grant.
    List<String> answer(String... grant) {
        Intent asked = started();
        String[] n = asked.getStringArrayExtra(NAMES);
        shadowOf(a.getApplication()).grantPermissions(grant);
        int[] r = new int[n.length];
        // Results use PackageManager codes: 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED.
        for (int i = 0; i < n.length; i++) r[i] = List.of(grant).contains(n[i]) ? 0 : -1;
        // -1 is Activity.RESULT_OK.
        shadowOf(a).receiveResult(asked, -1, new Intent().putExtra(NAMES, n)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", r));
        return List.of(n);
    }

    @Test
    public void photoUploadAsksCameraThenOffersCapture() throws Exception {
        launch();
        ResolveInfo cam = new ResolveInfo();
        cam.activityInfo = new ActivityInfo();
        cam.activityInfo.packageName = "cam";
        // A resolvable IMAGE_CAPTURE handler is needed before the chooser offers a camera option.
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent("android.media.action.IMAGE_CAPTURE"), cam);
        choose(cb, 0, "image/*");
        // cameraAsked is already set before the answer arrives, right when the permission is
        // requested.
        assertTrue(a.getPreferences(0).getBoolean("cameraAsked", false));
        assertEquals(List.of(CAMERA), answer(CAMERA));
        Intent ch = started(), pick = ch.getParcelableExtra(EXTRA_INTENT);
        assertEquals(a.getString(R.string.chooser_title), ch.getCharSequenceExtra(EXTRA_TITLE).toString());
        assertEquals(new Intent(ACTION_GET_CONTENT).addCategory(CATEGORY_OPENABLE).setType("image/*").toUri(0), pick.toUri(0));
        // The capture intent is the first initial intent, and its output URI is under
        // MediaStore.EXTRA_OUTPUT ("output").
        Intent cap = (Intent) ch.getParcelableArrayExtra(EXTRA_INITIAL_INTENTS)[0];
        Uri photo = cap.getParcelableExtra("output");
        assertEquals("ru.fendafen.app.files", photo.getAuthority());
        // The low bits 1 and 2 are the read and write URI grant flags, so the camera app can write
        // the photo.
        assertEquals(3, cap.getFlags() & 3);
        assertEquals(new File(a.getCacheDir(), "camera"), a.photoFile.getParentFile());
        // Once the photo file has content, a RESULT_OK with null data returns the photo URI, and
        // photoFile is then cleared.
        Files.write(a.photoFile.toPath(), new byte[] {1});
        shadowOf(a).receiveResult(ch, -1, null);
        assertArrayEquals(new Uri[] {photo}, got.get(0));
        assertNull(a.photoFile);
    }

    @Test
    public void pageCaptureAsksOnlyMissingThenGrantsHeld() {
        launch();
        shadowOf(a.getApplication()).grantPermissions(CAMERA);
        Req r = new Req(SITE, V, A);
        // CAMERA is already held, so only RECORD_AUDIO is requested, and the page request stays
        // ungranted until the answer.
        c.onPermissionRequest(r);
        assertNull(r.granted);
        assertEquals(List.of(RECORD_AUDIO), answer(RECORD_AUDIO));
        assertArrayEquals(new String[] {V, A}, r.granted);
    }

    @Test
    public void chooserRules() {
        launch();
        // No images: no camera prompt, the chooser at once.
        choose(cb, 1, "application/pdf", " text/plain ");
        Intent pick = started().getParcelableExtra(EXTRA_INTENT);
        assertEquals("*/*", pick.getType());
        assertArrayEquals(new String[] {"application/pdf", "text/plain"}, pick.getStringArrayExtra(EXTRA_MIME_TYPES));
        assertTrue(pick.getBooleanExtra(EXTRA_ALLOW_MULTIPLE, false));
        // Blank-only types count as no types, so there are no MIME extras. The first chooser never
        // gets a result; its callback receives null, the first entry in got.
        choose(cb, 0, "", " ");
        answer();
        Intent ch = started();
        pick = ch.getParcelableExtra(EXTRA_INTENT);
        assertEquals("*/*", pick.getType());
        assertFalse(pick.hasExtra(EXTRA_MIME_TYPES) || pick.hasExtra(EXTRA_ALLOW_MULTIPLE));
        Uri u1 = Uri.parse("content://x/1"), u2 = Uri.parse("content://x/2");
        ClipData clip = ClipData.newRawUri("", u1);
        clip.addItem(new ClipData.Item(u2));
        Intent data = new Intent();
        data.setClipData(clip);
        // A ClipData result returns all its URIs in order.
        shadowOf(a).receiveResult(ch, -1, data);
        // A second result for the same chooser is ignored and adds nothing to got.
        shadowOf(a).receiveResult(ch, 0, null);
        choose(cb, 0, "image/png");
        shadowOf(a).receiveResult(started(), -1, new Intent().setData(u1));
        choose(cb, 0, "image/png");
        // RESULT_CANCELED gives null even when the intent carries a URI.
        shadowOf(a).receiveResult(started(), 0, new Intent().setData(u2));
        // checkActivities(true) makes starting an unresolvable intent throw, so the last chooser
        // cannot open and its callback gets null.
        shadowOf(a.getApplication()).checkActivities(true);
        choose(cb, 0, "text/plain");
        assertArrayEquals(new Uri[][] {null, {u1, u2}, {u1}, null, null}, got.toArray());
    }

    @Test
    public void pagePermissionRules() {
        launch();
        // A foreign origin and a MIDI sysex request are both denied without asking.
        Req o = new Req("https://evil.example", V), m = new Req(SITE, "android.webkit.resource.MIDI_SYSEX");
        c.onPermissionRequest(o);
        c.onPermissionRequest(m);
        assertTrue(o.denied && m.denied);
        Req r = new Req(SITE, V, A);
        c.onPermissionRequest(r);
        // Both missing permissions are asked for on one screen; granting neither denies the page
        // request and shows perm_denied.
        assertEquals(List.of(CAMERA, RECORD_AUDIO), answer());
        assertTrue(r.denied);
        assertEquals(a.getString(R.string.perm_denied), ShadowToast.getTextOfLatestToast());
        r = new Req(SITE, V);
        c.onPermissionRequest(r);
        // A request cancelled by the page is neither granted nor denied when the later answer
        // arrives.
        c.onPermissionRequestCanceled(r);
        answer(CAMERA);
        assertFalse(r.denied || r.granted != null);
        // With CAMERA now held, the unknown resource "x" is dropped and video is granted at once.
        r = new Req(SITE, V, "x");
        c.onPermissionRequest(r);
        assertArrayEquals(new String[] {V}, r.granted);
        c.onPermissionRequest(r = new Req(SITE, V, A));
        // A new request while one is waiting for the permission screen denies the waiting one.
        c.onPermissionRequest(new Req(SITE, A));
        assertTrue(r.denied);
    }

    @Test
    public void destroyAnswersWaitersAndOldPhotosGo() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "camera"), old = new File(dir, "o"), kept = new File(dir, "k");
        dir.mkdirs();
        old.createNewFile();
        kept.createNewFile();
        // Set 86 400 000 ms (24 hours) in the past; starting the activity deletes this file but
        // keeps the fresh one.
        old.setLastModified(System.currentTimeMillis() - 86_400_000L);
        launch();
        assertFalse(old.exists());
        assertTrue(kept.exists());
        boolean[] geo = {true};
        // The geolocation prompt is answered with allow and retain both false.
        c.onGeolocationPermissionsShowPrompt(SITE, (origin, allow, retain) -> geo[0] = allow || retain);
        assertFalse(geo[0]);
        var p = c.getDefaultVideoPoster();
        // The default video poster is a 1×1 bitmap.
        assertEquals(1, p.getWidth() * p.getHeight());
        choose(cb, 0, "text/plain");
        Req r = new Req(SITE, A);
        c.onPermissionRequest(r);
        // Destroying the activity answers the open chooser with null and denies the pending page
        // request.
        ctl.pause().stop().destroy();
        assertArrayEquals(new Uri[][] {null}, got.toArray());
        assertTrue(r.denied);
    }
}
