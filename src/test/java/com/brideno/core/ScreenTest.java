/*
 * Renders the app under Robolectric's native graphics on a phone and a tablet configuration and
 * checks sizes, drawn pixels, colours and the intents the About tab starts. It also checks the
 * static helpers of LVATabUtilities for screen size, image shape, round buttons, social links and
 * list height. setUp clears the same statics as the purchase tests and, through reflection, a
 * static flag of LVAAboutTabPlain. startMaster builds MainActivity and polls with waitFor until
 * the About image has loaded. draw measures, lays out and paints any view into a bitmap, and
 * screenshot does this for the whole window and also writes it out as a PNG.
 */
package com.brideno.core;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brideno.DanceFloorGame.LVAWatchVideo;
import com.brideno.SportVideosBoxingTipsandTechniques.R;
import com.brideno.core.inappbilling.util.IabHelper;
import com.brideno.masterproject.MainActivity;
import com.makeramen.roundedimageview.RoundedImageView;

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
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Screen sizes, drawing helpers, backgrounds and action bar, and the About tab, on a phone and a tablet. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenTest {

    /**
     * xhdpi scales by 2, so 360 by 640 dp become 720 by 1280 pixels, and every dp size checked
     * below doubles in pixels.
     */
    static final String PHONE = "w360dp-h640dp-normal-port-xhdpi";   // 720 x 1280 px
    static final String TABLET = "w800dp-h1280dp-xlarge-port-xhdpi"; // 1600 x 2560 px

    @Before
    public void setUp() throws Exception {
        LVATabUtilities.appProperties = null;
        LVATabUtilities.iabHelper = null;
        LVATabUtilities.mainActivity = null;
        LVATabUtilities.tabBeingDisplayed = 0;
        IabHelper.clearOwned();
        LVATabUtilities.inAppPurchases = new LVAInAppPurchase[0];
        // A static of the About tab: one failed image load anywhere would hide its image for good.
        Field noImage = LVAAboutTabPlain.class.getDeclaredField("errorShowingMainImageSoDontShow");
        noImage.setAccessible(true);
        noImage.set(null, false);
    }

    /** masterproject as a user starts it: the splash passes and the first tab, About, shows. */
    Activity startMaster() throws Exception {
        // setup() runs the activity to resumed; the five seconds of looper time let the splash
        // pass before the About image is polled.
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        final ImageView mainImage = about().findViewById(R.id.mainImage);
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return mainImage.getDrawable() != null; }
        });
        return activity;
    }

    static View about() {
        // Fragment 0 is the About tab.
        return LVATabUtilities.fragments[0].getView();
    }

    /** Universal Image Loader decodes on its own threads and hands the image to the main looper. */
    static void waitFor(Callable<Boolean> done) throws Exception {
        // Polls at most 100 times, 50 ms apart, about five seconds; the looper runs after each
        // sleep so the loaded image is delivered. It returns quietly on timeout, and the caller's
        // next assertion fails instead.
        for (int i = 0; i < 100 && !done.call(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Collects ImageButtons depth-first in tree order, so indexes follow the order in which the
     * buttons are laid out.
     */
    static List<ImageButton> buttonsIn(ViewGroup group) {
        List<ImageButton> buttons = new ArrayList<ImageButton>();
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ImageButton) buttons.add((ImageButton) child);
            else if (child instanceof ViewGroup) buttons.addAll(buttonsIn((ViewGroup) child));
        }
        return buttons;
    }

    static Bitmap draw(View view, int width, int height) {
        // EXACTLY forces the given size whatever the view asks for; ARGB_8888 keeps alpha, so
        // transparent corners read as alpha 0.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The whole window, as the user sees it, written to the build directory. */
    static Bitmap screenshot(Activity activity, String name) throws Exception {
        // The splash's fade runs on the drawing time, which only real frames move on; without this
        // the splash, long faded out, would be drawn over the tabs.
        ((ViewGroup) activity.findViewById(android.R.id.content)).clearDisappearingChildren();
        // Draws the window at the display's pixel size: 720 by 1280 on PHONE and 1600 by 2560 on
        // TABLET.
        Bitmap bitmap = draw(activity.getWindow().getDecorView(), activity.getResources().getDisplayMetrics().widthPixels, activity.getResources().getDisplayMetrics().heightPixels);
        // The directory comes from the "screenshots.dir" system property, with a default of
        // target/screenshots.
        File dir = new File(System.getProperty("screenshots.dir", "target/screenshots"));
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality argument does not change the file; the stream is
            // closed by try-with-resources.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return bitmap;
    }

    void assertAboutTab(int imageSide, String title, String body) {
        // The main image must be an oval of imageSide pixels each way, with its image loaded.
        RoundedImageView mainImage = about().findViewById(R.id.mainImage);
        assertTrue(mainImage.isOval());
        assertEquals(imageSide, mainImage.getWidth());
        assertEquals(imageSide, mainImage.getHeight());
        assertTrue(mainImage.getDrawable() != null);

        // The description WebView is the second child of the first child of detailsPane; its page
        // is read from the last loadDataWithBaseURL call.
        WebView description = (WebView) ((ViewGroup) ((ViewGroup) about().findViewById(R.id.detailsPane)).getChildAt(0)).getChildAt(1);
        String html = shadowOf(description).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Boxing Tips and Techniques</h1>"));
        // Title and body sizes appear in the page as percentages, and neither property name may
        // remain in the page text.
        assertTrue(html, html.contains("font-size:" + title + "%") && html.contains("font-size:" + body + "%"));
        assertFalse(html, html.contains("htmlTitleTextSize") || html.contains("htmlBodyTextSize"));
    }

    @Test
    @Config(qualifiers = PHONE)
    public void splashShowsItsImage() throws Exception {
        // Only create() runs, so the splash is still in place when its image is read.
        Activity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        final ImageView splash = activity.findViewById(R.id.splashScreen);
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return splash.getDrawable() != null; }
        });
        Bitmap image = ((BitmapDrawable) splash.getDrawable()).getBitmap();
        assertEquals(320, image.getWidth());
        assertEquals(480, image.getHeight());
    }

    @Test
    @Config(qualifiers = PHONE)
    public void aboutTabOnAPhone() throws Exception {
        Activity activity = startMaster();
        screenshot(activity, "about-phone");
        // 75dp; a screen under 1000px wide takes 7% and 3.7% of its height for the text.
        assertAboutTab(150, "90", "47");
    }

    @Test
    @Config(qualifiers = TABLET)
    public void aboutTabOnATablet() throws Exception {
        Activity activity = startMaster();
        screenshot(activity, "about-tablet");
        // 200 pixels at a scale of 2 is 100 dp a side on the tablet.
        assertAboutTab(200, "320", "166");
    }

    @Test
    @Config(qualifiers = PHONE)
    public void playButtonPlaysTheAboutVideo() throws Exception {
        Activity activity = startMaster();
        List<ImageButton> buttons = buttonsIn((ViewGroup) about().findViewById(R.id.aboutVideoRL));
        assertEquals(1, buttons.size());
        ImageButton play = buttons.get(0);

        // A disc of AboutVideoButtonHEX with the word PLAY in white across its middle.
        int side = play.getWidth();
        // Drawn square at the button's own width, so the checked pixels fall on the disc.
        Bitmap drawn = draw(play, side, side);
        // An eighth of the way in on the middle row lies inside the disc but left of the word.
        assertEquals(Color.parseColor("#C0392B"), drawn.getPixel(side / 8, side / 2));
        boolean word = false;
        // At least one white pixel must lie in the middle half of the middle row, where the word
        // is drawn.
        for (int x = side / 4; x < side * 3 / 4; x++) word |= drawn.getPixel(x, side / 2) == Color.WHITE;
        assertTrue(word);
        // The corner lies outside the disc and stays fully transparent.
        assertEquals(0, Color.alpha(drawn.getPixel(1, 1)));

        play.performClick();
        // getNextStartedActivity returns the intent from the click; it must open the watch screen
        // at time "0" with a title containing "intro".
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(LVAWatchVideo.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getStringExtra("com.brideno.EXTRA_VIDEO_TITLE_LD").contains("intro"));
        assertEquals("0", started.getStringExtra("com.brideno.EXTRA_VIDEO_IN_TIME"));
    }

    @Test
    @Config(qualifiers = PHONE)
    public void socialButtonsOpenTheirLinks() throws Exception {
        Activity activity = startMaster();
        ViewGroup row = (ViewGroup) ((ViewGroup) about().findViewById(R.id.socialButtonsRL)).getChildAt(0);
        List<ImageButton> buttons = buttonsIn(row);
        String[] names = {"Facebook", "Twitter", "YouTube", "Instagram"};
        String[] links = {"https://www.facebook.com/example", "https://twitter.com/example", "https://www.youtube.com/user/example", "https://instagram.com/example"};
        // One button for each network, in the same order as the names and links.
        assertEquals(names.length, buttons.size());
        for (int i = 0; i < names.length; i++) {
            ImageButton button = buttons.get(i);
            assertEquals(names[i], button.getContentDescription());
            assertTrue(button.getBackground() != null);
            // Whole inside the row, so none is cut off at its edges.
            assertTrue(button.getLeft() >= 0 && button.getRight() <= row.getWidth());
            button.performClick();
            // Each call takes the next started intent, so every click is matched to its own link.
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(links[i], opened.getDataString());
        }
    }

    @Test
    @Config(qualifiers = PHONE)
    public void tabBackgroundAndActionBarTakeTheirColours() throws Exception {
        // appProperties was nulled in setUp; reading a property first gives put a map to write
        // into, and the colour is set before the activity starts.
        LVATabUtilities.getAppProperty("BackgroundHEX");
        LVATabUtilities.appProperties.put("BackgroundHEX", "#FFF3D6");
        Activity activity = startMaster();
        Bitmap screen = screenshot(activity, "colours-phone");

        assertEquals(Color.parseColor("#FFF3D6"), ((ColorDrawable) about().getBackground()).getColor());
        View bar = activity.getWindow().getDecorView().findViewById(Resources.getSystem().getIdentifier("action_bar_container", "id", "android"));
        // Reads the screenshot 4 pixels in from the bar's right edge at half its height, where no
        // title text lies.
        assertEquals(Color.parseColor("#1F3A5F"), screen.getPixel(bar.getWidth() - 4, bar.getHeight() / 2));
        // The title view is found through the platform's own id "action_bar_title".
        TextView title = activity.getWindow().getDecorView().findViewById(Resources.getSystem().getIdentifier("action_bar_title", "id", "android"));
        assertEquals(Color.WHITE, title.getCurrentTextColor());
        assertEquals("Sport Videos Boxing Tips and Techniques", title.getText().toString());
    }

    @Test
    @Config(qualifiers = PHONE)
    public void danceFloorGameKeepsTheColoursUnderItsOwnTitle() throws Exception {
        LVATabUtilities.getAppProperty("BackgroundHEX");
        LVATabUtilities.appProperties.put("BackgroundHEX", "#FFF3D6");
        Activity activity = Robolectric.buildActivity(com.brideno.DanceFloorGame.MainActivity.class).setup().get();
        // One second of looper time lets this start settle before its screenshot.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        screenshot(activity, "colours-dancefloorgame");

        // Its own setUpActionBar sets a title of its own after LVATabUtilities.setUpActionBar.
        TextView title = activity.getWindow().getDecorView().findViewById(Resources.getSystem().getIdentifier("action_bar_title", "id", "android"));
        assertTrue(title.getText().toString().startsWith("SPORT VIDEOS"));
        assertEquals(Color.WHITE, title.getCurrentTextColor());
        // The colour set before the start lands on the window's decor view.
        assertEquals(Color.parseColor("#FFF3D6"), ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
        // Its tabs are in the action bar: no tab strip lies over the bottom of the tabs.
        assertEquals(0, LVATabUtilities.getTabBarHeight());
    }

    @Test
    @Config(qualifiers = TABLET)
    public void listChaptersAndGridTabsSizeTheirCellsOnATablet() throws Exception {
        Activity activity = startMaster();
        int strip = activity.findViewById(R.id.slidingTabLayoutContainer).getHeight();
        // 96 pixels at a scale of 2 is a 48 dp tab strip.
        assertEquals(96, strip);
        assertEquals(strip, LVATabUtilities.getTabBarHeight());

        // false switches the page at once, with no scroll animation left running.
        LVATabUtilities.viewPager.setCurrentItem(1, false);
        ShadowLooper.idleMainLooper();
        View lessons = LVATabUtilities.fragments[1].getView();
        // Thumbnails at least 300dp wide: two columns across 800dp; the tab strip's height below.
        assertEquals(2, ((GridView) lessons.findViewById(R.id.gridView)).getNumColumns());
        assertEquals(strip, lessons.findViewById(R.id.mainLinearLayout).getPaddingBottom());

        LVATabUtilities.viewPager.setCurrentItem(2, false);
        ShadowLooper.idleMainLooper();
        View list = LVATabUtilities.fragments[2].getView();
        // A tablet gets the layout with the content image; cells 10dp in from the sides.
        assertTrue(list.findViewById(R.id.thumbnail) != null);
        // 10 dp at a scale of 2 is 20 pixels.
        assertEquals(20, list.findViewById(R.id.gridView).getPaddingLeft());

        LVATabUtilities.viewPager.setCurrentItem(3, false);
        ShadowLooper.idleMainLooper();
        View chapters = LVATabUtilities.fragments[3].getView();
        int thumbnail = activity.getResources().getIdentifier("thumbnail_full_boxing_class", "drawable", activity.getPackageName());
        // 90% of the 1600 pixel width times the image's ratio, capped at 40% of the 2560 pixel
        // height; for a ratio of 0.5 that is min(720, 1024) = 720, and a ratio of 1 hits the cap
        // at 1024.
        int expected = Math.min((int) (1600 * 0.9 * LVATabUtilities.getImageAspectRatio(thumbnail)), (int) (2560 * 0.4));
        assertEquals(expected, chapters.findViewById(R.id.thumbnail).getLayoutParams().height);
        screenshot(activity, "chapters-tablet");
    }

    @Test
    @Config(qualifiers = PHONE)
    public void theVideosTabRowsShowTheirThumbnails() throws Exception {
        Activity activity = startMaster();
        LVATabUtilities.viewPager.setCurrentItem(2, false);
        ShadowLooper.idleMainLooper();
        // Lays the window out at the phone's size so the grid creates its rows before the logos
        // are polled.
        draw(activity.getWindow().getDecorView(), 720, 1280);
        final GridView rows = LVATabUtilities.fragments[2].getView().findViewById(R.id.gridView);
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return ((ImageView) rows.getChildAt(0).findViewById(R.id.logo)).getDrawable() != null; }
        });
        screenshot(activity, "videos-phone");
        for (int i = 0; i < rows.getChildCount(); i++) {
            assertTrue(((ImageView) rows.getChildAt(i).findViewById(R.id.logo)).getDrawable() != null);
            // Every row has its logo and has hidden its loading icon.
            assertEquals(View.GONE, rows.getChildAt(i).findViewById(R.id.loadingIcon).getVisibility());
        }
    }

    @Test
    @Config(qualifiers = TABLET)
    public void sizeCategoryIsALiteralBeforeAnyActivity() {
        assertNull(LVATabUtilities.mainActivity);
        // Callers compare with ==.
        assertSame("xlarge", LVATabUtilities.getDeviceSizeCategory());
        LVATabUtilities.context = null;
        assertSame("xlarge", LVATabUtilities.getDeviceSizeCategory());
        // xhdpi is a density of 2.
        assertEquals(2f, LVATabUtilities.getScreenDensity(), 0f);
        LVATabUtilities.context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void imageShapesAreReadFromTheirFiles() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        int square = R.drawable.main_image;
        int tall = R.drawable.image_launch;
        // The ratio is height over width: 1 for the square image and 1.5 for the tall one.
        assertEquals(1f, LVATabUtilities.getImageAspectRatio(square), 0f);
        assertEquals(1.5f, LVATabUtilities.getImageAspectRatio(tall), 0f);
        assertTrue(LVATabUtilities.imageIsSquare(activity, square) && !LVATabUtilities.imageIsPortrait(activity, square));
        assertTrue(LVATabUtilities.imageIsPortrait(activity, tall) && !LVATabUtilities.imageIsSquare(activity, tall));
        // No such drawable (getIdentifier gave 0): neither shape, and a plain square ratio.
        assertFalse(LVATabUtilities.imageIsSquare(activity, 0) || LVATabUtilities.imageIsPortrait(activity, 0));
        // Drawable id 0 yields a ratio of 1 and is neither square nor portrait.
        assertEquals(1f, LVATabUtilities.getImageAspectRatio(0), 0f);
    }

    @Test
    public void roundButtonsComeAlignedBottomRightEachWithItsSymbol() {
        // createRoundButton takes no Context argument; a bare activity is placed in mainActivity
        // before it is called.
        LVATabUtilities.mainActivity = Robolectric.buildActivity(Activity.class).get();
        List<Bitmap> symbols = new ArrayList<Bitmap>();
        for (String kind : Arrays.asList("play", "purchase", "details", "goToAnotherView")) {
            ImageButton button = LVATabUtilities.createRoundButton(kind, 120, Color.BLUE, Color.WHITE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) button.getLayoutParams();
            assertEquals(120, params.width);
            assertEquals(120, params.height);
            assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
            assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.ALIGN_PARENT_RIGHT]);
            Bitmap symbol = ((BitmapDrawable) button.getDrawable()).getBitmap();
            // sameAs compares pixels, so each of the four kinds must draw a symbol unlike the
            // kinds before it.
            for (Bitmap other : symbols) assertFalse(kind, symbol.sameAs(other));
            symbols.add(symbol);
        }
    }

    @Test
    public void aboutPropertiesWithoutVideoOrLinks() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        Map<String, String> properties = new HashMap<String, String>();
        // An empty map has no video and no social buttons; a video value of a single space also
        // counts as none.
        assertFalse(LVATabUtilities.hasAboutVideo(properties));
        assertEquals(0, LVATabUtilities.numberOfSocialMediaButtons(properties));
        properties.put("AboutVideo", " ");
        assertFalse(LVATabUtilities.hasAboutVideo(properties));

        // Spaces and empty entries in the list are no networks; a network without a link opens nothing.
        properties.put("SocialMediaButtons", "Facebook, ,Twitter ");
        properties.put("FacebookURL", "https://www.facebook.com/example");
        // The list is split on commas and trimmed, and empty entries are dropped: "Facebook,
        // ,Twitter " counts 2.
        assertEquals(2, LVATabUtilities.numberOfSocialMediaButtons(properties));
        List<ImageButton> buttons = buttonsIn(LVATabUtilities.socialMediaButtonLayout(activity, properties, 60));
        assertEquals(Arrays.asList("Facebook", "Twitter"), Arrays.asList(buttons.get(0).getContentDescription(), buttons.get(1).getContentDescription()));
        buttons.get(1).performClick();
        // Twitter has no URL property, so its click starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        buttons.get(0).performClick();
        assertEquals("https://www.facebook.com/example", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void gridHeightCountsEveryRow() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        GridView grid = new GridView(activity);
        grid.setNumColumns(2);
        grid.setVerticalSpacing(4);
        grid.setPadding(0, 3, 0, 5);
        grid.setAdapter(new ArrayAdapter<String>(activity, 0, Arrays.asList("a", "b", "c", "d", "e")) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View cell = new View(getContext());
                cell.setMinimumHeight(50);
                return cell;
            }
        });
        // Before layout the grid has not counted its columns: one cell a row.
        assertEquals(5 * 50 + 4 * 4 + 3 + 5, LVATabUtilities.getAbsListViewHeight(grid));
        // Laid out in two columns: three rows of 50, two gaps of 4 and the padding.
        draw(grid, 200, 400);
        // In two columns, 5 cells make 3 rows: 150 + 8 + 8 = 166.
        assertEquals(3 * 50 + 2 * 4 + 3 + 5, LVATabUtilities.getAbsListViewHeight(grid));
    }
}
