/*
 * Each case launches the gallery, stores a protection type in key_advance_protected_type where one
 * is needed, and long-presses the toolbar. It then follows what starts: the hidden area directly,
 * a fingerprint dialog, or a for-result request to the app-lock package. openHidden and
 * galleryStartedBy move between the two screens and drive the lifecycle of the screen left behind,
 * because a started activity is only recorded and must be built and finished by hand. The last
 * case covers the three ways back: the hidden area's own long press, leaving and returning, and
 * the double back press.
 */
package com.evrarel.hidephotos;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManagerGlobal;

import androidx.test.platform.app.InstrumentationRegistry;

import com.evrarel.hidephotos.activity.HideMainActivity;
import com.evrarel.hidephotos.activity.MainActivity;
import com.evrarel.hidephotos.basic.RI;
import com.evrarel.lib_protect.FingerPrintStateView;
import com.evrarel.libs_plugins.PluginUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The hidden area opened from the gallery under each protection type, and locked again. */
@RunWith(RobolectricTestRunner.class)
public class UnlockTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestApp.setUp();
    }

    @Test
    public void withoutProtectionTheLongPressOpensTheHiddenArea() throws Exception {
        MainActivity gallery = TestApp.launch(app);

        // openHidden destroys the gallery itself, and destroying does not set isFinishing, so the
        // next check shows that the gallery called finish on its own.
        HideMainActivity hidden = openHidden(gallery).get();

        assertTrue(gallery.isFinishing());
        assertEquals("Hidden", ((Toolbar) hidden.findViewById(R.id.action_toolbar)).getTitle().toString());
        // A fresh database has nothing hidden, so both the empty-state layout and the hide menu
        // are visible.
        assertEquals(View.VISIBLE, hidden.findViewById(R.id.fragment_main_nothing_layout).getVisibility());
        assertEquals(View.VISIBLE, hidden.findViewById(R.id.popup_hide_menu_layout).getVisibility());
    }

    @Test
    public void aWrongFingerKeepsItLockedARecognisedOneOpensIt() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        // The device reports the fingerprint feature, a detected sensor and one enrolled print,
        // and the stored type is 1.
        sensor.setDefaultFingerprints(1);
        RI.putPreference(app, "key_advance_protected_type", 1);
        MainActivity gallery = TestApp.launch(app);

        gallery.findViewById(R.id.action_toolbar).performLongClick();
        TestApp.settle(app);
        // The fingerprint dialog has its own window, so it is found by scanning the window roots
        // rather than the gallery's views.
        FingerPrintStateView state = fingerprintState();
        assertNotNull(state);
        sensor.authenticationFails();
        TestApp.settle(app);

        // A failed read puts the state view in state 2 and leaves the gallery open.
        assertEquals(2, state.getState());
        assertFalse(gallery.isFinishing());
        sensor.authenticationSucceeds();
        TestApp.settle(app);
        // A recognised print sets state 1, closes the dialog and starts the hidden area.
        assertEquals(1, state.getState());
        assertNull(fingerprintState());
        assertHiddenAreaStartedBy(gallery);
    }

    @Test
    public void theAppLockAppsAnswerDecides() throws Exception {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName lock = new ComponentName(PluginUtil.APP_LOCK_PACKAGE, "com.evrarel.applock.ConfirmActivity");
        pm.addActivityIfNotPresent(lock);
        // An activity in the app-lock package with a filter for ACTION_CONFIRM_PASSWORD, so the
        // password request can resolve.
        pm.addIntentFilterForActivity(lock, new IntentFilter(PluginUtil.ACTION_CONFIRM_PASSWORD));
        RI.putPreference(app, "key_advance_protected_type", 2);
        MainActivity gallery = TestApp.launch(app);

        gallery.findViewById(R.id.action_toolbar).performLongClick();
        ShadowActivity.IntentForResult ask = shadowOf(gallery).getNextStartedActivityForResult();
        // 4132 is the request code the gallery must use for this request.
        assertEquals(4132, ask.requestCode);
        assertEquals(PluginUtil.APP_LOCK_PACKAGE, ask.intent.getPackage());
        // A cancelled answer keeps the gallery open.
        shadowOf(gallery).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        assertFalse(gallery.isFinishing());

        gallery.findViewById(R.id.action_toolbar).performLongClick();
        // The second request is answered RESULT_OK with the intent the gallery sent.
        shadowOf(gallery).receiveResult(shadowOf(gallery).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertHiddenAreaStartedBy(gallery);
    }

    @Test
    public void theHiddenAreaLocksAgain() throws Exception {
        // A long press on its toolbar goes back to the gallery, where the tip is not shown again.
        ActivityController<HideMainActivity> hidden = openHidden(TestApp.launch(app));
        hidden.get().findViewById(R.id.action_toolbar).performLongClick();
        MainActivity gallery = galleryStartedBy(hidden);
        // Back in the gallery, the long-press tip popup must not be showing.
        assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());

        // Leaving the app from the hidden area and coming back shows the gallery.
        hidden = openHidden(gallery);
        hidden.pause().stop();
        // The hidden area is stopped and restarted without a resume in between; on restart it must
        // finish itself and start the gallery.
        hidden.restart();
        gallery = galleryStartedBy(hidden);

        // Back asks to be pressed again within two seconds; then every screen closes.
        hidden = openHidden(gallery);
        back(hidden.get());
        assertEquals(app.getString(R.string.toast_exit_app), ShadowToast.getTextOfLatestToast());
        // Idling for 2100 ms lets the two-second window expire, so the next press counts as a
        // first press again and the activity must not finish until a third press follows within
        // the window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        back(hidden.get());
        assertFalse(hidden.get().isFinishing());
        back(hidden.get());
        assertTrue(hidden.get().isFinishing());
        // Every screen in RI.activities must be finishing by the end.
        for (Activity screen : RI.activities) {
            assertTrue(screen.isFinishing());
        }
    }

    /** Long press on the gallery's title (no protection); the gallery then stops and goes, as Android does. */
    private ActivityController<HideMainActivity> openHidden(MainActivity gallery) throws Exception {
        gallery.findViewById(R.id.action_toolbar).performLongClick();
        ActivityController<HideMainActivity> hidden = Robolectric.buildActivity(HideMainActivity.class,
                shadowOf(gallery).getNextStartedActivity()).setup();
        // The gallery came from TestApp.launch, which does not keep its controller, so pause, stop
        // and destroy are called through the instrumentation in the order Android uses.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(gallery);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(gallery);
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(gallery);
        TestApp.settle(app);
        return hidden;
    }

    /** The hidden area has closed and started the gallery: the gallery's screen, with the hidden area gone. */
    private MainActivity galleryStartedBy(ActivityController<HideMainActivity> hidden) throws Exception {
        // The hidden area must have finished itself before the intent it started is read.
        assertTrue(hidden.get().isFinishing());
        Intent next = shadowOf(hidden.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity gallery = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Focus is given as launch gives it, so the gallery behaves as it does after a normal
        // start.
        gallery.onWindowFocusChanged(true);
        // The hidden area is torn down only after the gallery has been built, the way Android does
        // once the new screen covers it.
        hidden.pause().stop().destroy();
        TestApp.settle(app);
        assertEquals("Gallery", ((Toolbar) gallery.findViewById(R.id.action_toolbar)).getTitle().toString());
        return gallery;
    }

    private static void assertHiddenAreaStartedBy(MainActivity gallery) {
        assertTrue(gallery.isFinishing());
        assertEquals(HideMainActivity.class.getName(), shadowOf(gallery).getNextStartedActivity().getComponent().getClassName());
    }

    private static void back(Activity activity) {
        // Only ACTION_DOWN is dispatched; the back-press assertions in theHiddenAreaLocksAgain
        // rely on that event alone.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /** The state view of the fingerprint dialog, when one is on screen. */
    private static FingerPrintStateView fingerprintState() {
        // Each window root is searched; when none holds the state view, null is returned, as it is
        // after a successful read.
        for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
            View view = WindowManagerGlobal.getInstance().getRootView(name)
                    .findViewById(com.evrarel.lib_protect.R.id.lib_protect_fingerprint_state_view);
            if (view != null) return (FingerPrintStateView) view;
        }
        return null;
    }
}
