/*
 * Robolectric tests for the tab types that only one launcher supports. They run with native
 * graphics on a 360x640dp xxhdpi screen, which is 1080x1920 pixels, so each screenshot is a
 * full-screen PNG. Each test swaps its tab types into the shipped app properties through useTabs,
 * builds a launcher, switches the ViewPager to the tab and taps rows found by their shown text. It
 * then checks the intent that was started or the fragment that is showing. Ownership comes from
 * IabHelper's static set, which setUp clears and markOwned fills. The helpers all, find and tapRow
 * walk the view tree so the tests can reach rows and buttons.
 */
package com.brideno.core;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.brideno.DanceFloorGame.LVAWatchVideo;
import com.brideno.SportVideosBoxingTipsandTechniques.R;
import com.brideno.core.inappbilling.util.IabHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tab types one launcher alone knows, with the test's own app properties: DanceFloorGame's
 * "ListView", masterproject's "ListTitles" and "Other Apps".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ListTabsTest {

    @Before
    public void setUp() {
        // Sends Robolectric's log output to standard output, so app logs appear with the test
        // results.
        ShadowLog.stream = System.out;
        LVATabUtilities.appProperties = null;
        LVATabUtilities.iabHelper = null;
        // A title marked owned in one test would otherwise stay bought in the next.
        IabHelper.clearOwned();
        LVATabUtilities.inAppPurchases = new LVAInAppPurchase[0];
        LVATabUtilities.tabBeingDisplayed = 0;
        // -1 stands for no sub level shown, the same value getTabData takes for an unused level.
        LVATabUtilities.subTabBeingDisplayed = -1;
        LVATabUtilities.subSubTabBeingDisplayed = -1;
    }

    /** The shipped app properties with these tab types in place of others. */
    static void useTabs(String... keysAndValues) {
        // keysAndValues holds key and value pairs in turn, so its length must be even or the loop
        // reads past the end. For example, ("Tab2Type", "ListView") makes tab 2 a ListView.
        Map<String, String> properties = LVATabUtilities.readPropertiesFile("properties_app");
        for (int i = 0; i < keysAndValues.length; i += 2) properties.put(keysAndValues[i], keysAndValues[i + 1]);
        // This must run before a launcher is built, since setUp has cleared the properties the
        // launcher reads.
        LVATabUtilities.appProperties = properties;
    }

    @Test
    public void danceFloorGameShowsItsListViewTabAndPlaysAFreeVideo() throws Exception {
        useTabs("Tab2Type", "ListView", "Tab2Name", "List");
        Activity activity = Robolectric.buildActivity(com.brideno.DanceFloorGame.MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        showTab(activity, 2, "dfg-listview");
        assertTrue(LVATabUtilities.fragments[2] instanceof LVAListViewTab);
        View tab = LVATabUtilities.fragments[2].getView();
        assertNotNull(find(tab, "Jab Basics"));
        assertNotNull(find(tab, "Hook Power"));

        Button play = null;
        for (View view : all(tab)) {
            // The loop keeps the last PLAY button whose tag starts with this prefix, and if none
            // matches, play stays null.
            if (view instanceof Button && "PLAY".equals(((Button) view).getText().toString()) && String.valueOf(view.getTag()).startsWith("-1|0|")) play = (Button) view;
        }
        play.performClick();
        ShadowLooper.idleMainLooper();
        // getNextStartedActivity returns the next recorded intent and removes it, so a later call
        // only sees intents started after it.
        Intent watch = shadowOf(activity).getNextStartedActivity();
        assertEquals(LVAWatchVideo.class.getName(), watch.getComponent().getClassName());
        // The extras' string form is searched for the video's file name.
        assertTrue(String.valueOf(watch.getExtras()).contains("jab_basics"));
    }

    @Test
    public void listTitlesShowsTheTabsTitlesAndPlaysAFreeOne() throws Exception {
        Activity activity = startMasterproject();
        ListView list = showTitles(activity);
        for (String title : new String[]{"Jab Basics", "Hook Power", "Uppercut Secrets", "Drills", "Sparring Class"}) {
            assertNotNull(title, find(list, title));
        }
        tapRow(activity, list, "Jab Basics");
        Intent watch = shadowOf(activity).getNextStartedActivity();
        assertEquals(LVAWatchVideo.class.getName(), watch.getComponent().getClassName());
        assertTrue(String.valueOf(watch.getExtras()).contains("jab_basics"));
    }

    @Test
    public void listTitlesOpensTheSubLevelOfAListViewTitle() throws Exception {
        Activity activity = startMasterproject();
        ListView list = showTitles(activity);
        tapRow(activity, list, "Drills");
        // The opened sub level is the first child fragment of tab 2.
        Fragment subLevel = LVATabUtilities.fragments[2].getChildFragmentManager().getFragments().get(0);
        assertTrue(subLevel instanceof LVAGridAllTab);
        screenshot(activity, "mp-listtitles-drills");
        assertNotNull(find(subLevel.getView(), "Shadow Boxing"));
        assertNotNull(find(subLevel.getView(), "Heavy Bag"));
        // The titles list is hidden while the sub level covers it.
        assertTrue(!list.isShown());

        // Back returns to the titles.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(list.isShown());
        assertTrue(subLevel.getView() == null || !subLevel.getView().isShown());
    }

    @Test
    public void listTitlesSellsAPaidTitleBeforePlayingIt() throws Exception {
        Activity activity = startMasterproject();
        ListView list = showTitles(activity);
        tapRow(activity, list, "Hook Power");
        // A null intent means that tapping the paid title started no playback.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(LVATabUtilities.purchaseScreenAlreadyLoaded());
        screenshot(activity, "mp-listtitles-purchase");

        // Billing fails for an item the store does not report bought: still not playable.
        View screen = LVATabUtilities.fragments[2].getChildFragmentManager().findFragmentByTag("PurchaseScreen").getView();
        // The buy button's label carries the title and its price.
        find(screen, "Buy 'Hook Power' for $1.99").performClick();
        ShadowLooper.idleMainLooper();
        // IabHelper does not report the item as owned, so the purchase screen stays up.
        assertTrue(LVATabUtilities.purchaseScreenAlreadyLoaded());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Bought: the purchase screen closes and the title plays.
        IabHelper.markOwned("hook_power");
        find(screen, "Buy 'Hook Power' for $1.99").performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(!LVATabUtilities.purchaseScreenAlreadyLoaded());
        tapRow(activity, list, "Hook Power");
        assertTrue(String.valueOf(shadowOf(activity).getNextStartedActivity().getExtras()).contains("hook_power"));
    }

    @Test
    public void listTitlesPlaysATitleTheStoreReportsOwned() throws Exception {
        // Marked owned before the launcher starts, so it is already owned when the titles are
        // first shown.
        IabHelper.markOwned("hook_power");
        Activity activity = startMasterproject();
        tapRow(activity, showTitles(activity), "Hook Power");
        assertTrue(String.valueOf(shadowOf(activity).getNextStartedActivity().getExtras()).contains("hook_power"));
    }

    @Test
    public void otherAppsShowsTheAppsAndOpensTheChosenOnesStorePage() throws Exception {
        Activity activity = startMasterproject();
        showTab(activity, 4, "mp-otherapps");
        assertTrue(LVATabUtilities.fragments[4] instanceof LVAOtherAppsTab);
        // Passing null to find returns the first ListView in the tab.
        ListView list = (ListView) find(LVATabUtilities.fragments[4].getView(), null);
        assertNotNull(find(list, "Dance Floor Game"));
        tapRow(activity, list, "Kickboxing Drills");
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Tapping a row opens that app's page in the store through a market: URI.
        assertEquals("market://details?id=com.example.kickboxingdrills", store.getDataString());
    }

    // ---- helpers

    static Activity startMasterproject() throws Exception {
        // Tab 2 becomes the titles list and tab 4 the other-apps list, each with its own tab name.
        useTabs("Tab2Type", "ListTitles", "Tab2Name", "Titles", "Tab4Type", "Other Apps", "Tab4Name", "More Apps");
        Activity activity = Robolectric.buildActivity(com.brideno.masterproject.MainActivity.class).setup().get();
        // The splash passes after four seconds.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        return activity;
    }

    static ListView showTitles(Activity activity) throws Exception {
        showTab(activity, 2, "mp-listtitles");
        assertTrue(LVATabUtilities.fragments[2] instanceof LVAListViewChapterTab);
        return (ListView) find(LVATabUtilities.fragments[2].getView(), null);
    }

    static void showTab(Activity activity, int tab, String screenshot) throws Exception {
        // Passing false skips the smooth scroll, so the page switches before the looper is idled.
        LVATabUtilities.viewPager.setCurrentItem(tab, false);
        ShadowLooper.idleMainLooper();
        screenshot(activity, screenshot);
    }

    public static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // The root is measured at exactly the pixel size of the configured screen, so rows and
        // bitmaps line up with it.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    public static void screenshot(Activity activity, String name) throws Exception {
        layout(activity);
        // The bitmap matches the measured root, so the whole window fits on it.
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        activity.getWindow().getDecorView().draw(canvas);
        // masterproject's splash image stays drawn over the tabs: draw the tabs again on top.
        View content = activity.findViewById(android.R.id.content);
        View tabs = activity.findViewById(R.id.mainLayout);
        if (tabs != null) {
            // The tabs are drawn again, shifted down by the content's top offset, so they land
            // where they sit on screen.
            canvas.translate(0, content.getTop());
            tabs.draw(canvas);
        }
        // The screenshots.dir system property can override the default output folder.
        File dir = new File(System.getProperty("screenshots.dir", "target/screenshots"));
        dir.mkdirs();
        // try-with-resources closes the stream even if compress throws, and the quality of 100 has
        // no effect on PNG output.
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Taps the row that shows this text, as a finger on the list does. */
    static void tapRow(Activity activity, ListView list, String text) {
        // The list is laid out first, because it only has children for rows that fit on screen.
        layout(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), text) != null) {
                // A child index becomes an adapter position by adding the first visible position,
                // so child 1 with first visible position 3 is position 4.
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                // Idling and laying out again lets any view opened by the tap be measured and
                // shown for the next find.
                ShadowLooper.idleMainLooper();
                layout(activity);
                return;
            }
        }
        // No visible row holds this text.
        throw new AssertionError("no row " + text);
    }

    /**
     * Returns the view and every descendant in pre-order, with the root first.
     */
    public static List<View> all(View view) {
        List<View> views = new ArrayList<View>();
        views.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views.addAll(all(((ViewGroup) view).getChildAt(i)));
        }
        return views;
    }

    /** The shown TextView with this text, or with null the first ListView. */
    static View find(View root, String text) {
        for (View view : all(root)) {
            if (text == null && view instanceof ListView) return view;
            // Only shown views with an exact text match count, so rows of a hidden list are
            // skipped.
            if (text != null && view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) return view;
        }
        return null;
    }
}
