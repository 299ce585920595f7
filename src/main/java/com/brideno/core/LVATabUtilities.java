package com.brideno.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import android.app.ActionBar;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brideno.SportVideosBoxingTipsandTechniques.R;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.brideno.core.inappbilling.util.IabHelper;
import com.brideno.core.inappbilling.util.IabResult;
import com.brideno.core.inappbilling.util.Purchase;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Shared state and helpers of every tab. The configuration lives in res/raw (see the README):
 * properties_app, properties_tab..., tab...data, iap, iap_bundles, iap_upgrades and vimeo_ld, _sd,
 * _hd. The loaded app properties stay in appProperties, so they can be changed before a screen
 * reads them.
 */
public class LVATabUtilities {

    public static Activity mainActivity;
    public static Context context;
    public static Fragment[] fragments;
    public static ViewPager viewPager;

    public static int tabBeingDisplayed = 0;
    public static int subTabBeingDisplayed = -1;
    public static int subSubTabBeingDisplayed = -1;
    public static int indexOfVideoToPlay = 0;
    public static int lastSavedOrientation = 0;

    public static Map<String, String> currentViewProperties;

    public static Class WatchVideoClass;
    public static Class SecondaryScreenClass;

    public static IabHelper iabHelper;
    public static UiLifecycleHelper uiHelper;

    public static Map<String, String> appProperties;
    public static LVAInAppPurchase[] inAppPurchases = new LVAInAppPurchase[0];
    public static Map<String, String> iapBundles = new LinkedHashMap<String, String>();
    public static Map<String, String> iapUpgrades = new LinkedHashMap<String, String>();
    public static Map<String, String> vimeoLD = new HashMap<String, String>();
    public static Map<String, String> vimeoSD = new HashMap<String, String>();
    public static Map<String, String> vimeoHD = new HashMap<String, String>();

    //*************************
    // Configuration and data
    //*************************

    private static Context anyContext() {
        return context != null ? context : mainActivity;
    }

    public static String getAppProperty(String key) {
        if (appProperties == null) appProperties = readPropertiesFile("properties_app");
        return appProperties.get(key);
    }

    /** The properties of res/raw/rawName; empty when there is no such file. */
    public static Map<String, String> readPropertiesFile(String rawName) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        Context ctx = anyContext();
        int id = ctx == null ? 0 : ctx.getResources().getIdentifier(rawName, "raw", ctx.getPackageName());
        if (id == 0) {
            Log.d("BRIDENO", "No properties file " + rawName);
            return map;
        }
        Properties properties = new Properties();
        try {
            InputStream in = ctx.getResources().openRawResource(id);
            properties.load(new InputStreamReader(in, "UTF-8"));
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        for (String name : properties.stringPropertyNames()) map.put(name, properties.getProperty(name));
        return map;
    }

    private static String levelName(int tab, int subTab, int subSubTab) {
        String name = "tab" + tab;
        if (subTab >= 0) name += "_submenu" + subTab;
        if (subTab >= 0 && subSubTab >= 0) name += "_subsubmenu" + subSubTab;
        return name;
    }

    public static Map<String, String> getTabProperties(int tab, int subTab, int subSubTab) {
        return readPropertiesFile("properties_" + levelName(tab, subTab, subSubTab));
    }

    /** The videos of a tab level: Video{i}{Field} keys, read until Video{i}DisplayName is missing. */
    public static LVAVideo[] getTabData(int tab, int subTab, int subSubTab) {
        String name = levelName(tab, subTab, subSubTab);
        return getTabData(name + (subTab >= 0 ? "_data" : "data"));
    }

