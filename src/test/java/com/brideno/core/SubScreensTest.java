/*
 * Robolectric tests that drive the sub-screens opened from two apps' tabs: the list tab of
 * masterproject's MainActivity and the GridView tab of DanceFloorGame's MainActivity. Each test
 * builds an activity through master() or danceFloorGame(), which first reset the static state in
 * LVATabUtilities. It then taps cells or buttons found by their visible text and checks the
 * fragment, dialog or started intent that results. The text helpers skip invisible views, so
 * hidden controls count as absent. assertPlays checks a played video by taking the next started
 * intent and comparing its two string extras.
 */
package com.brideno.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brideno.DanceFloorGame.LVAWatchVideo;
import com.brideno.core.inappbilling.util.IabHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sub-screens the tabs open: details, previews and sub-chapters. */
@RunWith(RobolectricTestRunner.class)
public class SubScreensTest {

    @Before
    public void setUp() {
        // Static state in LVATabUtilities and IabHelper outlives a test, so each test begins with
        // the application context, no owned products and an empty purchase list.
        LVATabUtilities.context = RuntimeEnvironment.getApplication();
        IabHelper.clearOwned();
        LVATabUtilities.inAppPurchases = new LVAInAppPurchase[0];
    }

    // ---- The list tab (masterproject, Tab2 "Videos")

    @Test
    public void previewShowsTheDescriptionAndPlaysThePreview() {
        // master() leaves the pager on page 2, so fragments[2] is the tab on screen.
        Activity activity = master();
        LVAGridAllTab tab = (LVAGridAllTab) LVATabUtilities.fragments[2];
        // A test's own configuration: Hook Power offered as "BuyAll", which shows PREVIEW once the
        // user has bought something. Buy something the app's way first.
        IabHelper.markOwned("uppercut");
        // The purchase result goes to the tab's own listener: clicking the positive button of the
        // dialog the flow shows confirms it, and idling the looper delivers the result.
        LVATabUtilities.iabHelper.launchPurchaseFlow(activity, "uppercut", 10001, tab.purchaseFinishedListener, "");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        tab.videos[1].setVideoType("BuyAll");
        // invalidateViews rebuilds the rows so the changed video type shows before the button is
        // searched for.
        tab.gridView.invalidateViews();

        // button() climbs from the "Hook Power" label to the nearest ancestor that also holds
        // "PREVIEW", so the button found belongs to that row.
        button(activity, tab.getView(), "Hook Power", "PREVIEW").performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        WebView description = (WebView) shadowOf(dialog).getView();
        assertTrue(shadowOf(description).getLastLoadData().data.contains("Power from the hips."));
        Button playPreview = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Play preview", playPreview.getText().toString());
        playPreview.performClick();
        ShadowLooper.idleMainLooper();
        // The in-time extra is "0": a preview plays from its start.
        assertPlays(activity, "videos/hook_power_preview.mp4", "0");
    }

    @Test
    public void detailsShowTheVideoWithAndWithoutPreviewFullScreen() {
        // Each pass builds a fresh activity, and the property is set after master() because
        // setUpStatics there clears appProperties; the DETAILS tap then opens the screen class
        // that matches the setting.
        for (String fullScreen : new String[] { "NO", "YES" }) {
            Activity activity = master();
            LVATabUtilities.appProperties.put("PreviewFullScreen", fullScreen);
            LVAGridAllTab tab = (LVAGridAllTab) LVATabUtilities.fragments[2];
            button(activity, tab.getView(), "Hook Power", "DETAILS").performClick();
            ShadowLooper.idleMainLooper();

            Fragment details = tab.getChildFragmentManager().findFragmentByTag("DetailsScreen");
            // "YES" expects LVAFullScreenPreview and "NO" expects LVAFullScreenPreview2; the
            // failure message names the mode that failed.
            assertEquals(fullScreen, fullScreen.equals("YES") ? LVAFullScreenPreview.class : LVAFullScreenPreview2.class, details.getClass());
            List<String> texts = texts(details.getView());
            assertTrue(texts.toString(), texts.contains("Hook Power"));
            assertTrue(texts.toString(), texts.contains("Running Time: 6 minutes"));
            WebView description = (WebView) details.getView().findViewById(com.brideno.SportVideosBoxingTipsandTechniques.R.id.detailsPane);
            assertTrue(shadowOf(description).getLastLoadDataWithBaseURL().data.contains("Power from the hips."));
            // The description must be wrapped in a span carrying a fixed text colour.
            assertTrue(shadowOf(description).getLastLoadDataWithBaseURL().data.startsWith("<span style='color: #222222; '>"));

            // Two round buttons: buy (the product is for sale) and play (the preview).
            List<ImageButton> buttons = imageButtons(details.getView());
            // imageButtons collects depth-first, so index 0 is buy and index 1 is play.
            assertEquals(2, buttons.size());
            buttons.get(1).performClick();
            assertPlays(activity, "videos/hook_power_preview.mp4", "0");
            buttons.get(0).performClick();
            ShadowLooper.idleMainLooper();
            // The buy tap pushes the purchase screen onto the tab's child fragment manager, not
            // the activity's.
            assertNotNull(tab.getChildFragmentManager().findFragmentByTag("PurchaseScreen"));
        }
    }

