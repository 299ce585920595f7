/*
 * Robolectric tests of masterproject's tab shell, drawn with native graphics on a 360×640 dp
 * xxhdpi screen. Each test starts MainActivity and drives it by strip taps, a swipe, text taps and
 * Back. It then checks which pager page lies in the pager's window, which strip tab is selected,
 * tabBeingDisplayed and the tab's child back stack. reset clears the static state in
 * LVATabUtilities and IabHelper before each test, so every activity reads its configuration again;
 * the seven-tab test fills appProperties before start() so the activity uses those values instead.
 * shot draws the window and writes it as a PNG.
 */
package com.brideno.masterproject;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.brideno.SportVideosBoxingTipsandTechniques.R;
import com.brideno.core.LVAGridAllTab;
import com.brideno.core.LVAGridChaptersTab;
import com.brideno.core.LVAInAppPurchase;
import com.brideno.core.LVATabUtilities;
import com.brideno.core.SlidingTabLayout;
import com.brideno.core.inappbilling.util.IabHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** masterproject's tab shell: the pager, the tab strip, sub-screens inside a tab, Back, "More". */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class TabShellTest {

    /**
     * Set by start(); every helper reads it.
     */
    Activity activity;

    @Before
    public void reset() {
        LVATabUtilities.appProperties = null;
        LVATabUtilities.iabHelper = null;
        LVATabUtilities.tabBeingDisplayed = 0;
        IabHelper.clearOwned();
        LVATabUtilities.inAppPurchases = new LVAInAppPurchase[0];
    }

    @Test
    public void afterTheSplashTheStripShowsTheTabNamesAndTheFirstTab() throws Exception {
        start();
        assertEquals(Arrays.asList("About", "Lessons", "Videos", "Full Class", "Website"), stripTitles());
        // shownPage picks the page whose left edge equals the pager's scroll offset.
        assertSame(LVATabUtilities.fragments[0].getView(), shownPage());
        assertTrue(stripTab(0).isSelected());
        shot("first-tab");
    }

    @Test
    public void tappingAStripTabShowsThatTabAndBackLeaves() throws Exception {
        start();
        tap("Videos");
        assertSame(LVATabUtilities.fragments[2].getView(), shownPage());
        assertEquals(2, LVATabUtilities.tabBeingDisplayed);
        assertTrue(stripTab(2).isSelected());
        assertFalse(stripTab(0).isSelected());
        shot("videos-tab");

        activity.onBackPressed();
        // With no sub-screen open, Back is not consumed by the tab and the activity finishes.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void swipingShowsTheNextTabAndTheStripFollows() throws Exception {
        start();
        swipeLeft();
        assertEquals(1, LVATabUtilities.viewPager.getCurrentItem());
        assertSame(LVATabUtilities.fragments[1].getView(), shownPage());
        assertEquals(1, LVATabUtilities.tabBeingDisplayed);
        assertTrue(stripTab(1).isSelected());
    }

    @Test
    public void theWebsiteTabLoadsTheConfiguredUrl() throws Exception {
        start();
        tap("Website");
        WebView webView = find((ViewGroup) shownPage(), WebView.class);
        assertEquals("http://www.example.com", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void listTabEntriesOpenInsideTheTabAndBackReturns() throws Exception {
        start();
        tap("Videos");
        Fragment tab = LVATabUtilities.fragments[2];

        // Selecting the entry first makes its row a laid-out child, since tapText only searches
        // the views that exist.
        scrollTo(4);
        tapText("Drills");
        assertSubScreenCovers(tab, LVAGridAllTab.class);
        shot("videos-drills");
        activity.onBackPressed();
        idle();
        // An empty child back stack and an activity that is not finishing show that Back closed
        // the sub-screen rather than leaving.
        assertEquals(0, tab.getChildFragmentManager().getBackStackEntryCount());
        assertFalse(activity.isFinishing());
        assertSame(tab.getView(), shownPage());

        scrollTo(5);
        tapText("Sparring Class");
        assertSubScreenCovers(tab, LVAGridChaptersTab.class);
        activity.onBackPressed();
        idle();
        assertEquals(0, tab.getChildFragmentManager().getBackStackEntryCount());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void gridViewTabEntriesOpenInsideTheTabAndBackReturns() throws Exception {
        start();
        tap("Lessons");
        Fragment tab = LVATabUtilities.fragments[1];
        shot("lessons");

        tapText("Drills");
        assertSubScreenCovers(tab, LVAGridAllTab.class);
        shot("lessons-drills");
        activity.onBackPressed();
        idle();
        assertEquals(0, tab.getChildFragmentManager().getBackStackEntryCount());
        assertFalse(activity.isFinishing());

        tapText("Sparring Class");
        assertSubScreenCovers(tab, LVAGridChaptersTab.class);
        shot("lessons-sparring");
        activity.onBackPressed();
        idle();
        assertEquals(0, tab.getChildFragmentManager().getBackStackEntryCount());
        assertSame(tab.getView(), shownPage());
    }

    @Test
    public void tappingAPlainVideoInTheGridViewTabKeepsItTheShownTab() throws Exception {
        start();
        tap("Lessons");
        AbsListView grid = find((ViewGroup) shownPage(), AbsListView.class);
        // getView(2, null, grid) builds a fresh row for position 2 and passes it with position 2
        // and id 2.
        grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2); // Jab Basics
        idle();
        assertEquals(1, LVATabUtilities.tabBeingDisplayed);

        tapText("Drills");
        assertSubScreenCovers(LVATabUtilities.fragments[1], LVAGridAllTab.class);
    }

    @Test
    public void withSevenTabsTheFifthSlotIsMoreAndItsEntriesShowTheirTab() throws Exception {
        // The context must be set before readPropertiesFile; its result is copied into a HashMap
        // that the test then changes.
        LVATabUtilities.context = RuntimeEnvironment.getApplication();
        LVATabUtilities.appProperties = new HashMap<>(LVATabUtilities.readPropertiesFile("properties_app"));
        // Together with the shipped tabs these settings make seven tabs; Blog and Shop go in tabs
        // 5 and 6.
        LVATabUtilities.appProperties.put("Tab4Image", "tab_website.png");
        LVATabUtilities.appProperties.put("Tab5Type", "Website");
        LVATabUtilities.appProperties.put("Tab5Name", "Blog");
        LVATabUtilities.appProperties.put("Tab5Image", "tab_blog.png");
        LVATabUtilities.appProperties.put("Tab6Type", "Website");
        LVATabUtilities.appProperties.put("Tab6Name", "Shop");
        LVATabUtilities.appProperties.put("Tab6Image", "tab_shop.png");
        LVATabUtilities.appProperties.put("Website", "shop.example.com");
        start();
        assertEquals(Arrays.asList("About", "Lessons", "Videos", "Full Class", "More"), stripTitles());
        // The pager pages the first five slots only; the overflowed tabs wait for "More"
        for (int i = 5; i < 8; i++) assertFalse(LVATabUtilities.fragments[i].isAdded());

        tap("More");
        assertEquals(4, LVATabUtilities.tabBeingDisplayed);
        ListView list = find((ViewGroup) shownPage(), ListView.class);
        assertEquals(Arrays.asList("Website", "Blog", "Shop"), texts(list));
        shot("more");

        tapText("Shop");
        // A tab chosen under More is shown in overflowContainer rather than the pager;
        // fragments[7] is Shop's.
        ViewGroup overflowContainer = (ViewGroup) activity.findViewById(R.id.overflowContainer);
        assertSame(LVATabUtilities.fragments[7].getView(), overflowContainer.getChildAt(0));
        WebView webView = find(overflowContainer, WebView.class);
        assertTrue(webView.isShown());
        assertEquals("http://shop.example.com", shadowOf(webView).getLastLoadedUrl());
        shot("more-shop");

        // Another tab of the strip takes the place of the tab chosen under More.
        tap("Videos");
        assertEquals(2, LVATabUtilities.tabBeingDisplayed);
        // Tapping a strip tab empties the overflow container.
        assertEquals(0, overflowContainer.getChildCount());
        assertSame(LVATabUtilities.fragments[2].getView(), shownPage());
    }

    @Test
    public void closingThePurchaseScreenTakesItOffTheTabAndBackThenLeaves() throws Exception {
        start();
        tap("Videos");
        Fragment tab = LVATabUtilities.fragments[2];
        // rowOf climbs to the list row holding "Hook Power", so the BUY tap hits that row's button
        // and not another's.
        ViewGroup row = rowOf(find((ViewGroup) shownPage(), TextView.class, "Hook Power"));
        tapText(row, "$1.99 BUY");
        assertNotNull(tab.getChildFragmentManager().findFragmentByTag("PurchaseScreen"));
        shot("purchase");

        activity.findViewById(R.id.closeButton).performClick();
        idle();
        assertNull(tab.getChildFragmentManager().findFragmentByTag("PurchaseScreen"));
        assertEquals(0, tab.getChildFragmentManager().getBackStackEntryCount());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    // ---- helpers

    void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The 5-second idle lets the splash finish before the first draw.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        draw();
    }

    /** Lets a second pass, and draws twice as the screen would, so a page scroll settles. */
    void idle() {
        // A one-second idle followed by two draws lets a page scroll settle.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        draw();
        draw();
    }

    void layout() {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /** The pager page that lies in the pager's window. */
    View shownPage() {
        ViewGroup pager = LVATabUtilities.viewPager;
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Returns null while a scroll is between pages.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) return pager.getChildAt(i);
        }
        return null;
    }

    ViewGroup strip() {
        SlidingTabLayout slidingTabLayout = find((ViewGroup) activity.getWindow().getDecorView(), SlidingTabLayout.class);
        // The strip of tab views is the first child of the SlidingTabLayout.
        return (ViewGroup) slidingTabLayout.getChildAt(0);
    }

    View stripTab(int i) {
        return strip().getChildAt(i);
    }

    List<String> stripTitles() {
        return texts(strip());
    }

    void tap(String stripTitle) {
        // A title not in the strip gives index -1, a null tab and an exception.
        stripTab(stripTitles().indexOf(stripTitle)).performClick();
        idle();
    }

    void swipeLeft() {
        View pager = LVATabUtilities.viewPager;
        int y = pager.getHeight() / 2;
        long down = SystemClock.uptimeMillis();
        // Down at x 1000, then 18 moves from 950 to 100 in steps of 50, 10 ms apart, and up at 100
        // after 200 ms: a 900-pixel drag to the left, which the pager takes as a swipe to the next
        // page.
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1000, y, 0));
        for (int x = 950, t = 10; x >= 100; x -= 50, t += 10) {
            pager.dispatchTouchEvent(MotionEvent.obtain(down, down + t, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, 100, y, 0));
        idle();
    }

    /** Taps the view showing text on the shown page, or its nearest clickable parent. */
    void tapText(String text) {
        tapText((ViewGroup) shownPage(), text);
    }

    /** Scrolls the shown page's list to its entry at position, as a user would before tapping it. */
    void scrollTo(int position) {
        find((ViewGroup) shownPage(), AbsListView.class).setSelection(position);
        idle();
    }

    void tapText(ViewGroup in, String text) {
        View view = find(in, TextView.class, text);
        assertNotNull("no " + text + " on screen", view);
        while (!view.isClickable() && !(view.getParent() instanceof AbsListView)) view = (View) view.getParent();
        if (!view.isClickable()) {
            AbsListView list = (AbsListView) view.getParent();
            list.performItemClick(view, list.getPositionForView(view), 0);
        } else {
            view.performClick();
        }
        idle();
    }

    ViewGroup rowOf(View view) {
        while (!(view.getParent() instanceof AbsListView)) view = (View) view.getParent();
        return (ViewGroup) view;
    }

    void assertSubScreenCovers(Fragment tab, Class<? extends Fragment> kind) {
        assertEquals(1, tab.getChildFragmentManager().getBackStackEntryCount());
        ViewGroup tabView = (ViewGroup) tab.getView();
        // The last child is drawn on top, so it is the view the user sees.
        View top = tabView.getChildAt(tabView.getChildCount() - 1);
        Fragment subScreen = null;
        // The last fragment the child manager lists is taken as the sub-screen.
        for (Fragment f : tab.getChildFragmentManager().getFragments()) subScreen = f;
        assertTrue(kind.isInstance(subScreen));
        assertSame(subScreen.getView(), top);
        assertEquals(tabView.getWidth(), top.getWidth());
        assertEquals(tabView.getHeight(), top.getHeight());
        // An opaque, clickable sub-screen hides the tab beneath and takes its taps.
        assertEquals(PixelFormat.OPAQUE, top.getBackground().getOpacity());
        assertTrue(top.isClickable());
        assertSame(tabView, shownPage());
    }

    static <T extends View> T find(ViewGroup in, Class<T> kind) {
        return find(in, kind, null);
    }

    static <T extends View> T find(ViewGroup in, Class<T> kind, String text) {
        // Children are searched last to first, so the match drawn on top wins, such as a
        // sub-screen's text over the same text in the tab below.
        for (int i = in.getChildCount() - 1; i >= 0; i--) {
            View child = in.getChildAt(i);
            if (child.getVisibility() != View.VISIBLE) continue;
            // Passing a text casts the match to TextView, so kind must be a TextView type whenever
            // text is given.
            if (kind.isInstance(child) && (text == null || text.equals(((TextView) child).getText().toString()))) return kind.cast(child);
            if (child instanceof ViewGroup) {
                T found = find((ViewGroup) child, kind, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    Bitmap draw() {
        layout();
        // The bitmap matches the 1080×1920 layout, so the whole window is drawn.
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        activity.getWindow().getDecorView().draw(new Canvas(bitmap));
        return bitmap;
    }

    void shot(String name) throws Exception {
        // Robolectric ends the splash's fade without drawing it, which leaves the removed splash
        // among the content's disappearing views; a device drops it when the fade ends.
        ((ViewGroup) activity.findViewById(android.R.id.content)).clearDisappearingChildren();
        Bitmap bitmap = draw();
        // The screenshots.dir system property chooses the folder, target/screenshots by default.
        File dir = new File(System.getProperty("screenshots.dir", "target/screenshots"));
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