    /** The videos of the data file res/raw/dataFile, in the same format. */
    public static LVAVideo[] getTabData(String dataFile) {
        Map<String, String> data = readPropertiesFile(dataFile);
        List<LVAVideo> videos = new ArrayList<LVAVideo>();
        for (int i = 0; data.get("Video" + i + "DisplayName") != null; i++) {
            String keyPrefix = "Video" + i;
            LVAVideo video = new LVAVideo(data.get(keyPrefix + "DisplayName"), data.get(keyPrefix + "Filename"), 0);
            video.setThumbnailName(data.get(keyPrefix + "ThumbnailName"));
            if (video.getThumbnailName() != null && anyContext() != null) {
                video.setThumbnail(anyContext().getResources().getIdentifier(video.getThumbnailName(), "drawable", anyContext().getPackageName()));
            }
            video.setProductId(value(data, keyPrefix + "ProductId", "free"));
            video.setParentProductId(value(data, keyPrefix + "ParentProductId", "blank"));
            video.setVideoType(value(data, keyPrefix + "VideoType", ""));
            video.setPreviewVideo(value(data, keyPrefix + "PreviewVideo", "blank"));
            video.setVideoEntryTime(value(data, keyPrefix + "VideoEntryTime", "0"));
            video.setDescription(value(data, keyPrefix + "Description", ""));
            video.setUnformattedDescription(value(data, keyPrefix + "UnformattedDescription", "blank"));
            video.setSubtitle(value(data, keyPrefix + "Subtitle", "blank"));
            video.setRunningTime(value(data, keyPrefix + "RunningTime", ""));
            video.setSectionHeader(value(data, keyPrefix + "SectionHeader", "blank"));
            video.setDisplaySectionHeader(data.get(keyPrefix + "SectionHeader") != null);
            videos.add(video);
        }
        return videos.toArray(new LVAVideo[videos.size()]);
    }

    private static String value(Map<String, String> map, String key, String fallback) {
        String value = map.get(key);
        return value != null ? value : fallback;
    }

    public static String getPropertyTabAppDefault(String key, Map<String, String> tabProperties, String fallback) {
        if (tabProperties != null && tabProperties.get(key) != null) return tabProperties.get(key);
        if (getAppProperty(key) != null) return getAppProperty(key);
        return fallback;
    }

    /** Loads the products, bundles, upgrades and video links, and keeps the context for the tabs. */
    public static void getPurchaseDetails(Context ctx) {
        context = ctx;
        Map<String, String> products = readPropertiesFile("iap");
        List<LVAInAppPurchase> purchases = new ArrayList<LVAInAppPurchase>();
        for (int i = 0; products.get("Product" + i + "Id") != null; i++) {
            LVAInAppPurchase iap = new LVAInAppPurchase(products.get("Product" + i + "Id"));
            iap.setTitle(value(products, "Product" + i + "Title", ""));
            iap.setPrice(value(products, "Product" + i + "Price", ""));
            iap.setPurchased(isIAPPurchased(iap.getProductId()));
            purchases.add(iap);
        }
        inAppPurchases = purchases.toArray(new LVAInAppPurchase[purchases.size()]);
        iapBundles = readPropertiesFile("iap_bundles");
        iapUpgrades = readPropertiesFile("iap_upgrades");
        vimeoLD = readPropertiesFile("vimeo_ld");
        vimeoSD = readPropertiesFile("vimeo_sd");
        vimeoHD = readPropertiesFile("vimeo_hd");
    }

    public static LVAInAppPurchase getIAP(String productId) {
        for (LVAInAppPurchase iap : inAppPurchases) {
            if (iap.getProductId().equalsIgnoreCase(productId)) return iap;
        }
        return null;
    }

    /** "videos/Jab Drill.mp4" gives "Jab Drill-VAP", the name the video links are kept under. */
    public static String getVimeoFilename(String filename) {
        String name = filename.substring(filename.lastIndexOf('/') + 1);
        if (name.lastIndexOf('.') > 0) name = name.substring(0, name.lastIndexOf('.'));
        return name + "-VAP";
    }

    /** True when every chapter is cut from the same file. */
    public static boolean singleFullVideo(LVAVideo[] videos) {
        if (videos == null || videos.length < 2) return false;
        for (LVAVideo video : videos) {
            if (!videos[0].getFilename().equals(video.getFilename())) return false;
        }
        return true;
    }

    public static void writeVideosArrayToSharedPreferences(Context ctx, LVAVideo[] videos, String key) {
        for (int i = 0; i < videos.length; i++) {
            videos[i].writeToSharedPreferences(ctx, key + i);
        }
    }

    /** Copies the file sizes stored under key into the given videos, matched by file name. */
    public static LVAVideo[] updateVideosArrayFromSharedPreferences(LVAVideo[] videos, Context ctx, String key) {
        LVAVideo[] saved = LVAVideo.readVideosArrayFromSharedPreferences(ctx, key);
        if (saved == null || videos == null) return videos;
        for (LVAVideo video : videos) {
            for (LVAVideo savedVideo : saved) {
                if (savedVideo.getFilename().equals(video.getFilename()) && savedVideo.getFileSize() > 0) {
                    video.setFileSize(savedVideo.getFileSize());
                }
            }
        }
        return videos;
    }

