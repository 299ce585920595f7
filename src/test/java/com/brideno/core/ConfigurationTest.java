/*
 * Robolectric tests that check the shipped configuration by driving both launcher activities and
 * the static helpers of LVATabUtilities. LVATabUtilities keeps the app properties, the billing
 * helper and the displayed tab in static fields, so setUp resets them before each test. The first
 * test reads the tab names and the texts of the third tab. The second checks that a file size
 * saved through one grid tab is read back by a fresh tab at the same position. The third covers
 * property fallbacks, level data and purchase details.
 */
package com.brideno.core;

import android.app.ActionBar;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The shipped configuration in res/raw, as the launchers and tabs read it. */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {

    @Before
    public void setUp() {
        // Static fields outlive each test, so clearing them here keeps one test's properties,
        // billing helper and tab index out of the next.
        LVATabUtilities.appProperties = null;
        LVATabUtilities.iabHelper = null;
        LVATabUtilities.tabBeingDisplayed = 0;
        // missingKeysAndLevels builds no activity, so the static helpers it calls get the
        // application as their context.
        LVATabUtilities.context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void bothLaunchersShowTheConfiguredTabsVideosAndPrices() {
        Activity dfg = Robolectric.buildActivity(com.brideno.DanceFloorGame.MainActivity.class).setup().get();
        ActionBar actionBar = dfg.getActionBar();
        String[] names = {"About", "Lessons", "Videos", "Full Class", "Website"};
        // Five tabs are expected, in this order.
        assertEquals(names.length, actionBar.getTabCount());
        for (int i = 0; i < names.length; i++) assertEquals(names[i], actionBar.getTabAt(i).getText().toString());

        Robolectric.buildActivity(com.brideno.masterproject.MainActivity.class).setup();
        // The masterproject launcher shows a splash first, so the looper is run past it before its
        // tabs are used.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // Selecting page 2 and idling lets the fragment at index 2 create its view before its
        // texts are read.
        LVATabUtilities.viewPager.setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        List<String> texts = texts(LVATabUtilities.fragments[2].getView());
        assertTrue(texts.toString(), texts.contains("Hook Power"));
        assertTrue(texts.toString(), texts.contains("$1.99 BUY"));
    }

    @Test
    public void aSavedFileSizeSurvivesTheTabBeingRebuilt() {
        Activity activity = Robolectric.buildActivity(com.brideno.DanceFloorGame.MainActivity.class).setup().get();
        LVAGridViewTab tab = (LVAGridViewTab) LVATabUtilities.fragments[1];
        // This stores a size against the video's URL through the first grid tab that the launcher
        // built.
        tab.updateFileSize("https://videos.example.com/ld/videos/jab_basics.mp4", 123456);

        // A second tab at the same position, added and inflated by hand, can only show that size
        // if the size was saved outside the first tab instance.
        LVAGridViewTab rebuilt = new LVAGridViewTab();
        rebuilt.setTabPosition(1);
        activity.getFragmentManager().beginTransaction().add(rebuilt, "rebuilt").commitNow();
        // The first tab's parent view serves as the container, so the layout is inflated into the
        // same kind of parent.
        rebuilt.onCreateView(activity.getLayoutInflater(), (ViewGroup) tab.getView().getParent(), null);
        // Index 2 is the video whose size was just saved, and index 3 has none saved, so it
        // reports -1.
        assertEquals(123456, rebuilt.getVideo(2).getFileSize());
        assertEquals(-1, rebuilt.getVideo(3).getFileSize());
    }

    @Test
    public void missingKeysAndLevels() {
        assertNull(LVATabUtilities.getAppProperty("NoSuchKey"));
        assertEquals("#1F3A5F", LVATabUtilities.getAppProperty("NavBarColourHEX"));

        Map<String, String> tab = new HashMap<String, String>();
        tab.put("GridViewCellHEX", "#000000");
        // The lookup tries the tab's map first, then the app property, and uses the given default
        // last.
        assertEquals("#000000", LVATabUtilities.getPropertyTabAppDefault("GridViewCellHEX", tab, "#123456"));
        // With an empty tab map, the app's own value of #FFFFFF wins over the default.
        assertEquals("#FFFFFF", LVATabUtilities.getPropertyTabAppDefault("GridViewCellHEX", new HashMap<String, String>(), "#123456"));
        // The key is in neither the tab map nor the app properties, so the default is returned.
        assertEquals("#123456", LVATabUtilities.getPropertyTabAppDefault("NoSuchKey", tab, "#123456"));

        // A level with no files has no properties and no videos; its map still takes values.
        Map<String, String> missing = LVATabUtilities.getTabProperties(9, 3, 1);
        // The map returned for a level without files must still accept writes.
        missing.put("ImageViewScaleFactor", "1");
        assertEquals(0, LVATabUtilities.getTabData(9, 3, 1).length);

        // Sub levels read their own files; unset fields take the values the tabs test for.
        LVAVideo[] chapters = LVATabUtilities.getTabData(2, 5, -1);
        assertEquals("Round One", chapters[1].getDisplayName());
        assertEquals("95000", chapters[1].getVideoEntryTime());
        assertEquals("free", chapters[1].getProductId());
        // Fields left unset read back as "blank", which is the value the tabs check for.
        assertEquals("blank", chapters[1].getParentProductId());
        assertEquals("blank", chapters[1].getSectionHeader());
        assertTrue(LVATabUtilities.singleFullVideo(chapters));
        assertEquals("Full Boxing Class", LVATabUtilities.getTabProperties(3, -1, -1).get("VideoTitle"));

        assertEquals("jab_basics-VAP", LVATabUtilities.getVimeoFilename("videos/jab_basics.mp4"));
        // The test calls this before the lookups below read getIAP, iapBundles and vimeoSD.
        LVATabUtilities.getPurchaseDetails(RuntimeEnvironment.getApplication());
        assertEquals("$0.99", LVATabUtilities.getIAP("UPPERCUT.rent48").getPrice());
        assertNull(LVATabUtilities.getIAP("no_such_product"));
        // A bundle maps to a comma-separated list of product ids.
        assertEquals("hook_power,uppercut,full_class", LVATabUtilities.iapBundles.get("all_access"));
        assertTrue(LVATabUtilities.vimeoSD.get("jab_basics-VAP").endsWith("/sd/videos/jab_basics.mp4"));
    }

    /**
     * Collects TextView texts depth-first, parent before children, and views that are neither
     * TextView nor ViewGroup add nothing.
     */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }
}
