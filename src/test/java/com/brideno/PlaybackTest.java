/*
 * Exercises streaming, downloads, chapter queues, expansion-zip playback and definition switching
 * in masterproject's MainActivity against a local HttpServer. setUp starts the server on a free
 * port, and startOnTab rewrites every LD, SD and HD link to that host, so every video request
 * lands there and its path is recorded in requests. The handler sends half a body, waits on gate
 * if one is set, then sends the rest, which lets tests see 50% progress or cancel mid-file.
 * tearDown opens the gate before stopping, so no handler thread stays blocked. Expected file
 * contents come from bytes of the link's path, the same function the server uses.
 */
package com.brideno;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.brideno.DanceFloorGame.LVAWatchVideo;
import com.brideno.SportVideosBoxingTipsandTechniques.R;
import com.brideno.core.LVAGridAllTab;
import com.brideno.core.LVAGridChaptersTab;
import com.brideno.core.LVAGridViewTab2;
import com.brideno.core.LVAVideo;
import com.brideno.core.LVAInAppPurchase;
import com.brideno.core.LVATabUtilities;
import com.brideno.core.inappbilling.util.IabHelper;
import com.brideno.masterproject.MainActivity;
import com.brideno.masterproject.TabShellTest;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playback and downloads, as a user meets them in masterproject's tabs. The video links point at
 * this test's own server on 127.0.0.1, which serves 32 KB per video (/ld/x.mp4, /sd/x.mp4) and,
 * while gate is set, stops half way until the gate opens.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * 32768 bytes per video; the server pauses after 16384, which is where a progress bar reads
     * 50.
     */
    static final int SIZE = 32768;
    HttpServer server;
    String host;
    /**
     * Handler threads add paths while the test thread reads the list, hence a concurrent list.
     */
    final List<String> requests = new CopyOnWriteArrayList<String>();
    /**
     * Set on the test thread and read on the server's handler thread, so it is volatile.
     */
    volatile CountDownLatch gate;
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        ShadowLog.stream = System.out;
        LVATabUtilities.appProperties = null;
        LVATabUtilities.iabHelper = null;
        IabHelper.clearOwned();
        LVATabUtilities.inAppPurchases = new LVAInAppPurchase[0];
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            // Any path containing missing gets a 404 with no body, which tests a failed download.
            if (path.contains("missing")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] body = bytes(path);
            // The full length is declared up front so the client can turn bytes received into a
            // percentage.
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body, 0, SIZE / 2);
            // Flushing makes the first half reach the client before the wait, so the download
            // visibly stalls at 50%.
            out.flush();
            try {
                // The wait is capped at 20 seconds, and any exception, such as the client closing
                // the connection after a cancel, simply ends the exchange.
                if (gate != null) gate.await(20, TimeUnit.SECONDS);
                out.write(body, SIZE / 2, SIZE / 2);
            } catch (Exception ignored) {
            }
            exchange.close();
        });
        server.start();
        host = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Opens a still-closed gate so a blocked handler finishes before the server stops.
        if (gate != null) gate.countDown();
        server.stop(0);
    }

    static byte[] bytes(String name) {
        byte[] body = new byte[SIZE];
        // The bytes depend only on the name's hash and the index, so the same path always gives
        // the same body and the test can rebuild what the server sent.
        for (int i = 0; i < SIZE; i++) body[i] = (byte) (name.hashCode() + i * 7);
        return body;
    }

    /** masterproject as it starts, past its splash, with the video links on this test's server. */
    GridView startOnTab(int tab) {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling five seconds passes the splash and any startup work before the links are
        // rewritten.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        for (Map<String, String> links : Arrays.asList(LVATabUtilities.vimeoLD, LVATabUtilities.vimeoSD, LVATabUtilities.vimeoHD)) {
            // Keeps each link's path and swaps its scheme and host, so a link whose path is
            // /ld/x.mp4 becomes host plus /ld/x.mp4.
            for (Map.Entry<String, String> link : links.entrySet()) link.setValue(host + Uri.parse(link.getValue()).getPath());
        }
        LVATabUtilities.viewPager.setCurrentItem(tab);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return (GridView) LVATabUtilities.fragments[tab].getView().findViewById(R.id.gridView);
    }

    /** The link of a video at a definition, and what this test's server sends for it. */
    static String link(Map<String, String> definition, String name) {
        // Link maps are keyed by the video name with -VAP appended.
        return definition.get(name + "-VAP");
    }

    static byte[] body(String link) {
        return bytes(Uri.parse(link).getPath());
    }

    static View row(GridView grid, int position) {
        // getChildAt counts only visible children, so the first visible position is subtracted;
        // with position 3 and first visible 2, child 1 is returned.
        return grid.getChildAt(position - grid.getFirstVisiblePosition());
    }

    static Button button(GridView grid, int position, int id) {
        return (Button) row(grid, position).findViewById(id);
    }

    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 checks 10 ms apart, about ten seconds, idling the main looper each time so UI
        // updates posted by download threads get applied.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    static void clickDialogButton(int which) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Starts LVAWatchVideo as Android would start the activity the app asked for. */
    LVAWatchVideo startWatchVideo() {
        // Consumes the intent MainActivity started and requires it to target LVAWatchVideo before
        // building that activity from it.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(LVAWatchVideo.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(LVAWatchVideo.class, intent).setup().get();
    }

    static VideoView videoView(LVAWatchVideo watch) {
        return (VideoView) watch.findViewById(R.id.videoview);
    }

    static File downloaded(String name) {
        // Downloads are expected directly in the app's external files directory, under the video's
        // file name.
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
    }

    /** A level of the list tab, added to the current tab as LVAGridAllTab's OPEN adds it. */
    LVAGridAllTab openList(int tab, int subTab) {
        LVAGridAllTab list = new LVAGridAllTab();
        list.setTabPosition(tab);
        list.setSubTabNumber(subTab);
        // A sub-sub-tab of -1 marks the level itself rather than an entry inside it.
        list.setSubSubTabNumber(-1);
        LVATabUtilities.addFragmentToCurrentFragment(list, "");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return list;
    }

    /** The tab's views made anew, as when the tab is shown again; its grid is returned. */
    static GridView rebuild(int tab) {
        Fragment fragment = LVATabUtilities.fragments[tab];
        // Detaching and attaching, each executed at once, makes the fragment create its views
        // again, so a new GridView is returned.
        fragment.getFragmentManager().beginTransaction().detach(fragment).commit();
        fragment.getFragmentManager().executePendingTransactions();
        fragment.getFragmentManager().beginTransaction().attach(fragment).commit();
        fragment.getFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return (GridView) fragment.getView().findViewById(R.id.gridView);
    }

    static String dialogTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    /** The chapters tab over a level, added to the current tab as LVAGridAllTab's OPEN adds it. */
    LVAGridChaptersTab openChapters(int tab, int subTab) {
        LVAGridChaptersTab chapters = new LVAGridChaptersTab();
        chapters.setTabPosition(tab);
        chapters.setSubTabNumber(subTab);
        chapters.setSubSubTabNumber(-1);
        // The chapters tab is given the level's own entry from the tab data and shown as the
        // current sub-tab, as OPEN would set them.
        chapters.setMainVideoDetails(LVATabUtilities.getTabData(tab, -1, -1)[subTab]);
        LVATabUtilities.subTabBeingDisplayed = subTab;
        LVATabUtilities.addFragmentToCurrentFragment(chapters, "");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return chapters;
    }

    @Test
    public void playOnAFreeVideoOpensWatchVideoOnItsLink() {
        GridView grid = startOnTab(2);
        // On tab 2, row 0's left button plays the free video, and with no definition stored the LD
        // link is used.
        button(grid, 0, R.id.leftButton).performClick();

        LVAWatchVideo watch = startWatchVideo();
        assertEquals(link(LVATabUtilities.vimeoLD, "jab_basics"), shadowOf(videoView(watch)).getVideoURIString());
    }

    @Test
    public void withNoConnectionWatchVideoSaysSoAndCloses() {
        GridView grid = startOnTab(2);
        button(grid, 0, R.id.leftButton).performClick();
        // The connection is cut after the tap but before LVAWatchVideo is built, so the check
        // happens in the watch activity.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        LVAWatchVideo watch = startWatchVideo();
        assertEquals("Please check your internet connection and try again later.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Accepting the message finishes the watch activity.
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(watch.isFinishing());
    }

    @Test
    public void downloadFetchesTheFileWithProgressThenOffersPlayAndDelete() throws Exception {
        final GridView grid = startOnTab(2);
        // The gate is set before the download starts, so the server stalls after the first half.
        gate = new CountDownLatch(1);
        button(grid, 0, R.id.rightButton).performClick();

        // 16384 of 32768 bytes gives a progress of 50, with the progress layout shown.
        waitUntil(() -> row(grid, 0).findViewById(R.id.progressViewLayout).getVisibility() == View.VISIBLE
                && ((ProgressBar) row(grid, 0).findViewById(R.id.progressBar)).getProgress() == 50);
        gate.countDown();

        // After the gate opens, the row turns into PLAY and DELETE, and the file must match the
        // server's body byte for byte.
        waitUntil(() -> button(grid, 0, R.id.rightButton).getText().equals("DELETE"));
        assertEquals("PLAY", button(grid, 0, R.id.leftButton).getText());
        assertEquals(View.GONE, row(grid, 0).findViewById(R.id.progressViewLayout).getVisibility());
        assertArrayEquals(body(link(LVATabUtilities.vimeoLD, "jab_basics")), Files.readAllBytes(downloaded("jab_basics.mp4").toPath()));
    }

    @Test
    public void playThenPlaysTheDownloadedFileAndDeleteRemovesIt() throws Exception {
        final GridView grid = startOnTab(2);
        button(grid, 0, R.id.rightButton).performClick();
        waitUntil(() -> button(grid, 0, R.id.rightButton).getText().equals("DELETE"));

        // Once downloaded, PLAY passes the local file path to the player instead of the link.
        button(grid, 0, R.id.leftButton).performClick();
        assertEquals(downloaded("jab_basics.mp4").getPath(), shadowOf(videoView(startWatchVideo())).getVideoURIString());

        button(grid, 0, R.id.rightButton).performClick();
        // DELETE asks first, so the file still exists until the negative button, which confirms
        // here, is pressed.
        assertTrue(downloaded("jab_basics.mp4").exists());
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(downloaded("jab_basics.mp4").exists());
        assertEquals("DOWNLOAD", button(grid, 0, R.id.rightButton).getText());
    }

    @Test
    public void aFailedDownloadLeavesTheRowToDownload() throws Exception {
        GridView grid = startOnTab(2);
        // Pointing the link at a missing path makes the server answer 404.
        LVATabUtilities.vimeoLD.put("jab_basics-VAP", host + "/missing.mp4");
        button(grid, 0, R.id.rightButton).performClick();
        // Waits for exactly one request and for no download left in progress, so the failure has
        // been handled.
        waitUntil(() -> requests.size() == 1 && !LVAGridAllTab.downloadInProgress());

        assertEquals("DOWNLOAD", button(grid, 0, R.id.rightButton).getText());
        assertFalse(downloaded("jab_basics.mp4").exists());
    }

    @Test
    public void tappingAChapterPlaysItFromItsEntryTime() {
        startOnTab(2);
        // Tab 2, level 5 is the sparring class, whose chapter 1 is Round One.
        LVAGridChaptersTab sparringClass = openChapters(2, 5);
        GridView chapters = (GridView) sparringClass.getView().findViewById(R.id.gridView);
        assertEquals("Round One", ((TextView) row(chapters, 1).findViewById(R.id.label)).getText());
        chapters.performItemClick(row(chapters, 1), 1, 0);

        LVAWatchVideo watch = startWatchVideo();
        assertEquals(link(LVATabUtilities.vimeoLD, "sparring_class"), shadowOf(videoView(watch)).getVideoURIString());
        // The chapter's entry time of 95000 ms is applied as the starting position.
        assertEquals(95000, videoView(watch).getCurrentPosition());
    }

    /** Drills (tab 2, level 4) is the shipped level whose chapters come from different files. */
    @Test
    public void downloadAllVideosFetchesEachChapter() throws Exception {
        startOnTab(2);
        final LVAGridChaptersTab drills = openChapters(2, 4);
        final Button downloadAll = (Button) drills.getView().findViewById(R.id.bottomButton2);
        assertEquals("Download all videos", downloadAll.getText());
        downloadAll.performClick();
        // The negative button of the confirmation dialog starts the download of every chapter.
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE);

        // Done means the button is gone and the second chapter's file has reached its full 32768
        // bytes.
        waitUntil(() -> downloadAll.getVisibility() == View.GONE && downloaded("heavy_bag.mp4").length() == SIZE);
        assertArrayEquals(body(link(LVATabUtilities.vimeoLD, "shadow_boxing")), Files.readAllBytes(downloaded("shadow_boxing.mp4").toPath()));
        assertArrayEquals(body(link(LVATabUtilities.vimeoLD, "heavy_bag")), Files.readAllBytes(downloaded("heavy_bag.mp4").toPath()));
        GridView chapters = (GridView) drills.getView().findViewById(R.id.gridView);
        // The chapter's download symbol is tagged with its row index and playfromfile once its
        // file exists.
        assertEquals("1|playfromfile", row(chapters, 1).findViewById(R.id.downloadSymbol).getTag());
    }

    @Test
    public void cancelAllDownloadsStopsThem() throws Exception {
        startOnTab(2);
        final LVAGridChaptersTab drills = openChapters(2, 4);
        final GridView chapters = (GridView) drills.getView().findViewById(R.id.gridView);
        Button downloadAll = (Button) drills.getView().findViewById(R.id.bottomButton2);
        // The gate holds the first chapter at half, so the cancel arrives while it is still
        // downloading.
        gate = new CountDownLatch(1);
        downloadAll.performClick();
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        waitUntil(() -> row(chapters, 0).findViewById(R.id.progressViewLayout).getVisibility() == View.VISIBLE);

        assertEquals("Cancel all downloads", downloadAll.getText());
        downloadAll.performClick();
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        gate.countDown();
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();

        // Only the first chapter was ever requested, so the cancel also stopped the queue before
        // the second.
        assertEquals(Arrays.asList(Uri.parse(link(LVATabUtilities.vimeoLD, "shadow_boxing")).getPath()), requests);
        // The partial file is left at 16384 bytes, while the second file was never created.
        assertEquals(SIZE / 2, downloaded("shadow_boxing.mp4").length());
        assertFalse(downloaded("heavy_bag.mp4").exists());
        assertEquals(View.GONE, downloadAll.getVisibility());
        assertEquals(View.GONE, row(chapters, 0).findViewById(R.id.progressViewLayout).getVisibility());
    }

    /** A queued chapter that is downloaded plays from its file, after the ones before it. */
    @Test
    public void aQueueMixesDownloadedFilesAndLinks() throws Exception {
        startOnTab(2);
        final LVAGridChaptersTab drills = openChapters(2, 4);
        final Button downloadAll = (Button) drills.getView().findViewById(R.id.bottomButton2);
        downloadAll.performClick();
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        waitUntil(() -> downloadAll.getVisibility() == View.GONE && downloaded("heavy_bag.mp4").length() == SIZE);
        // Deleting the first file makes the queue start from a link and then continue from a file.
        downloaded("shadow_boxing.mp4").delete();

        GridView chapters = (GridView) drills.getView().findViewById(R.id.gridView);
        chapters.performItemClick(row(chapters, 0), 0, 0);
        LVAWatchVideo watch = startWatchVideo();
        VideoView video = videoView(watch);
        assertEquals(link(LVATabUtilities.vimeoLD, "shadow_boxing"), shadowOf(video).getVideoURIString());
        // Firing completion moves the queue to the next chapter, which now plays from its
        // downloaded file.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertEquals(downloaded("heavy_bag.mp4").getPath(), shadowOf(video).getVideoURIString());
    }

    /** Lessons (tab 1) is masterproject's GridView tab; Jab Basics is its cell 2, Hook Power its cell 3. */
    @Test
    public void aFreeCellOfTheGridViewTabAsksStreamOrDownloadAndStreams() {
        // Cell 2 is free, so tapping it asks stream or download, and the negative button streams.
        GridView grid = startOnTab(1);
        row(grid, 2).performClick();
        assertEquals("Would you like to stream or download this video?", dialogTitle());
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE);

        assertEquals(link(LVATabUtilities.vimeoLD, "jab_basics"), shadowOf(videoView(startWatchVideo())).getVideoURIString());
    }

    @Test
    public void aGridViewDownloadShowsItsProgressThenPlaysTheFileUntilDeleted() throws Exception {
        final GridView grid = startOnTab(1);
        gate = new CountDownLatch(1);
        row(grid, 2).performClick();
        // The neutral button downloads, showing progress in the cell itself.
        clickDialogButton(AlertDialog.BUTTON_NEUTRAL);
        waitUntil(() -> row(grid, 2).findViewById(R.id.progressViewLayout).getVisibility() == View.VISIBLE
                && ((ProgressBar) row(grid, 2).findViewById(R.id.progressBar)).getProgress() == 50);
        gate.countDown();
        waitUntil(() -> row(grid, 2).findViewById(R.id.progressViewLayout).getVisibility() == View.GONE);
        assertArrayEquals(body(link(LVATabUtilities.vimeoLD, "jab_basics")), Files.readAllBytes(downloaded("jab_basics.mp4").toPath()));

        row(grid, 2).performClick();
        assertEquals(downloaded("jab_basics.mp4").getPath(), shadowOf(videoView(startWatchVideo())).getVideoURIString());

        // Rebuilding the tab's views makes its delete button appear as the last child of its main
        // layout.
        GridView rebuilt = rebuild(1);
        ViewGroup tab = (ViewGroup) LVATabUtilities.fragments[1].getView().findViewById(R.id.mainLinearLayout);
        Button delete = (Button) tab.getChildAt(tab.getChildCount() - 1);
        assertEquals("Delete downloaded videos", delete.getText());
        delete.performClick();
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(downloaded("jab_basics.mp4").exists());
        // After deleting, the cell asks stream or download again, as it does before any download.
        row(rebuilt, 2).performClick();
        assertEquals("Would you like to stream or download this video?", dialogTitle());
    }

    @Test
    public void aPaidGridViewCellOpensThePurchaseScreenWithItsPrice() {
        GridView grid = startOnTab(1);
        // Cell 3 is paid, so tapping it opens the purchase screen on tab 1's child fragments with
        // the product's price.
        row(grid, 3).performClick();
        ShadowLooper.idleMainLooper();

        Fragment purchase = LVATabUtilities.fragments[1].getChildFragmentManager().findFragmentByTag("PurchaseScreen");
        assertTrue(TabShellTest.texts(purchase.getView()).contains("Buy 'Hook Power' for $1.99"));
    }

    @Test
    public void anOwnedGridViewCellShowsPlayOnceTheTabResumesAndPlays() {
        startOnTab(1);
        // Owned is marked after the tab was built, so it only shows once the views are rebuilt.
        IabHelper.markOwned("hook_power", "$1.99", "Hook Power");
        GridView grid = rebuild(1);
        // The owned cell shows an icon described as play in its second child.
        assertEquals("play", ((ViewGroup) ((ViewGroup) row(grid, 3)).getChildAt(1)).getChildAt(0).getContentDescription());

        row(grid, 3).performClick();
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(link(LVATabUtilities.vimeoLD, "hook_power"), shadowOf(videoView(startWatchVideo())).getVideoURIString());
    }

    /** A test's own entry: Hook Power as a bought PDF that is already on the device. */
    @Test
    public void aBoughtPdfOfTheGridViewTabOpensInAViewer() throws Exception {
        GridView grid = startOnTab(1);
        LVAVideo guide = ((LVAGridViewTab2) LVATabUtilities.fragments[1]).videos[3];
        // Edits the shown entry in place and writes a matching 100-byte file, then invalidateViews
        // rebinds the grid to the edited entry.
        guide.setVideoType("openPDF");
        guide.setPurchased(true);
        guide.setFilename("docs/footwork_guide.pdf");
        Files.write(downloaded("footwork_guide.pdf").toPath(), new byte[100]);
        guide.setFileSize(100);
        grid.invalidateViews();
        ShadowLooper.idleMainLooper();

        row(grid, 3).performClick();
        // The viewer is offered through a chooser whose wrapped intent has the PDF type and the
        // file's URI.
        Intent viewer = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", viewer.getType());
        assertEquals(Uri.fromFile(downloaded("footwork_guide.pdf")), viewer.getData());
    }

    @Test
    public void theAboutVideoPlaysFromRaw() {
        startOnTab(0);
        ViewGroup aboutVideo = (ViewGroup) LVATabUtilities.fragments[0].getView().findViewById(R.id.aboutVideoRL);
        aboutVideo.getChildAt(0).performClick();

        LVAWatchVideo watch = startWatchVideo();
        // The about video plays from the raw resource named intro through an android.resource URI.
        assertEquals("android.resource://" + main.getPackageName() + "/raw/intro", shadowOf(videoView(watch)).getVideoURIString());
        assertTrue(main.getResources().openRawResourceFd(R.raw.intro).getLength() < 10000);
    }

    File writeExpansionZip(String storedName, byte[] stored, String deflatedName, byte[] deflated) throws Exception {
        // Adds an external storage directory so getObbDir has somewhere to point.
        ShadowEnvironment.addExternalDir("storage");
        Context context = RuntimeEnvironment.getApplication();
        // The name follows the expansion-file pattern of main, the version code and the package
        // name, with an obb extension.
        File zip = new File(context.getObbDir(), "main." + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode + "." + context.getPackageName() + ".obb");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        ZipEntry entry = new ZipEntry(storedName);
        // A STORED entry needs its size and CRC set before putNextEntry; the second entry keeps
        // the default, DEFLATED.
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(stored.length);
        CRC32 crc = new CRC32();
        crc.update(stored);
        entry.setCrc(crc.getValue());
        out.putNextEntry(entry);
        out.write(stored);
        out.putNextEntry(new ZipEntry(deflatedName));
        out.write(deflated);
        out.close();
        return zip;
    }

    static byte[] read(Context context, Uri uri) throws Exception {
        InputStream in = context.getContentResolver().openInputStream(uri);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Copies 4096 bytes at a time until read returns -1 at the end of the stream.
        for (int n; (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
        // Not closed: closing a file descriptor needs java.io opened to Robolectric, which the build does not do
        return bytes.toByteArray();
    }

    /** Hook Power's preview has no link and no raw resource: DETAILS, then its thumbnail. */
    @Test
    public void aNameOnlyInTheExpansionZipPlaysThroughTheProvider() throws Exception {
        // The zip holds the preview as a stored entry and an unrelated deflated entry.
        writeExpansionZip("videos/hook_power_preview.mp4", bytes("preview"), "other.mp4", new byte[10]);
        GridView grid = startOnTab(2);
        button(grid, 1, R.id.leftButton).performClick();
        ShadowLooper.idleMainLooper();
        Fragment details = LVATabUtilities.fragments[2].getChildFragmentManager().findFragmentByTag("DetailsScreen");
        details.getView().findViewById(R.id.thumbnail).performClick();

        LVAWatchVideo watch = startWatchVideo();
        Uri uri = Uri.parse(shadowOf(videoView(watch)).getVideoURIString());
        // The provider URI is the package name plus .LVAZipUriProvider as authority, with the zip
        // entry's name as path.
        assertEquals("content://" + main.getPackageName() + ".LVAZipUriProvider/videos/hook_power_preview.mp4", uri.toString());
        assertArrayEquals(bytes("preview"), read(watch, uri));
    }

    /** Drills (tab 2, level 4) with its two chapters only in the expansion zip, and no links. */
    @Test
    public void aChapterListFromTheExpansionZipPlaysEachChapterThroughTheProvider() throws Exception {
        writeExpansionZip("videos/shadow_boxing.mp4", bytes("shadow"), "videos/heavy_bag.mp4", bytes("bag"));
        startOnTab(2);
        // Removing the two chapters' links from all three maps leaves the zip as their only
        // source.
        for (Map<String, String> links : Arrays.asList(LVATabUtilities.vimeoLD, LVATabUtilities.vimeoSD, LVATabUtilities.vimeoHD)) {
            links.remove("shadow_boxing-VAP");
            links.remove("heavy_bag-VAP");
        }
        GridView chapters = (GridView) openChapters(2, 4).getView().findViewById(R.id.gridView);
        chapters.performItemClick(row(chapters, 0), 0, 0);

        LVAWatchVideo watch = startWatchVideo();
        VideoView video = videoView(watch);
        assertArrayEquals(bytes("shadow"), read(watch, Uri.parse(shadowOf(video).getVideoURIString())));
        // Completion advances the queue to the second chapter, which the provider also serves from
        // the zip.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertArrayEquals(bytes("bag"), read(watch, Uri.parse(shadowOf(video).getVideoURIString())));
    }

    /** A level of the list tab built again while the one that downloaded is still shown, never paused. */
    @Test
    public void aVideoDownloadedInASubLevelIsKeptForTheLevelBuiltAgain() throws Exception {
        startOnTab(2);
        final GridView drills = (GridView) openList(2, 4).getView().findViewById(R.id.gridView);
        button(drills, 0, R.id.rightButton).performClick();
        waitUntil(() -> button(drills, 0, R.id.rightButton).getText().equals("DELETE"));

        // Opening the same level again, while the first one is still shown, must already show it
        // as downloaded.
        GridView again = (GridView) openList(2, 4).getView().findViewById(R.id.gridView);
        assertEquals("PLAY", button(again, 0, R.id.leftButton).getText());
        assertEquals("DELETE", button(again, 0, R.id.rightButton).getText());
    }

    @Test
    public void theProviderInflatesCompressedEntriesAndRefusesMissingOnes() throws Exception {
        // 5000 copies of a 15-character phrase give 75000 bytes that compress well, stored as the
        // deflated entry.
        byte[] text = new String(new char[5000]).replace("\0", "jab cross hook ").getBytes("UTF-8");
        writeExpansionZip("a.mp4", new byte[3], "clips/combo.mp4", text);
        Context context = RuntimeEnvironment.getApplication();
        String provider = "content://" + context.getPackageName() + ".LVAZipUriProvider/";

        assertArrayEquals(text, read(context, Uri.parse(provider + "clips/combo.mp4")));
        try {
            // An entry the zip lacks makes the provider throw FileNotFoundException.
            read(context, Uri.parse(provider + "clips/none.mp4"));
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    /** The player fails in SD; once the user has read why, it plays the LD link instead. */
    @Test
    public void anSdPlaybackErrorFallsBackToTheLdLink() throws Exception {
        GridView grid = startOnTab(2);
        // Storing SD as the definition makes the first playback use the SD link.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("videoDefinition", "SD").commit();
        button(grid, 0, R.id.leftButton).performClick();
        LVAWatchVideo watch = startWatchVideo();
        assertEquals(link(LVATabUtilities.vimeoSD, "jab_basics"), shadowOf(videoView(watch)).getVideoURIString());

        MediaPlayer player = new MediaPlayer();
        // Gives the LD link's source playable info so it can be prepared after the switch.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(watch, Uri.parse(link(LVATabUtilities.vimeoLD, "jab_basics"))), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // EMULATE makes calls in an invalid state behave as on a device, and ERROR is the state
        // the error listener receives.
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        shadowOf(player).setState(ShadowMediaPlayer.State.ERROR);
        shadowOf(videoView(watch)).getOnErrorListener().onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals("Error playing SD version", dialogTitle());
        // The negative button accepts the fallback, so the same player gets the LD source and
        // starts.
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(DataSource.toDataSource(watch, Uri.parse(link(LVATabUtilities.vimeoLD, "jab_basics"))), shadowOf(player).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
    }

    @Test
    public void choosingSdStoresItAndReloadsAtTheSamePosition() throws Exception {
        GridView grid = startOnTab(2);
        button(grid, 0, R.id.leftButton).performClick();
        LVAWatchVideo watch = startWatchVideo();
        VideoView video = videoView(watch);
        video.seekTo(42000);

        // VideoView anchors its controller once the player opens, which Robolectric's VideoView never does
        watch.mc.setAnchorView((View) video.getParent());
        // The controller's first child's first child holds the definition buttons, and index 1 is
        // SD.
        ViewGroup definitions = (ViewGroup) ((ViewGroup) watch.mc.getChildAt(0)).getChildAt(0);
        assertEquals("SD", ((Button) definitions.getChildAt(1)).getText());
        definitions.getChildAt(1).performClick();

        // Choosing SD stores it and the current position of 42000 ms, then reloads the SD link.
        assertEquals("SD", PreferenceManager.getDefaultSharedPreferences(watch).getString("videoDefinition", null));
        assertEquals(42000, PreferenceManager.getDefaultSharedPreferences(watch).getInt("currentVideoTime", 0));
        assertEquals(link(LVATabUtilities.vimeoSD, "jab_basics"), shadowOf(video).getVideoURIString());
        final int[] seekedTo = {-1};
        // A MediaPlayer subclass records where onPrepared seeks to, which must be the stored
        // 42000.
        shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer() {
            @Override
            public void seekTo(int msec) {
                seekedTo[0] = msec;
            }
        });
        assertEquals(42000, seekedTo[0]);
    }
}