    //*************************
    // Purchases
    //*************************

    private static SharedPreferences purchaseSettings(Context ctx) {
        return ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
    }

    /** Appends the lowercase SKU to "PurchasesAlreadyMade", comma separated, so "uppercut.rent48" reads as a rental of uppercut. */
    public static void recordPurchasedProduct(String sku, Purchase purchase) {
        SharedPreferences settings = purchaseSettings(anyContext());
        String purchases = settings.getString("PurchasesAlreadyMade", "");
        purchases = purchases.equals("") ? sku.toLowerCase() : purchases + "," + sku.toLowerCase();
        settings.edit().putString("PurchasesAlreadyMade", purchases).putBoolean("AlreadyMadeAPurchase", true).commit();
        Log.d("BRIDENO", "PurchasesAlreadyMade - " + purchases);
    }

    /** Bought: recorded in "PurchasesAlreadyMade", marked bought by the store's inventory, or reached through a bought upgrade. */
    public static boolean isIAPPurchased(String productId) {
        if (productId == null) return false;
        Context ctx = anyContext();
        if (ctx != null) {
            for (String sku : purchaseSettings(ctx).getString("PurchasesAlreadyMade", "").split(",")) {
                if (sku.equalsIgnoreCase(productId)) return true;
            }
        }
        LVAInAppPurchase iap = getIAP(productId);
        if (iap != null && Boolean.TRUE.equals(iap.getPurchased())) return true;
        for (Map.Entry<String, String> upgrade : iapUpgrades.entrySet()) {
            if (upgrade.getValue().equalsIgnoreCase(productId) && isIAPPurchased(upgrade.getKey())) return true;
        }
        return false;
    }

    public static boolean alreadyMadeAPurchase(Context ctx) {
        return purchaseSettings(ctx).getBoolean("AlreadyMadeAPurchase", false);
    }

    /** A bundle is for sale while it isn't bought and holds a product not yet bought; an upgrade while the bundle it leads to is. */
    public static boolean bundleAvailableForPurchase(Context ctx, String bundleId) {
        if (bundleId == null || isIAPPurchased(bundleId)) return false;
        if (iapIsUpgrade(bundleId)) return bundleAvailableForPurchase(ctx, getUpgradeToProductId(bundleId));
        for (Map.Entry<String, String> bundle : iapBundles.entrySet()) {
            if (!bundle.getKey().equalsIgnoreCase(bundleId)) continue;
            for (String productId : bundle.getValue().split(",")) {
                if (!isIAPPurchased(productId.trim())) return true;
            }
        }
        return false;
    }

    /** Sold in the store (res/raw/iap) and not yet bought. */
    public static boolean isProductAvailableForPurchase(String productId) {
        return getIAP(productId) != null && !isIAPPurchased(productId);
    }

    public static Boolean isParentBundleAvailableForPurchaseForGivenProductID(String productId) {
        for (String bundleId : returnParentProductIDsForGivenProductID(productId).split(",")) {
            if (!bundleId.equals("") && bundleAvailableForPurchase(anyContext(), bundleId)) return true;
        }
        return false;
    }

    /** The bundles that hold the product, comma separated; "" when none. */
    public static String returnParentProductIDsForGivenProductID(String productId) {
        String parents = "";
        for (Map.Entry<String, String> bundle : iapBundles.entrySet()) {
            for (String id : bundle.getValue().split(",")) {
                if (id.trim().equalsIgnoreCase(productId)) {
                    parents = parents.equals("") ? bundle.getKey() : parents + "," + bundle.getKey();
                }
            }
        }
        return parents;
    }

    public static boolean productHasRentalOptions(String productId) {
        return !rentalOptionsForProductID(productId).isEmpty();
    }

    /** The products whose id is this product's id, a dot and a rental part ("uppercut.rent48"). */
    public static List<String> rentalOptionsForProductID(String productId) {
        List<String> rentals = new ArrayList<String>();
        if (productId == null) return rentals;
        for (LVAInAppPurchase iap : inAppPurchases) {
            if (iap.getProductId().toLowerCase().startsWith(productId.toLowerCase() + ".")) rentals.add(iap.getProductId());
        }
        return rentals;
    }