    @Test
    public void aLinkInADetailsDescriptionOpensThroughTheActivity() {
        Activity activity = master();
        LVAGridAllTab tab = (LVAGridAllTab) LVATabUtilities.fragments[2];
        button(activity, tab.getView(), "Hook Power", "DETAILS").performClick();
        ShadowLooper.idleMainLooper();
        WebView description = (WebView) tab.getChildFragmentManager().findFragmentByTag("DetailsScreen").getView()
                .findViewById(com.brideno.SportVideosBoxingTipsandTechniques.R.id.detailsPane);

        // True from shouldOverrideUrlLoading means the WebView does not load the link itself; the
        // activity must then start an ACTION_VIEW intent for the same URI.
        assertTrue(shadowOf(description).getWebViewClient().shouldOverrideUrlLoading(description, "http://www.example.com/hooks"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("http://www.example.com/hooks"), opened.getData());
    }

    @Test
    public void theFullClassPictureOfTheCourseNotBoughtPlaysItsPreview() {
        Activity activity = master();
        LVATabUtilities.viewPager.setCurrentItem(3);
        // Idling lets the pager create page 3's view before findViewById runs on it.
        ShadowLooper.idleMainLooper();
        LVATabUtilities.fragments[3].getView().findViewById(com.brideno.SportVideosBoxingTipsandTechniques.R.id.thumbnailRelativeLayout).performClick();
        // Unlike the relative paths of the other previews, this preview is an absolute URL.
        assertPlays(activity, "https://videos.example.com/ld/videos/full_class_preview.mp4", "0");
    }

    // ---- DanceFloorGame's GridView tab (Tab1 "Lessons")

    @Test
    public void eachPreviewModeOpensItsScreenAndBackReturnsToTheGrid() {
        Activity activity = danceFloorGame();
        LVAGridViewTab grid = (LVAGridViewTab) LVATabUtilities.fragments[1];
        // Each row holds a Preview mode, the grid position to tap, the fragment class expected and
        // a text that screen must show.
        Object[][] screens = {
                { "ListPreview", 0, LVAListViewSubChapterTab.class, "Round One" },
                { "GridChapters", 0, LVAGridChaptersTab.class, "Sparring Class" },
                { "GridPreview", 0, LVAGridViewSubChapterTab.class, "Round Two" },
                { "Preview", 2, LVAPreviewTab.class, "Running Time: 4 minutes" },
        };
        for (Object[] screen : screens) {
            grid.viewProperties.put("Preview", (String) screen[0]);
            tap(activity, grid, (Integer) screen[1]);
            // In this app sub-screens go into the activity's content container, so they are looked
            // up in the activity's fragment manager.
            Fragment shown = activity.getFragmentManager().findFragmentById(android.R.id.content);
            assertEquals(screen[2], shown.getClass());
            assertTrue(screen[0] + ": " + texts(shown.getView()), texts(shown.getView()).contains(screen[3]));

            back(activity);
            // After Back the content container must be empty and the grid visible again.
            assertNull(screen[0].toString(), activity.getFragmentManager().findFragmentById(android.R.id.content));
            assertTrue(grid.gridView.isShown());
        }

        grid.viewProperties.put("Preview", "Play");
        tap(activity, grid, 2);
        // "Play" asks through a dialog whose negative button starts the video; "PlayEmbedded"
        // plays at once with no dialog, from the app's external files directory.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertPlays(activity, "https://videos.example.com/ld/videos/jab_basics.mp4", "0");

        grid.viewProperties.put("Preview", "PlayEmbedded");
        tap(activity, grid, 2);
        assertPlays(activity, activity.getExternalFilesDir(null) + "/jab_basics.mp4", "0");
    }

    @Test
    public void previewPlaysThePreviewAndHidesTheButtonWithoutOne() {
        Activity activity = danceFloorGame();
        LVAGridViewTab grid = (LVAGridViewTab) LVATabUtilities.fragments[1];
        grid.viewProperties.put("Preview", "Preview");
        tap(activity, grid, 2);
        View preview = activity.getFragmentManager().findFragmentById(android.R.id.content).getView();
        WebView description = (WebView) preview.findViewById(com.brideno.SportVideosBoxingTipsandTechniques.R.id.description);
        assertTrue(shadowOf(description).getLastLoadDataWithBaseURL().data.contains("The jab, step by step."));
        button(activity, preview, "Jab Basics", "Play preview").performClick();
        assertPlays(activity, "videos/jab_basics_preview.mp4", "0");

        back(activity);
        tap(activity, grid, 0);
        preview = activity.getFragmentManager().findFragmentById(android.R.id.content).getView();
        // The video at position 0 has no preview, so its preview button is hidden.
        assertFalse(preview.findViewById(com.brideno.SportVideosBoxingTipsandTechniques.R.id.previewButton).isShown());
    }

    @Test
    public void aChapterPlaysFromItsEntryTimeAndAVideoWithoutChaptersIsItsOwnChapter() {
        Activity activity = danceFloorGame();
        LVAGridViewTab grid = (LVAGridViewTab) LVATabUtilities.fragments[1];
        for (String mode : new String[] { "ListPreview", "GridPreview" }) {
            grid.viewProperties.put("Preview", mode);
            tap(activity, grid, 0);
            clickItem(activity, "Round One");
            // A chapter plays its parent video from the chapter's entry time, "95000", rather than
            // from a file of its own.
            assertPlays(activity, "https://videos.example.com/ld/videos/sparring_class.mp4", "95000");
            back(activity);

            tap(activity, grid, 2);
            View screen = activity.getFragmentManager().findFragmentById(android.R.id.content).getView();
            List<String> texts = texts(screen);
            // The video at position 2 has no chapters, so its screen lists just its title and one
            // chapter named after the video, which plays from "0".
            assertEquals(mode + ": " + texts, 2, texts.size()); // the title and the one chapter
            clickItem(activity, "Jab Basics");
            assertPlays(activity, "https://videos.example.com/ld/videos/jab_basics.mp4", "0");
            back(activity);
        }
    }

    @Test
    public void theChaptersOfALockedVideoOfferThePurchaseUntilItIsOwned() {
        Activity activity = danceFloorGame();
        LVAGridViewTab grid = (LVAGridViewTab) LVATabUtilities.fragments[1];
        grid.viewProperties.put("Preview", "ListPreview");
        tap(activity, grid, 3);
        clickItem(activity, "Hook Power");
        // A locked chapter starts no activity; it shows the unlock dialog instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(offer.isShowing());
        assertEquals("Unlock this lesson", shadowOf(offer).getTitle().toString());
        offer.dismiss();
        back(activity);

        // Owned in the store: the inventory on the tab's next resume unlocks it.
        IabHelper.markOwned("hook_power");
        // Paging to 0 and back to 1 resumes the grid tab again, and idling lets the inventory
        // result arrive before the retry.
        LVATabUtilities.viewPager.setCurrentItem(0);
        LVATabUtilities.viewPager.setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        tap(activity, grid, 3);
        clickItem(activity, "Hook Power");
        assertPlays(activity, "https://videos.example.com/ld/videos/hook_power.mp4", "0");
    }

    // ---- Helpers

    static Activity master() {
        // The 5-second idle lets delayed startup work run before page 2 is selected and laid out.
        setUpStatics();
        Activity activity = Robolectric.buildActivity(com.brideno.masterproject.MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        LVATabUtilities.viewPager.setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        layout(activity);
        return activity;
    }

    static Activity danceFloorGame() {
        setUpStatics();
        // Unlike master(), this activity needs no long idle before its page is selected.
        Activity activity = Robolectric.buildActivity(com.brideno.DanceFloorGame.MainActivity.class).setup().get();
        LVATabUtilities.viewPager.setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        layout(activity);
        return activity;
    }

    /** Each activity starts from the shipped configuration and a fresh billing helper. */
    static void setUpStatics() {
        LVATabUtilities.appProperties = null;
        LVATabUtilities.iabHelper = null;
        // Resetting tabBeingDisplayed starts every activity on the first tab.
        LVATabUtilities.tabBeingDisplayed = 0;
    }

    static void layout(Activity activity) {
        // Measuring and laying out at 1080×1920 pixels gives the views sizes and positions, so
        // adapter views have built their child rows before getChildAt or find looks for them.
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /** Back, as Activity.onBackPressed does it (Robolectric's stand-in for that method only finishes). */
    static void back(Activity activity) {
        // popBackStackImmediate returns false when nothing was popped, so Back with no sub-screen
        // fails here.
        assertTrue(activity.getFragmentManager().popBackStackImmediate());
        ShadowLooper.idleMainLooper();
    }

    /** Taps the grid cell at position, as a finger would, and lets the screen it opens come up. */
    static void tap(Activity activity, LVAGridViewTab grid, int position) {
        layout(activity);
        // getChildAt takes an index among laid-out children, which matches the adapter position
        // only while the grid is scrolled to its top.
        View cell = grid.gridView.getChildAt(position);
        grid.gridView.performItemClick(cell, position, grid.gridView.getItemIdAtPosition(position));
        ShadowLooper.idleMainLooper();
        // A second layout gives the newly opened screen its views before the test searches them.
        layout(activity);
    }

    /** Taps the item labelled text in the list or grid of the sub-screen shown. */
    static void clickItem(Activity activity, String text) {
        View screen = activity.getFragmentManager().findFragmentById(android.R.id.content).getView();
        AdapterView<?> list = adapterView(screen);
        // find returns the label itself; the loop climbs to the list's direct child, which
        // getPositionForView needs. A missing label makes item null and the loop throws.
        View item = find(list, text);
        while (item.getParent() != list) item = (View) item.getParent();
        int position = list.getPositionForView(item);
        list.performItemClick(item, position, list.getItemIdAtPosition(position));
    }

    /** The button with text in the row (or screen) that shows label. */
    static Button button(Activity activity, View root, String label, String text) {
        layout(activity);
        View row = find(root, label);
        while (find(row, text) == null) row = (View) row.getParent();
        return (Button) find(row, text);
    }

    static AdapterView<?> adapterView(View view) {
        // Depth-first search for the first AdapterView; null when there is none.
        if (view instanceof AdapterView) return (AdapterView<?>) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AdapterView<?> found = adapterView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    static View find(View view, String text) {
        // Skipping views that are not VISIBLE keeps hidden buttons and labels from being found.
        if (view.getVisibility() != View.VISIBLE) return null;
        // Only an exact match of the whole text counts.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        if (view.getVisibility() != View.VISIBLE) return texts;
        // Empty texts are left out, and the list keeps depth-first order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    static List<ImageButton> imageButtons(View view) {
        List<ImageButton> buttons = new ArrayList<ImageButton>();
        // Visibility is checked only on the button itself; the search still descends into hidden
        // groups.
        if (view instanceof ImageButton && view.getVisibility() == View.VISIBLE) buttons.add((ImageButton) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) buttons.addAll(imageButtons(((ViewGroup) view).getChildAt(i)));
        }
        return buttons;
    }

    static void assertPlays(Activity activity, String video, String inTime) {
        // getNextStartedActivity consumes the intent, so consecutive calls check consecutive
        // launches; null means nothing was started.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull("nothing was played", started);
        assertEquals(LVAWatchVideo.class.getName(), started.getComponent().getClassName());
        assertEquals(video, started.getStringExtra("com.brideno.EXTRA_VIDEO_TITLE_LD"));
        assertEquals(inTime, started.getStringExtra("com.brideno.EXTRA_VIDEO_IN_TIME"));
    }
}
