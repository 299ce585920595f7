/*
 * Starts SecondaryScreen once per screen type in its intent extra and checks what the user sees
 * and what each tap starts: the sign-up web form, the contact tab's buttons, music playback, the
 * extras rows, the clip list, and the fallback to the last type. start builds the activity, idles
 * one second and saves a screenshot. tap, tapRow and find work over the flattened view tree from
 * ListTabsTest.all. setUp clears the shared statics, names LVAWatchVideo as the player activity,
 * and gives every media source playable info so ShadowMediaPlayer can prepare any track.
 */
package com.brideno.DanceFloorGame;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.brideno.SportVideosBoxingTipsandTechniques.R;
import com.brideno.core.LVAMusicListTab;
import com.brideno.core.LVAInAppPurchase;
import com.brideno.core.LVATabUtilities;
import com.brideno.core.inappbilling.util.IabHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.brideno.core.ListTabsTest.all;
import static com.brideno.core.ListTabsTest.layout;
import static com.brideno.core.ListTabsTest.screenshot;
import static org.robolectric.Shadows.shadowOf;

/** SecondaryScreen started with each of its five screen types, as a user meets them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class SecondaryScreenTest {

    @Before
    public void setUp() {
        // Sends Robolectric's log output to standard out so the app's own logging shows up in the
        // test output.
        ShadowLog.stream = System.out;
        LVATabUtilities.appProperties = null;
        LVATabUtilities.iabHelper = null;
        IabHelper.clearOwned();
        LVATabUtilities.inAppPurchases = new LVAInAppPurchase[0];
        // Clearing the last type keeps the no-extra test from being satisfied by a type left over
        // from an earlier test.
        SecondaryScreen.lastTypeOfSecondaryScreen = null;
        // DanceFloorGame's MainActivity sets this before anything can open SecondaryScreen.
        LVATabUtilities.WatchVideoClass = LVAWatchVideo.class;
        // MediaInfo takes a duration and a preparation delay, so every source is a 1000 ms track
        // that prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @Test
    public void signUpPageLoadsTheSignUpForm() throws Exception {
        Activity activity = start("SignUpPage");
        WebView webView = (WebView) find(activity.getWindow().getDecorView(), WebView.class, null);
        // The sign-up type loads the fixed sign-up form page into the screen's only WebView.
        assertEquals("http://forms.aweber.com/form/25/1513004025.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void learnFromChiShowsHeaderButtonsAndSocialButtonsAndEachButtonDoesItsJob() throws Exception {
        Activity activity = start("LearnFromChiTab");
        View root = activity.getWindow().getDecorView();
        assertNotNull(find(root, TextView.class, "LEARN FROM MIA"));
        Button previous = null;
        // The five labelled buttons must be shown with a non-zero size, and each must sit below
        // the one before it at the same left edge, which makes a single column.
        for (String label : new String[]{"Get Expert Help", "Ph: +001.555.010.0199", "Info: mia@studio.example", "www.steps.example", "Stay In Touch via E-mail"}) {
            Button button = (Button) find(root, Button.class, label);
            assertTrue(label, button.isShown() && button.getWidth() > 0 && button.getHeight() > 0);
            if (previous != null) assertTrue("one column", button.getTop() > previous.getBottom() && button.getLeft() == previous.getLeft());
            previous = button;
        }
        int socialButtons = 0;
        // Buttons with empty text are counted as the social buttons, and exactly four are
        // expected.
        for (View view : all(root)) if (view instanceof Button && ((Button) view).getText().length() == 0) socialButtons++;
        assertEquals(4, socialButtons);

        // Get Expert Help opens a document-viewer link, not a local file.
        assertTrue(tap(activity, "Get Expert Help").getDataString().startsWith("https://drive.google.com/viewerng/viewer"));
        Intent dial = tap(activity, "Ph: +001.555.010.0199");
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial URI keeps only the digits after the international prefix, with the dots
        // dropped.
        assertEquals("tel:5550100199", dial.getDataString());
        // The e-mail button starts a chooser, and its wrapped intent carries the address as the
        // first EXTRA_EMAIL entry.
        Intent mail = tap(activity, "Info: mia@studio.example").getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mia@studio.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The website button opens the label's host with an http scheme added in front.
        assertEquals("http://www.steps.example", tap(activity, "www.steps.example").getDataString());

        ((Button) find(root, Button.class, "Stay In Touch via E-mail")).performClick();
        ShadowLooper.idleMainLooper();
        // Looks only under the content view, where the sign-up page is placed after the tap.
        WebView signUp = (WebView) find(activity.findViewById(android.R.id.content), WebView.class, null);
        assertEquals("http://forms.aweber.com/form/25/1513004025.html", shadowOf(signUp).getLastLoadedUrl());
    }

    /** A second Learn From Chi screen, opened while the first is still open, shows the tab too. */
    @Test
    public void learnFromChiOpenedTwiceShowsTheTabBothTimes() throws Exception {
        start("LearnFromChiTab");
        // A second instance started while the first still exists must still build and show its
        // header.
        View header = find(start("LearnFromChiTab").getWindow().getDecorView(), TextView.class, "LEARN FROM MIA");
        assertTrue(header != null && header.isShown());
    }

    @Test
    public void learnFromChiOfflineShowsTheNoConnectionDialogInsteadOfTheBrowser() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app treat the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        Activity activity = start("LearnFromChiTab");
        for (String label : new String[]{"Get Expert Help", "www.steps.example"}) {
            ((Button) find(activity.getWindow().getDecorView(), Button.class, label)).performClick();
            ShadowLooper.idleMainLooper();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(label, dialog.isShowing());
            assertEquals("This requires an internet connection", shadowOf(dialog).getTitle().toString());
            // Offline, each link button shows the no-connection dialog and starts nothing.
            assertNull(label, shadowOf(activity).getNextStartedActivity());
            // Dismissing lets the next pass check a fresh dialog, since the latest dialog is still
            // returned after it closes.
            dialog.dismiss();
        }
    }

    @Test
    public void musicPlaysTheChosenTrackAndStopsItOnASecondTap() throws Exception {
        Activity activity = start("MusicTab");
        // The fragment tagged MusicTab exposes its current mediaPlayer, which is null when nothing
        // is playing.
        LVAMusicListTab music = (LVAMusicListTab) activity.getFragmentManager().findFragmentByTag("MusicTab");
        ListView list = (ListView) find(activity.getWindow().getDecorView(), ListView.class, null);
        assertEquals(2, list.getChildCount());
        assertNotNull(find(list, TextView.class, "Warm Up Beat"));
        assertNotNull(find(list, TextView.class, "Cool Down Beat"));

        tapRow(activity, list, 0);
        // Tapping row 0 starts playback and shows that row's playing icon.
        assertTrue(music.mediaPlayer.isPlaying());
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.playingIcon).getVisibility());
        ShadowMediaPlayer firstTrack = shadowOf(music.mediaPlayer);
        screenshot(activity, "secondary-MusicTab-playing");

        tapRow(activity, list, 1);
        // Choosing another row ends the first player, so its shadow reaches END while a new player
        // starts for row 1.
        assertEquals(ShadowMediaPlayer.State.END, firstTrack.getState());
        assertTrue(music.mediaPlayer.isPlaying());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.playingIcon).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.playingIcon).getVisibility());

        // Tapping the playing row again stops playback, so the fragment's player becomes null and
        // the icon is hidden.
        tapRow(activity, list, 1);
        assertNull(music.mediaPlayer);
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.playingIcon).getVisibility());
    }

    @Test
    public void extrasShareTheAppWithTheGivenMessageAndLinkOrOpenTheirLink() throws Exception {
        Activity activity = start("ExtrasTab");
        ListView list = (ListView) find(activity.getWindow().getDecorView(), ListView.class, null);
        assertEquals(2, list.getChildCount());

        // Row 0 shares the app through a chooser wrapping an ACTION_SEND that carries the message
        // and the store link.
        tapRow(activity, list, 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("This Dance Floor Game app is awesome! https://play.google.com/store/apps/details?id=com.brideno.DanceFloorGame",
                share.getStringExtra(Intent.EXTRA_TEXT));

        // Row 1 opens its link directly with ACTION_VIEW.
        tapRow(activity, list, 1);
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://www.steps.example", link.getDataString());
    }

    @Test
    public void clipsPlayTheChosenClipInWatchVideo() throws Exception {
        Activity activity = start("LVAClipsTab");
        ListView list = (ListView) find(activity.getWindow().getDecorView(), ListView.class, null);
        assertNotNull(find(list, TextView.class, "Jab Basics Preview"));
        // Row 1 starts the class set as WatchVideoClass in setUp, and its extras name the preview
        // clip.
        tapRow(activity, list, 1);
        Intent watch = shadowOf(activity).getNextStartedActivity();
        assertEquals(LVAWatchVideo.class.getName(), watch.getComponent().getClassName());
        assertTrue(String.valueOf(watch.getExtras()), String.valueOf(watch.getExtras()).contains("hook_power_preview"));
    }

    @Test
    public void startedAgainWithNoExtraItShowsTheLastType() throws Exception {
        start("ExtrasTab");
        // With no extra, the screen falls back to lastTypeOfSecondaryScreen, which the previous
        // start set to ExtrasTab.
        Activity again = start(null);
        assertNotNull(again.getFragmentManager().findFragmentByTag("ExtrasTab"));
        assertNotNull(find(again.getWindow().getDecorView(), TextView.class, "Share this app with a friend"));
    }

    // ---- helpers

    static Activity start(String type) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SecondaryScreen.class);
        // A null type leaves the extra out entirely, which tests the fallback; the screenshot is
        // then named secondary-null.
        if (type != null) intent.putExtra("com.brideno.EXTRA_TYPE_OF_SECONDAY_SCREEN", type);
        Activity activity = Robolectric.buildActivity(SecondaryScreen.class, intent).setup().get();
        // Idles one second so work posted during setup, such as list and web view loading, has run
        // before the checks.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        screenshot(activity, "secondary-" + type);
        return activity;
    }

    /** Taps a Learn From Chi button and returns the activity it started. */
    static Intent tap(Activity activity, String label) {
        ((Button) find(activity.getWindow().getDecorView(), Button.class, label)).performClick();
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Fails, naming the label, if the tap started no activity; each call consumes one started
        // intent.
        assertNotNull(label, started);
        return started;
    }

    static void tapRow(Activity activity, ListView list, int position) {
        // Fires the list's item-click listener with the row's view, position and id, as a user tap
        // would.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        ShadowLooper.idleMainLooper();
        // Lays out again so changes in visibility, such as the playing icons, are measured before
        // they are read.
        layout(activity);
    }

    /** The first view of that type (with that text, if given). */
    static View find(View root, Class<?> type, String text) {
        for (View view : all(root)) {
            // The text is compared only when it is given, and then type must be a TextView kind;
            // the first match in traversal order is returned.
            if (type.isInstance(view) && (text == null || ((TextView) view).getText().toString().equals(text))) return view;
        }
        return null;
    }
}