    public static boolean iapIsUpgrade(String productId) {
        return getUpgradeToProductId(productId) != null;
    }

    /** The bundle an upgrade product leads to, as res/raw/iap_upgrades names it; null when it is no upgrade. */
    public static String getUpgradeToProductId(String productId) {
        for (Map.Entry<String, String> upgrade : iapUpgrades.entrySet()) {
            if (upgrade.getKey().equalsIgnoreCase(productId)) return upgrade.getValue();
        }
        return null;
    }

    /**
     * Shows the purchase screen for the video in the current tab; the caller's listener hears how
     * each purchase ends, and a successful purchase closes the screen.
     */
    public static void purchaseVideo(String productId, final IabHelper.OnIabPurchaseFinishedListener listener, LVAVideo video, int buttonColour, int buttonTextColour, int backgroundColour, int textColour) {
        Log.d("BRIDENO", "purchaseVideo - " + productId);
        LVAPurchaseFragment purchaseFragment = new LVAPurchaseFragment();
        purchaseFragment.videoToPurchase = video;
        purchaseFragment.buttonHEX = buttonColour;
        purchaseFragment.buttonFontHEX = buttonTextColour;
        purchaseFragment.backgroundHEX = backgroundColour;
        purchaseFragment.textHEX = textColour;
        purchaseFragment.purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                if (result.isSuccess()) removeFragmentFromCurrentViewPagerTab("PurchaseScreen");
                listener.onIabPurchaseFinished(result, purchase);
            }
        };
        addFragmentToCurrentFragment(purchaseFragment, "PurchaseScreen");
    }

    /** True while the current tab holds the purchase screen (added by addFragmentToCurrentFragment). */
    public static boolean purchaseScreenAlreadyLoaded() {
        return fragments[tabBeingDisplayed].getChildFragmentManager().findFragmentByTag("PurchaseScreen") != null;
    }

    public static boolean detailsScreenAlreadyLoaded() {
        return fragments[tabBeingDisplayed].getChildFragmentManager().findFragmentByTag("DetailsScreen") != null;
    }

    /** The video's name and description in a dialog, over the purchase alert it was opened from. */
    public static void showDetailsAlert(Activity activity, LVAVideo video, Map<String, String> tabProperties) {
        new AlertDialog.Builder(activity)
                .setTitle(video.getDisplayName())
                .setMessage(video.getUnformattedDescription())
                .setPositiveButton("Close", null)
                .show();
    }

    //*************************
    // Navigation and playback
    //*************************

    /** Shows fragment over the current tab's content, on the tab's own back stack (Back pops it). */
    public static void addFragmentToCurrentFragment(Fragment fragment, String tag) {
        Fragment currentTab = fragments[tabBeingDisplayed];
        View tabView = currentTab.getView();
        if (tabView.getId() == View.NO_ID) tabView.setId(View.generateViewId());
        Log.d("BRIDENO", "Adding fragment " + tag + " to tab " + tabBeingDisplayed);
        currentTab.getChildFragmentManager().beginTransaction().add(tabView.getId(), fragment, tag).addToBackStack(tag).commit();
    }

    /** Takes the fragment added under tag (and anything opened over it) off the current tab. */
    public static void removeFragmentFromCurrentViewPagerTab(String tag) {
        Log.d("BRIDENO", "Removing fragment " + tag + " from tab " + tabBeingDisplayed);
        fragments[tabBeingDisplayed].getChildFragmentManager().popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Starts WatchVideoClass on the comma list. A path in getExternalFilesDir(null) (a downloaded
     * file) plays from there; a file with a video link plays from its link at each definition,
     * trying the "-PROCESSED-VAP" link first as the downloads do; any other name goes as it is (a
     * raw resource or an entry of the expansion zip). inTime is the entry time in milliseconds.
     */
    public static void playVideo(Activity activity, String commaListOfFiles, String inTime) {
        String downloadFolder = String.valueOf(activity.getExternalFilesDir(null));
        String[] files = commaListOfFiles.split(",");
        String[] ld = new String[files.length];
        String[] sd = new String[files.length];
        String[] hd = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            String vimeoName = getVimeoFilename(files[i]);
            String processedName = vimeoName.split("-VAP")[0] + "-PROCESSED-VAP";
            if (vimeoLD.get(processedName) != null) vimeoName = processedName;
            if (files[i].startsWith(downloadFolder) || vimeoLD.get(vimeoName) == null) {
                ld[i] = sd[i] = hd[i] = files[i];
            } else {
                ld[i] = vimeoLD.get(vimeoName);
                sd[i] = vimeoSD.get(vimeoName) != null ? vimeoSD.get(vimeoName) : ld[i];
                hd[i] = vimeoHD.get(vimeoName) != null ? vimeoHD.get(vimeoName) : ld[i];
            }
        }
        Log.d("BRIDENO", "playVideo - " + ld[0] + " from " + inTime);
        Intent intent = new Intent(activity, WatchVideoClass);
        intent.putExtra("com.brideno.EXTRA_VIDEO_TITLE_LD", TextUtils.join(",", ld));
        intent.putExtra("com.brideno.EXTRA_VIDEO_TITLE_SD", TextUtils.join(",", sd));
        intent.putExtra("com.brideno.EXTRA_VIDEO_TITLE_HD", TextUtils.join(",", hd));
        intent.putExtra("com.brideno.EXTRA_VIDEO_IN_TIME", inTime);
        activity.startActivity(intent);
    }

    /** The link of a file (a PDF or MP3) in the app's S3 bucket; the us-east-1 host names no region. */
    public static String s3Link(String filename) {
        String location = getAppProperty("S3BucketLocation");
        String host = location.equals("us-east-1") ? "https://s3.amazonaws.com" : "https://s3-" + location + ".amazonaws.com";
        return host + "/" + getAppProperty("S3Bucket") + "/" + filename;
    }

    /** Offers the downloaded PDF of video to the device's PDF viewers; without one, nothing opens. */
    public static void openDownloadedPDF(Activity activity, LVAVideo video) {
        File file = new File(activity.getExternalFilesDir(null) + "/" + video.getS3Filename().replaceAll("\\s+", ""));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/pdf");
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        try {
            activity.startActivity(Intent.createChooser(intent, "Open File"));
        } catch (ActivityNotFoundException e) {
            // Nothing happens
        }
    }

    public static boolean isConnected(Context ctx) {
        NetworkInfo networkInfo = ((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    //*************************
    // Launch prompts
    //*************************

    /** Offers the bonus video for a share; the share's result comes back to the activity's onActivityResult. */
    public static void requestFacebookShare(final Activity activity, final String link, String bonusVideo, final String title, final String message, final String pictureURL) {
        Log.d("BRIDENO", "requestFacebookShare - " + link);
        new AlertDialog.Builder(activity).setTitle("Share On Facebook!").setMessage("Share this app on Facebook and '" + bonusVideo + "' will be unlocked").setPositiveButton("Share", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(activity).setLink(link).setName(title).setDescription(message).setPicture(pictureURL).build();
                uiHelper.trackPendingDialogCall(shareDialog.present());
            }
        }).setNegativeButton("No Thanks", null).show();
    }

    /** Asks for a review; accepting opens the package's store page and marks fiveStarBonus "justUnlocked". */
    public static void requestFiveStarReview(final Activity activity, final String packageName, String bonusName) {
        Log.d("BRIDENO", "requestFiveStarReview - " + packageName);
        new AlertDialog.Builder(activity).setTitle("Enjoying The App?").setMessage("Give us a 5 star review and '" + bonusName + "' will be unlocked").setPositiveButton("Review", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("fiveStarBonus", "justUnlocked").commit();
            }
        }).setNegativeButton("No Thanks", null).show();
    }

    /** Asks for a mailing list sign-up; accepting opens the sign-up page in SecondaryScreenClass. */
    public static void requestMailingListSignUp(final Activity activity) {
        Log.d("BRIDENO", "requestMailingListSignUp");
        new AlertDialog.Builder(activity).setTitle("Join Our Email List!").setMessage("Sign up to our email list and a bonus video will be unlocked").setPositiveButton("Sign Up", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(activity, SecondaryScreenClass);
                intent.putExtra("com.brideno.EXTRA_TYPE_OF_SECONDAY_SCREEN", "SignUpPage");
                activity.startActivity(intent);
            }
        }).setNegativeButton("No Thanks", null).show();
    }

    //*************************
    // Screen and drawing
    //*************************

    /** The resources of the known context; the system's before the app has set one. */
    private static Resources resources() {
        Context ctx = anyContext();
        return ctx != null ? ctx.getResources() : Resources.getSystem();
    }

    /** The context views are made in: the shown activity, else the app. */
    private static Context viewContext() {
        return mainActivity != null ? mainActivity : context;
    }

    /** "small", "normal", "large", "xlarge" or "undefined", always these literals (callers compare with ==). */
    public static String getDeviceSizeCategory() {
        switch (resources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                return "small";
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                return "normal";
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                return "large";
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return "xlarge";
            default:
                return "undefined";
        }
    }

    /** {width, height} in pixels of the screen as the activity is shown now. */
    public static int[] getScreenSize(Activity activity) {
        DisplayMetrics metrics = (activity != null ? activity.getResources() : resources()).getDisplayMetrics();
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    public static float getScreenDensity() {
        return resources().getDisplayMetrics().density;
    }

    public static float getScreenDensity(Context ctx) {
        return ctx != null ? ctx.getResources().getDisplayMetrics().density : getScreenDensity();
    }

    /**
     * Height in pixels of masterproject's tab strip, which lies over the bottom of the tabs; 48dp
     * until the strip is laid out, and 0 where no strip is shown (DanceFloorGame's tabs are in the
     * action bar).
     */
    public static int getTabBarHeight() {
        View strip = mainActivity == null ? null : mainActivity.findViewById(R.id.slidingTabLayoutContainer);
        if (!(strip instanceof ViewGroup) || ((ViewGroup) strip).getChildCount() == 0) return 0;
        return strip.getHeight() > 0 ? strip.getHeight() : (int) (48 * getScreenDensity());
    }

    /** Height in pixels of all the rows of a grid, as its adapter's cells measure. */
    public static int getAbsListViewHeight(GridView gridView) {
        ListAdapter adapter = gridView.getAdapter();
        if (adapter == null || adapter.getCount() == 0) return 0;
        // A grid counts its columns when it is laid out; before that, one a row.
        int columns = Math.max(gridView.getNumColumns(), 1);
        int rows = (adapter.getCount() + columns - 1) / columns;
        int height = gridView.getPaddingTop() + gridView.getPaddingBottom() + gridView.getVerticalSpacing() * (rows - 1);
        for (int row = 0; row < rows; row++) {
            View cell = adapter.getView(row * columns, null, gridView);
            cell.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            height += cell.getMeasuredHeight();
        }
        return height;
    }

    /** The pixel size of a drawable's image, read without decoding it (-1 or 0 when there is none). */
    private static BitmapFactory.Options imageBounds(Resources res, int drawableId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, drawableId, options);
        return options;
    }

    /** Height over width of a drawable's image; 1 when there is no image. */
    public static float getImageAspectRatio(int drawableId) {
        BitmapFactory.Options options = imageBounds(resources(), drawableId);
        return options.outWidth > 0 ? (float) options.outHeight / options.outWidth : 1f;
    }

    public static boolean imageIsPortrait(Context ctx, int drawableId) {
        BitmapFactory.Options options = imageBounds(ctx.getResources(), drawableId);
        return options.outHeight > options.outWidth;
    }

    public static boolean imageIsSquare(Context ctx, int drawableId) {
        BitmapFactory.Options options = imageBounds(ctx.getResources(), drawableId);
        return options.outWidth > 0 && options.outHeight == options.outWidth;
    }

    /**
     * A round button size pixels across: a disc of backgroundColour with a plain symbol in
     * foregroundColour, by kind: "play" the word PLAY, "purchase" BUY, "details" an i,
     * "goToAnotherView" OPEN. It comes with RelativeLayout.LayoutParams that align it to its
     * parent's bottom right corner.
     */
    public static ImageButton createRoundButton(String kind, int size, int backgroundColour, int foregroundColour) {
        ImageButton button = new ImageButton(viewContext());
        GradientDrawable disc = new GradientDrawable();
        disc.setShape(GradientDrawable.OVAL);
        disc.setColor(backgroundColour);
        button.setBackgroundDrawable(disc);
        button.setPadding(0, 0, 0, 0);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        button.setContentDescription(kind);

        int side = Math.max(size, 1);
        float centre = side / 2f;
        Bitmap symbol = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(symbol);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(foregroundColour);
        String word = kind.equals("play") ? "PLAY" : kind.equals("purchase") ? "BUY" : kind.equals("details") ? "i" : kind.equals("goToAnotherView") ? "OPEN" : "";
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(side * (word.length() > 1 ? 0.24f : 0.5f));
        canvas.drawText(word, centre, centre - (paint.descent() + paint.ascent()) / 2, paint);
        button.setImageBitmap(symbol);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        button.setLayoutParams(params);
        return button;
    }

    public static boolean hasAboutVideo(Map<String, String> tabProperties) {
        String video = tabProperties.get("AboutVideo");
        return video != null && !video.trim().equals("");
    }

    /** The networks named in SocialMediaButtons ("Facebook,Twitter"), in order. */
    private static List<String> socialMediaNames(Map<String, String> tabProperties) {
        List<String> names = new ArrayList<String>();
        String list = tabProperties.get("SocialMediaButtons");
        if (list == null) return names;
        for (String name : list.split(",")) {
            if (!name.trim().equals("")) names.add(name.trim());
        }
        return names;
    }

    public static int numberOfSocialMediaButtons(Map<String, String> tabProperties) {
        return socialMediaNames(tabProperties).size();
    }

    /**
     * A row of one square button, size pixels across, per network in SocialMediaButtons: its
     * drawable is the network's name in lower case, and a tap opens the link under the name plus
     * "URL" (FacebookURL). The row comes with RelativeLayout.LayoutParams, aligned to its parent's
     * right; the room the row is given beyond the buttons spaces them out, half a share at each end.
     */
    public static LinearLayout socialMediaButtonLayout(final Activity activity, Map<String, String> tabProperties, int size) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams rowParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, size);
        rowParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        row.setLayoutParams(rowParams);

        List<String> names = socialMediaNames(tabProperties);
        for (int i = 0; i <= names.size(); i++) {
            View space = new View(activity);
            space.setLayoutParams(new LinearLayout.LayoutParams(0, 0, i == 0 || i == names.size() ? 1 : 2));
            row.addView(space);
            if (i == names.size()) break;

            String name = names.get(i);
            final String link = tabProperties.get(name + "URL");
            Log.d("BRIDENO", "Social button - " + name + " - " + link);
            ImageButton button = new ImageButton(activity);
            button.setBackgroundResource(activity.getResources().getIdentifier(name.toLowerCase(), "drawable", activity.getPackageName()));
            button.setContentDescription(name);
            button.setLayoutParams(new LinearLayout.LayoutParams(size, size));
            if (link != null) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                    }
                });
            }
            row.addView(button);
        }
        return row;
    }

    /** Colours a tab's view with BackgroundHEX of the tab, else of the app; without one it keeps its own. */
    public static void setUpTabBackground(Activity activity, ViewGroup tabView, Map<String, String> tabProperties) {
        String colour = getPropertyTabAppDefault("BackgroundHEX", tabProperties, null);
        Log.d("BRIDENO", "Tab background - " + colour);
        if (colour != null) tabView.setBackgroundColor(Color.parseColor(colour));
    }

    /** Colours the activity's window with the app's BackgroundHEX; without one it keeps the theme's. */
    public static void setUpBackground(Activity activity) {
        String colour = getAppProperty("BackgroundHEX");
        if (colour != null) activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor(colour)));
    }

    /**
     * The action bar in NavBarColourHEX and its title, the activity's, in NavBarTitleColour. The
     * title colour is also given to the bar's title view, so titles set later keep it.
     */
    public static void setUpActionBar(Activity activity) {
        ActionBar actionBar = activity.getActionBar();
        if (actionBar == null) return;
        int titleColour = Color.parseColor(getAppProperty("NavBarTitleColour"));
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(getAppProperty("NavBarColourHEX"))));
        actionBar.setStackedBackgroundDrawable(new ColorDrawable(Color.parseColor(getAppProperty("NavBarColourHEX"))));
        SpannableString title = new SpannableString(activity.getTitle());
        title.setSpan(new ForegroundColorSpan(titleColour), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBar.setTitle(title);
        View titleView = activity.getWindow().getDecorView().findViewById(Resources.getSystem().getIdentifier("action_bar_title", "id", "android"));
        if (titleView instanceof TextView) ((TextView) titleView).setTextColor(titleColour);
    }
}
