/*
 * Drives the app's Videos and Full Class tabs under Robolectric and checks the purchase rules that
 * LVATabUtilities keeps. setUp clears the static state of LVATabUtilities and the set of products
 * that IabHelper reports owned, so each test starts with nothing bought. The helpers build
 * MainActivity once per test, switch the pager to a tab, lay the window out so list rows exist,
 * and find rows and buttons by their visible text. Tests mark products owned through
 * IabHelper.markOwned and then either click a purchase option or pause and resume the activity so
 * the tabs read ownership again. Results are read from the visible buttons, the
 * "PurchasesAlreadyMade" shared preference and the LVATabUtilities queries.
 */
package com.brideno.core;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brideno.SportVideosBoxingTipsandTechniques.R;
import com.brideno.core.inappbilling.util.IabHelper;
import com.brideno.masterproject.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The purchase rules, the purchase screen and the billing round trip (tab 2 "Videos" of masterproject). */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    /**
     * The application context, used both for the shared preferences and for the LVATabUtilities
     * calls that take a Context.
     */
    Context app;
    /**
     * Stays null until tab() is first called, so the rule tests at the end never start an
     * activity; resume() needs it set.
     */
    ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // LVATabUtilities holds its state in static fields, so each one is set back to a known
        // start here and a test does not depend on what an earlier test left.
        LVATabUtilities.appProperties = null;
        LVATabUtilities.iabHelper = null;
        LVATabUtilities.mainActivity = null;
        LVATabUtilities.tabBeingDisplayed = 0;
        LVATabUtilities.inAppPurchases = new LVAInAppPurchase[0];
        // The store starts owning nothing, so every buy fails until a test calls markOwned.
        IabHelper.clearOwned();
        // Forgets earlier dialogs, so getLatestAlertDialog only sees dialogs from this test and
        // can return null when none opened.
        ShadowAlertDialog.reset();
        // Runs after inAppPurchases was emptied above, so the purchase details are read from an
        // empty list.
        LVATabUtilities.getPurchaseDetails(app);
    }

    // ---- the app, as a user reaches the Videos tab

    View videosTab() {
        return tab(2);
    }

    /**
     * Builds the activity on the first call only, switches the pager to tab n, and lays the window
     * out at a fixed 1080 by 1920 pixels before returning that tab's fragment view.
     */
    View tab(int n) {
        if (controller == null) {
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            // Runs the main looper over five seconds of clock, so work posted with a delay up to
            // that long, such as the splash, has run before a tab is touched.
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        }
        // The pager is moved only when another tab is showing; tabBeingDisplayed starts at 0 from
        // setUp.
        if (LVATabUtilities.tabBeingDisplayed != n) {
            LVATabUtilities.viewPager.setCurrentItem(n);
            ShadowLooper.idleMainLooper();
        }
        // Lay the screen out, so the lists have their rows.
        View root = controller.get().getWindow().getDecorView();
        // Without a measure and layout the lists create no child rows, and row() and buttonsOf()
        // would find nothing.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        return LVATabUtilities.fragments[n].getView();
    }

    /** The list row that shows this label. */
    View row(String label) {
        // Walks up from the label's text to the child whose parent is the list, so the result is
        // the whole row with all its buttons.
        TextView text = find(videosTab(), label, TextView.class);
        View row = text;
        while (!(row.getParent() instanceof android.widget.AbsListView)) row = (View) row.getParent();
        return row;
    }

    /**
     * Lists the texts of the row's visible buttons in tree order, for example "[DETAILS, BUY]" for
     * a locked video; hidden buttons are left out, so the string shows only what the user sees.
     */
    String buttonsOf(String label) {
        List<String> texts = new ArrayList<String>();
        for (View v : all(row(label))) {
            if (v instanceof android.widget.Button && v.getVisibility() == View.VISIBLE) texts.add(((TextView) v).getText().toString());
        }
        return texts.toString();
    }

    Fragment purchaseScreen() {
        // Null when no fragment with that tag is added to the Videos tab, which the close and
        // purchase tests assert.
        return LVATabUtilities.fragments[2].getChildFragmentManager().findFragmentByTag("PurchaseScreen");
    }

    View openPurchaseScreen(String label) {
        // Clicks the row's BUY, then runs the looper so the fragment transaction commits before
        // the screen is looked up.
        find(row(label), "BUY", android.widget.Button.class).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(purchaseScreen());
        return purchaseScreen().getView();
    }

    void resume() {
        // Pause then resume is the point at which the tabs read ownership again; the looper is run
        // so posted updates finish.
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
    }

    String purchasesAlreadyMade() {
        // Reads the private preferences named after the package; the default "" means no purchase
        // is recorded.
        return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).getString("PurchasesAlreadyMade", "");
    }

    /**
     * Depth-first, parent before children, so find() returns the first match in that order.
     */
    static List<View> all(View view) {
        List<View> views = new ArrayList<View>();
        views.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views.addAll(all(((ViewGroup) view).getChildAt(i)));
        }
        return views;
    }

    /** The first shown view of that type whose text contains the given text. */
    static <T extends TextView> T find(View root, String text, Class<T> type) {
        // isShown needs the view and every ancestor to be visible, and the text only has to
        // contain the given text, not equal it.
        for (View v : all(root)) {
            if (type.isInstance(v) && v.isShown() && ((TextView) v).getText().toString().contains(text)) return type.cast(v);
        }
        throw new AssertionError("No " + type.getSimpleName() + " showing '" + text + "'");
    }

    // ---- the jobs

    @Test
    public void buyOpensThePurchaseScreenWithTitlePriceAndEveryOption() {
        // The screen lists the options in order: the 48 hour rental, the single video and then the
        // All Access bundle, each with its price.
        View screen = openPurchaseScreen("Uppercut Secrets");

        assertTrue(LVATabUtilities.purchaseScreenAlreadyLoaded());
        assertEquals("Uppercut Secrets", ((TextView) screen.findViewById(R.id.videoTitle)).getText().toString());
        ViewGroup options = (ViewGroup) screen.findViewById(R.id.purchaseButtonLL);
        List<String> texts = new ArrayList<String>();
        // Every child of the option list is read as a TextView.
        for (int i = 0; i < options.getChildCount(); i++) texts.add(((TextView) options.getChildAt(i)).getText().toString());
        assertEquals(Arrays.asList("Buy 'Uppercut Secrets (48 hour rental)' for $0.99",
                "Buy 'Uppercut Secrets' for $2.99", "Buy 'All Access' for $7.99"), texts);
    }

    @Test
    public void everyBuyFailsWithTheShippedStoreAndTheVideoStaysLocked() {
        // With the store owning nothing, no option may end in a dialog or a recorded purchase, and
        // after a resume the video is still locked.
        View screen = openPurchaseScreen("Uppercut Secrets");
        ViewGroup options = (ViewGroup) screen.findViewById(R.id.purchaseButtonLL);
        // All options are clicked in one pass, and the looper runs once after that.
        for (int i = 0; i < options.getChildCount(); i++) options.getChildAt(i).performClick();
        ShadowLooper.idleMainLooper();

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("", purchasesAlreadyMade());
        resume();
        assertEquals("[DETAILS, BUY]", buttonsOf("Uppercut Secrets"));
    }

    @Test
    public void anOwnedBundleUnlocksItsVideosOnResume() {
        // Builds the activity first, because resume() needs the controller.
        videosTab();
        IabHelper.markOwned("all_access", "$7.99", "All Access");
        resume();

        assertEquals("[PLAY, DOWNLOAD]", buttonsOf("Uppercut Secrets"));
        assertEquals("[PLAY, DOWNLOAD]", buttonsOf("Hook Power"));
    }

    @Test
    public void anOwnedUpgradeUnlocksTheVideosOfItsBundleOnResume() {
        // The tabs read an owned product (and so an upgrade) only where the store gives its details.
        videosTab();
        // Owning the upgrade reads as owning all_access, so the bundle's videos unlock.
        IabHelper.markOwned("starter_upgrade", "$5.49", "Upgrade to All Access");
        resume();

        assertEquals("[PLAY, DOWNLOAD]", buttonsOf("Uppercut Secrets"));
        assertTrue(LVATabUtilities.isIAPPurchased("all_access"));
    }

    @Test
    public void aPurchaseFlowForAnOwnedProductCompletesAndIsRecorded() {
        // The screen is opened before the store owns the product, so the buy starts from the
        // purchase screen and the store then reports the product owned.
        View screen = openPurchaseScreen("Uppercut Secrets");
        IabHelper.markOwned("uppercut", "$2.99", "Uppercut Secrets");
        find(screen, "Buy 'Uppercut Secrets' for", TextView.class).performClick();
        ShadowLooper.idleMainLooper();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Purchase successful!", shadowOf(dialog).getTitle().toString());
        assertEquals("uppercut", purchasesAlreadyMade());
        assertTrue(LVATabUtilities.alreadyMadeAPurchase(app));
        // OK removes the purchase screen, and the row then shows the unlocked buttons.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(purchaseScreen());
        assertEquals("[PLAY, DOWNLOAD]", buttonsOf("Uppercut Secrets"));
    }

    @Test
    public void aSuccessfulPurchaseFromTheFullClassOrADetailsScreenClosesThePurchaseScreen() {
        // The first chapter cell on tab 3 opens the purchase screen in tab 3's child fragment
        // manager.
        GridView chapters = (GridView) tab(3).findViewById(R.id.gridView);
        chapters.performItemClick(chapters.getChildAt(0), 0, 0);
        ShadowLooper.idleMainLooper();
        // Only the ID is given; this part checks the purchase flow and its dialog, not the tab's
        // buttons.
        IabHelper.markOwned("full_class");
        View screen = LVATabUtilities.fragments[3].getChildFragmentManager().findFragmentByTag("PurchaseScreen").getView();
        find(screen, "Buy 'Full Boxing Class' for $4.99", TextView.class).performClick();
        okOnPurchaseSuccessful();
        // After OK the Full Class tab has no fragments left on its back stack.
        assertEquals(0, LVATabUtilities.fragments[3].getChildFragmentManager().getBackStackEntryCount());

        // Bought from a details screen: the purchase screen closes, and OK goes back from the details to the tab.
        find(row("Hook Power"), "DETAILS", android.widget.Button.class).performClick();
        ShadowLooper.idleMainLooper();
        all(LVATabUtilities.fragments[2].getChildFragmentManager().findFragmentByTag("DetailsScreen").getView()).stream()
                .filter(v -> v instanceof ImageButton).findFirst().get().performClick(); // its BUY
        ShadowLooper.idleMainLooper();
        // Owned only now, after the details screen and the purchase screen have opened.
        IabHelper.markOwned("hook_power");
        find(purchaseScreen().getView(), "Buy 'Hook Power' for $1.99", TextView.class).performClick();
        okOnPurchaseSuccessful();
        assertEquals(0, LVATabUtilities.fragments[2].getChildFragmentManager().getBackStackEntryCount());
        // The back navigation after OK stops at the tab and does not finish the activity.
        assertFalse(controller.get().isFinishing());
    }

    /**
     * Runs the looper so the success dialog is posted, checks its title, presses OK, and runs the
     * looper again so the screens close.
     */
    void okOnPurchaseSuccessful() {
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Purchase successful!", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theFullClassFailsAsAFailureWithTheShippedStoreAndUnlocksOnceTheStoreOwnsIt() {
        // With the store owning nothing, the Full Class buy must fail as a failure: no log item
        // under the checked tag mentions an exception, and the preview symbol still shows.
        GridView chapters = (GridView) tab(3).findViewById(R.id.gridView);
        chapters.performItemClick(chapters.getChildAt(0), 0, 0);
        ShadowLooper.idleMainLooper();
        View screen = LVATabUtilities.fragments[3].getChildFragmentManager().findFragmentByTag("PurchaseScreen").getView();
        find(screen, "Buy 'Full Boxing Class' for $4.99", TextView.class).performClick();
        ShadowLooper.idleMainLooper();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BugSense")) assertFalse(item.msg, item.msg.contains("exception"));
        assertEquals(View.VISIBLE, tab(3).findViewById(R.id.previewSymbol).getVisibility());

        // The Full Class tab reads an owned product only from the store's product details.
        IabHelper.markOwned("full_class", "$4.99", "Full Boxing Class");
        // The resume makes the tab read the now owned product, after which the play symbol shows.
        resume();
        assertEquals(View.VISIBLE, tab(3).findViewById(R.id.playSymbol).getVisibility());
    }

    @Test
    public void closeRemovesThePurchaseScreen() {
        // The close button removes the purchase screen, and the loaded flag turns false with it.
        View screen = openPurchaseScreen("Hook Power");
        screen.findViewById(R.id.closeButton).performClick();
        ShadowLooper.idleMainLooper();

        assertNull(purchaseScreen());
        assertFalse(LVATabUtilities.purchaseScreenAlreadyLoaded());
    }

    @Test
    public void detailsOpensTheDetailsScreenWhoseBuyGoesBackToThePurchaseScreen() {
        View screen = openPurchaseScreen("Hook Power");
        ImageButton details = null;
        // The loop keeps overwriting, so the last ImageButton in mainRL that is not the close
        // button is taken as the details button.
        for (View v : all(screen.findViewById(R.id.mainRL))) {
            if (v instanceof ImageButton && v.getId() != R.id.closeButton) details = (ImageButton) v;
        }
        details.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(LVATabUtilities.detailsScreenAlreadyLoaded());

        // Its purchase button finds the purchase screen already loaded and goes back to it.
        View detailsView = LVATabUtilities.fragments[2].getChildFragmentManager().findFragmentByTag("DetailsScreen").getView();
        for (View v : all(detailsView)) {
            if (v instanceof ImageButton) { v.performClick(); break; } // the first round button is its BUY
        }
        ShadowLooper.idleMainLooper();
        // The details screen is gone, and the purchase screen is still loaded.
        assertFalse(LVATabUtilities.detailsScreenAlreadyLoaded());
        assertTrue(LVATabUtilities.purchaseScreenAlreadyLoaded());
    }

    @Test
    public void detailsOfThePurchaseAlertShowTheVideosNameAndDescription() {
        // The Lessons tab of the other start, with its videos set to play on a tap.
        Robolectric.buildActivity(com.brideno.DanceFloorGame.MainActivity.class).setup();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        LVATabUtilities.viewPager.setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        LVAGridViewTab lessons = (LVAGridViewTab) LVATabUtilities.fragments[1];
        // Setting Preview to Play makes a tap on a cell play its video, which for a locked video
        // opens the purchase alert.
        lessons.viewProperties.put("Preview", "Play");
        // Taps the fourth cell, at position 3 with id 3.
        lessons.gridView.performItemClick(lessons.gridView.getChildAt(3), 3, 3);
        ShadowLooper.idleMainLooper();
        AlertDialog purchaseAlert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The alert's details button opens a second alert, titled with the video's name and
        // showing its description.
        purchaseAlert.findViewById(R.id.detailsButton).performClick();
        ShadowLooper.idleMainLooper();

        AlertDialog details = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Hook Power", shadowOf(details).getTitle().toString());
        assertEquals("Power from the hips.", shadowOf(details).getMessage().toString());
    }

    // ---- the rules

    @Test
    public void rentalIsRecordedAsTheProductIdADotAndItsPartAndBuysNothingElse() {
        // A rental ID is the lower-cased product ID followed by ".rent48"; "Uppercut" gives
        // "uppercut.rent48". A rental ID has no rental options of its own.
        assertEquals(Arrays.asList("uppercut.rent48"), LVATabUtilities.rentalOptionsForProductID("Uppercut"));
        assertTrue(LVATabUtilities.productHasRentalOptions("uppercut"));
        assertFalse(LVATabUtilities.productHasRentalOptions("hook_power"));
        assertFalse(LVATabUtilities.productHasRentalOptions("uppercut.rent48"));

        LVATabUtilities.recordPurchasedProduct("hook_power", null);
        // Mixed case is recorded in lower case, so the stored text contains "uppercut.".
        LVATabUtilities.recordPurchasedProduct("Uppercut.RENT48", null);
        // The tabs read a rental of X as contains(X + "."); a bought product must not read as one.
        assertTrue(purchasesAlreadyMade().contains("uppercut."));
        assertFalse(purchasesAlreadyMade().contains("hook_power."));
        // Renting is not buying: the rental reads as purchased and the product itself does not.
        assertTrue(LVATabUtilities.isIAPPurchased("uppercut.rent48"));
        assertFalse(LVATabUtilities.isIAPPurchased("uppercut"));
        assertTrue(LVATabUtilities.alreadyMadeAPurchase(app));
    }

    @Test
    public void bundlesHoldingAProductAreOfferedUntilNothingInThemIsLeftToBuy() {
        // The parent bundles come back joined by commas in no fixed order, so they are compared as
        // a set.
        assertEquals(new HashSet<String>(Arrays.asList("all_access", "starter_pack")),
                new HashSet<String>(Arrays.asList(LVATabUtilities.returnParentProductIDsForGivenProductID("hook_power").split(","))));
        assertEquals("all_access", LVATabUtilities.returnParentProductIDsForGivenProductID("uppercut"));
        assertTrue(LVATabUtilities.isParentBundleAvailableForPurchaseForGivenProductID("uppercut"));

        LVATabUtilities.recordPurchasedProduct("hook_power", null);
        // Once hook_power is owned, starter_pack has nothing left to buy, while all_access still
        // holds uppercut.
        assertFalse(LVATabUtilities.bundleAvailableForPurchase(app, "starter_pack"));
        assertTrue(LVATabUtilities.bundleAvailableForPurchase(app, "all_access"));

        LVATabUtilities.recordPurchasedProduct("all_access", null);
        assertFalse(LVATabUtilities.bundleAvailableForPurchase(app, "all_access"));
        // With all_access owned, uppercut has no bundle left to offer.
        assertFalse(LVATabUtilities.isParentBundleAvailableForPurchaseForGivenProductID("uppercut"));
    }

    @Test
    public void anUpgradeLeadsToItsBundleAndBuyingItBuysTheBundle() {
        // The upgrade check ignores case.
        assertTrue(LVATabUtilities.iapIsUpgrade("STARTER_UPGRADE"));
        assertEquals("all_access", LVATabUtilities.getUpgradeToProductId("starter_upgrade"));
        assertTrue(LVATabUtilities.bundleAvailableForPurchase(app, "starter_upgrade"));

        // Recording the upgrade records its bundle, so neither the upgrade nor all_access is
        // offered again, and full_class's bundle is no longer on offer.
        LVATabUtilities.recordPurchasedProduct("starter_upgrade", null);
        assertTrue(LVATabUtilities.isIAPPurchased("all_access"));
        assertFalse(LVATabUtilities.bundleAvailableForPurchase(app, "starter_upgrade"));
        assertFalse(LVATabUtilities.isProductAvailableForPurchase("all_access"));
        assertFalse(LVATabUtilities.isParentBundleAvailableForPurchaseForGivenProductID("full_class"));
    }

    @Test
    public void aFreeVideoOrAPlainProductHasNoBundleUpgradeOrRental() {
        assertFalse(LVATabUtilities.iapIsUpgrade("all_access"));
        assertNull(LVATabUtilities.getUpgradeToProductId("all_access"));
        // A product in no bundle gets "" rather than null.
        assertEquals("", LVATabUtilities.returnParentProductIDsForGivenProductID("free"));
        assertFalse(LVATabUtilities.isParentBundleAvailableForPurchaseForGivenProductID("free"));
        assertFalse(LVATabUtilities.bundleAvailableForPurchase(app, "hook_power"));
        assertFalse(LVATabUtilities.isProductAvailableForPurchase("free"));
        assertTrue(LVATabUtilities.isProductAvailableForPurchase("hook_power"));
        // Nothing is recorded after setUp, so no purchase reads as made.
        assertFalse(LVATabUtilities.alreadyMadeAPurchase(app));
    }
}
