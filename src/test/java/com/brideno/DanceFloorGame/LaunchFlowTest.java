/*
 * Drives the app's launch path under Robolectric, from the password screen through the splash
 * screen to MainActivity. It then checks the prompts tied to the start count (stream or download,
 * share, review, mailing list) and how Back behaves in the Videos tab. setUp clears the static
 * state in LVATabUtilities and IabHelper because those statics outlive any one activity and would
 * otherwise carry from test to test. The helpers read the next started intent from the application
 * shadow and the latest AlertDialog from ShadowAlertDialog, so tests consume or reset them in
 * order. startAndClose stands in for one whole run, and the default preferences persist across
 * builds within a test, so later starts can reach their prompts.
 */
package com.brideno.DanceFloorGame;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brideno.SportVideosBoxingTipsandTechniques.R;
import com.brideno.core.LVAInAppPurchase;
import com.brideno.core.LVATabUtilities;
import com.brideno.core.ListTabsTest;
import com.brideno.core.LVAWebViewClient;
import com.brideno.core.LVAWebViewFragment;
import com.brideno.core.inappbilling.util.IabHelper;
import com.facebook.widget.FacebookDialog;

import com.brideno.AppStart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchFlowTest {

    @Before
    public void setUp() {
        // Nulling appProperties lets the password tests call getAppProperty first and then find
        // the map populated before they put their own Password into it.
        LVATabUtilities.appProperties = null;
        LVATabUtilities.iabHelper = null;
        // Resets the shown-tab index so a tab chosen by an earlier test does not carry into
        // MainActivity's start.
        LVATabUtilities.tabBeingDisplayed = 0;
        IabHelper.clearOwned();
        // An empty purchase list, so no product from an earlier test counts as configured or
        // owned.
        LVATabUtilities.inAppPurchases = new LVAInAppPurchase[0];
    }

    // ---- jobs ----

    @Test
    public void noPasswordGoesThroughSplashToMain() throws Exception {
        // With no Password property put by the test, the password screen starts the splash screen
        // at once without waiting for input.
        Robolectric.buildActivity(LVAPasswordScreen.class).setup();
        Intent toSplash = nextStarted();
        assertEquals(LVASplashScreen.class.getName(), toSplash.getComponent().getClassName());

        Activity splash = Robolectric.buildActivity(LVASplashScreen.class, toSplash).setup().get();
        screenshot(splash, "splash");
        // Nothing is started while the splash is first shown, so MainActivity's start is posted
        // with a delay rather than run directly.
        assertNull(nextStarted());
        // Advancing the main looper by three seconds runs that delayed start, which bounds the
        // splash delay to at most three seconds.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void wrongOrEmptyPasswordIsRefusedAndFieldCleared() {
        // getAppProperty fills appProperties, so the put below overrides Password in the loaded
        // map.
        LVATabUtilities.getAppProperty("Password");
        LVATabUtilities.appProperties.put("Password", "letmein");
        Activity screen = Robolectric.buildActivity(LVAPasswordScreen.class).setup().get();
        EditText field = screen.findViewById(R.id.editText1);

        // Both a wrong password and an empty one must give the same refusal dialog and leave the
        // field blank for the next try.
        for (String attempt : new String[]{"letmeout", ""}) {
            field.setText(attempt);
            screen.findViewById(R.id.button1).performClick();
            accept(latestDialog("Sorry, wrong password"));
            assertEquals("", field.getText().toString());
        }
        // Neither refused attempt may have started the splash screen.
        assertNull(nextStarted());
    }

    @Test
    public void rightPasswordOpensSplashAndIsRemembered() {
        LVATabUtilities.getAppProperty("Password");
        LVATabUtilities.appProperties.put("Password", "letmein");
        Activity screen = Robolectric.buildActivity(LVAPasswordScreen.class).setup().get();
        ((EditText) screen.findViewById(R.id.editText1)).setText("letmein");
        screen.findViewById(R.id.button1).performClick();
        assertEquals(LVASplashScreen.class.getName(), nextStarted().getComponent().getClassName());

        // A fresh password screen has no text field and forwards straight away, so the accepted
        // password was stored somewhere that outlives the first activity instance.
        Activity again = Robolectric.buildActivity(LVAPasswordScreen.class).setup().get();
        assertNull(again.findViewById(R.id.editText1));
        assertEquals(LVASplashScreen.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void portraitShowsConfiguredTabsAndMenu() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        screenshot(main, "main-portrait");
        ActionBar bar = main.getActionBar();
        // Portrait uses tab navigation with five tabs, and each tab label is a custom TextView
        // rather than the tab's own text.
        assertEquals(ActionBar.NAVIGATION_MODE_TABS, bar.getNavigationMode());
        assertEquals(5, bar.getTabCount());
        assertEquals("About", ((TextView) bar.getTabAt(0).getCustomView()).getText().toString());
        assertEquals("Website", ((TextView) bar.getTabAt(4).getCustomView()).getText().toString());
        assertEquals("Home", shadowOf(main).getOptionsMenu().getItem(0).getTitle().toString());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeShowsTabsAsList() throws Exception {
        // The land qualifier switches the same five entries to list navigation, while the options
        // menu stays the same.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        screenshot(main, "main-land");
        ActionBar bar = main.getActionBar();
        assertEquals(ActionBar.NAVIGATION_MODE_LIST, bar.getNavigationMode());
        assertEquals(5, bar.getNavigationItemCount());
        assertEquals("Home", shadowOf(main).getOptionsMenu().getItem(0).getTitle().toString());
    }

    @Test
    public void firstStartShowsStreamOrDownload() {
        // On the very first start the stream-or-download notice is shown at once, with no looper
        // idling needed.
        Robolectric.buildActivity(MainActivity.class).setup();
        latestDialog("Stream or download!");
    }

    @Test
    public void secondStartAsksForShareAndThanksAfterPost() {
        // One earlier full run makes this build the second start, which is the one that offers the
        // share prompt.
        startAndClose();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Idling 149 seconds shows nothing, and two more seconds (151 in total) shows the share
        // prompt, so its delay lies between 149 and 151 seconds.
        ShadowLooper.idleMainLooper(149, TimeUnit.SECONDS);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        accept(latestDialog("Share On Facebook!"));
        // Accepting the prompt starts an activity for result carrying the Facebook platform
        // action, and the result is fed back against that same intent.
        Intent share = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(FacebookDialog.PLATFORM_ACTION, share.getAction());

        // The result is delivered between pause and resume, the order in which Android delivers
        // results, and the thank-you dialog is checked after resume.
        controller.pause();
        shadowOf(main).receiveResult(share, Activity.RESULT_OK,
                new Intent().putExtra(FacebookDialog.COMPLETION_GESTURE_KEY, "post"));
        controller.resume();
        latestDialog("Thank You For the Facebook Share!");
    }

    @Test
    public void thirdStartAsksForReviewThenMailingList() {
        // Two earlier runs make this the third start, whose review prompt appears straight after
        // setup.
        startAndClose();
        startAndClose();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        accept(latestDialog("Enjoying The App?"));
        assertEquals("market://details?id=com.brideno.DanceFloorGame", shadowOf(main).getNextStartedActivity().getDataString());
        // Accepting the review opens the store details page and marks the review bonus
        // justUnlocked rather than unlocked.
        assertEquals("justUnlocked", prefs("fiveStarBonus"));

        // The third start's mailing-list prompt follows after the same delay of about 151 seconds.
        ShadowLooper.idleMainLooper(151, TimeUnit.SECONDS);
        accept(latestDialog("Join Our Email List!"));
        Intent signUp = shadowOf(main).getNextStartedActivity();
        assertEquals(SecondaryScreen.class.getName(), signUp.getComponent().getClassName());
        // Accepting it opens SecondaryScreen with the SignUpPage type passed in the screen-type
        // extra.
        assertEquals("SignUpPage", signUp.getStringExtra("com.brideno.EXTRA_TYPE_OF_SECONDAY_SCREEN"));
    }

    @Test
    public void backClosesTheVideosTabsSubScreensBeforeLeaving() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tab 2 is the Videos tab, and its sub-screens go on that fragment's child back stack.
        LVATabUtilities.viewPager.setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        FragmentManager videos = LVATabUtilities.fragments[2].getChildFragmentManager();
        // Each of DETAILS, BUY and OPEN pushes exactly one entry, and Back pops it without
        // finishing the activity.
        for (String[] rowAndButton : new String[][]{{"Hook Power", "DETAILS"}, {"Hook Power", "BUY"}, {"Drills", "OPEN"}}) {
            tapInRow(main, rowAndButton[0], rowAndButton[1]);
            assertEquals(1, videos.getBackStackEntryCount());
            main.onBackPressed();
            ShadowLooper.idleMainLooper();
            assertEquals(0, videos.getBackStackEntryCount());
            assertFalse(main.isFinishing());
        }

        // The details screen closes itself with Back once its purchase is made.
        tapInRow(main, "Hook Power", "DETAILS");
        // all flattens the details view tree, and its first ImageButton is taken as the details
        // screen's BUY.
        for (View view : ListTabsTest.all(videos.findFragmentByTag("DetailsScreen").getView())) {
            if (view instanceof ImageButton) { view.performClick(); break; } // its BUY
        }
        ShadowLooper.idleMainLooper();
        // Marking the product owned before tapping the buy text makes the billing flow report
        // success.
        IabHelper.markOwned("hook_power");
        for (View view : ListTabsTest.all(videos.findFragmentByTag("PurchaseScreen").getView())) {
            // There is no break, so every TextView whose text starts with the buy label gets
            // clicked.
            if (view instanceof TextView && ((TextView) view).getText().toString().startsWith("Buy 'Hook Power'")) view.performClick();
        }
        ShadowLooper.idleMainLooper();
        accept(latestDialog("Purchase successful!"));
        // After the success dialog is accepted, the details screen has popped itself, so the child
        // back stack is empty again.
        assertEquals(0, videos.getBackStackEntryCount());
        assertFalse(main.isFinishing());

        // With nothing left on the Videos back stack, Back finishes MainActivity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    // ---- rules and error paths ----

    @Test
    public void shareThanksOnlyForPostAndOnlyOnce() {
        // Reaches the accepted share prompt of a second start in the same way as the test above.
        startAndClose();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        ShadowLooper.idleMainLooper(151, TimeUnit.SECONDS);
        accept(latestDialog("Share On Facebook!"));
        Intent share = shadowOf(main).getNextStartedActivityForResult().intent;

        // Resetting first means any dialog found later was shown after this point.
        ShadowAlertDialog.reset();
        controller.pause();
        // A cancel gesture with RESULT_OK still shows no thanks and leaves the bonus locked; prefs
        // returns locked for a missing key.
        shadowOf(main).receiveResult(share, Activity.RESULT_OK,
                new Intent().putExtra(FacebookDialog.COMPLETION_GESTURE_KEY, "cancel"));
        controller.resume();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("locked", prefs("facebookShareBonus"));

        controller.pause();
        shadowOf(main).receiveResult(share, Activity.RESULT_OK,
                new Intent().putExtra(FacebookDialog.COMPLETION_GESTURE_KEY, "post"));
        controller.resume();
        latestDialog("Thank You For the Facebook Share!");
        assertEquals("unlocked", prefs("facebookShareBonus"));
        ShadowAlertDialog.reset();
        // Once the post was thanked, a later pause and resume must not show the thanks again.
        controller.pause().resume();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void bonusAlreadyHeldSuppressesItsPrompt() {
        startAndClose();
        Robolectric.buildActivity(MainActivity.class).setup();
        // The bonus is written after setup yet still suppresses the delayed prompt, so the app
        // reads it after setup rather than only at creation.
        setPref("facebookShareBonus", "unlocked");
        ShadowLooper.idleMainLooper(151, TimeUnit.SECONDS);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // With the review and email bonuses also held, a third start shows neither the review
        // prompt nor the mailing-list prompt.
        setPref("fiveStarBonus", "unlocked");
        setPref("emailSignUpBonus", "unlocked");
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper(151, TimeUnit.SECONDS);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void declinedReviewOpensNothing() {
        startAndClose();
        startAndClose();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The negative button declines the review; afterwards nothing is started and the review
        // bonus stays locked.
        latestDialog("Enjoying The App?").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("locked", prefs("fiveStarBonus"));
    }

    @Test
    public void theFourthAndLaterStartsAskNothing() {
        // Three full runs, then any leftover delayed work is drained and the dialogs cleared, so
        // only the fourth start's own dialogs can show.
        startAndClose();
        startAndClose();
        startAndClose();
        ShadowLooper.idleMainLooper(151, TimeUnit.SECONDS);
        ShadowAlertDialog.reset();

        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper(151, TimeUnit.SECONDS);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** The second and third starts closed before their delayed prompt is due. */
    @Test
    public void aDelayedPromptIsDroppedWhenTheAppClosesFirst() {
        // Each run is destroyed before its 151-second prompt is due, and idling afterwards shows
        // nothing, so the pending prompt is dropped on close.
        startAndClose();
        startAndClose();
        ShadowLooper.idleMainLooper(151, TimeUnit.SECONDS);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        startAndClose();
        ShadowLooper.idleMainLooper(151, TimeUnit.SECONDS);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void onlyTheThankYouPageUnlocksTheEmailBonus() {
        startAndClose();
        startAndClose();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper(151, TimeUnit.SECONDS);
        accept(latestDialog("Join Our Email List!"));
        Intent signUp = shadowOf(controller.get()).getNextStartedActivity();
        controller.pause();

        // SecondaryScreen is built from the intent MainActivity started, and its WebView client is
        // driven directly with page-finished events.
        SecondaryScreen screen = Robolectric.buildActivity(SecondaryScreen.class, signUp).setup().get();
        WebView web = ((LVAWebViewFragment) screen.getFragmentManager().findFragmentByTag("SignUpPage")).getWebView();
        LVAWebViewClient client = (LVAWebViewClient) shadowOf(web).getWebViewClient();
        // A thank-you path on another host does not unlock the email bonus.
        client.onPageFinished(web, "https://evilvideoshop.example/subscription_thankyou");
        assertEquals("locked", prefs("emailSignUpBonus"));
        // A thank-you path on the expected host, even with a query string, unlocks the bonus, and
        // MainActivity shows its thanks when it resumes.
        client.onPageFinished(web, "https://www.videoshop.example/subscription_thankyou?id=1");

        ShadowAlertDialog.reset();
        controller.resume();
        latestDialog("Thank You For Signing Up To Our Email List!");
    }

    // ---- helpers ----

    /** One start of MainActivity, left with Back. */
    private static void startAndClose() {
        // finish and then the full pause, stop and destroy sequence make this count as a completed
        // start whose pending delayed prompts are dropped.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().finish();
        controller.pause().stop().destroy();
        // Clears the dialogs this run showed, so callers see only those of the next start.
        ShadowAlertDialog.reset();
    }

    /** Taps the button whose text holds buttonText in the Videos row that shows label. */
    private static void tapInRow(Activity activity, String label, String buttonText) {
        // Lays out the activity first, because isShown and the list's child rows depend on a
        // measured view tree.
        ListTabsTest.layout(activity);
        View row = null;
        // If several visible TextViews match the label, the last one in traversal order wins.
        for (View view : ListTabsTest.all(LVATabUtilities.fragments[2].getView())) {
            if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(label)) row = view;
        }
        while (!(row.getParent() instanceof AbsListView)) row = (View) row.getParent();
        for (View view : ListTabsTest.all(row)) {
            // Clicks every visible button in that row whose text contains buttonText, not only the
            // first.
            if (view instanceof Button && view.isShown() && ((Button) view).getText().toString().contains(buttonText)) view.performClick();
        }
        ShadowLooper.idleMainLooper();
    }

    private static void accept(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles so that work posted by the button's listener runs before the caller checks the
        // result.
        ShadowLooper.idleMainLooper();
    }

    private static void setPref(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(key, value).commit();
    }

    private static String prefs(String key) {
        // The default of locked means an unset key reads the same as a locked bonus.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString(key, "locked");
    }

    private static Intent nextStarted() {
        // Uses the application's queue so that starts from any activity are seen, and each call
        // consumes one intent, returning null when the queue is empty.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static AlertDialog latestDialog(String title) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Fails unless a dialog exists and is still showing, then requires its title to match
        // exactly.
        assertTrue(dialog != null && dialog.isShowing());
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    private static void screenshot(Activity activity, String name) throws Exception {
        // Prefixes the name so this app's screenshots are told apart from others saved through
        // AppStart.show.
        AppStart.show(activity, "dfg-" + name);
    }
}
