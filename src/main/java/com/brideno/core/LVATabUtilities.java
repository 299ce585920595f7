package com.brideno.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.brideno.core.inappbilling.util.IabHelper;
import com.brideno.core.inappbilling.util.Purchase;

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

    /** The properties of res/raw/rawName, in file order; empty when there is no such file. */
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
        Map<String, String> data = readPropertiesFile(name + (subTab >= 0 ? "_data" : "data"));
        List<LVAVideo> videos = new ArrayList<LVAVideo>();
        for (int i = 0; data.get("Video" + i + "DisplayName") != null; i++) {
            String p = "Video" + i;
            LVAVideo video = new LVAVideo(data.get(p + "DisplayName"), data.get(p + "Filename"), 0);
            video.setThumbnailName(data.get(p + "ThumbnailName"));
            if (video.getThumbnailName() != null && anyContext() != null) {
                video.setThumbnail(anyContext().getResources().getIdentifier(video.getThumbnailName(), "drawable", anyContext().getPackageName()));
            }
            video.setProductId(value(data, p + "ProductId", "free"));
            video.setParentProductId(value(data, p + "ParentProductId", "blank"));
            video.setVideoType(value(data, p + "VideoType", ""));
            video.setPreviewVideo(value(data, p + "PreviewVideo", "blank"));
            video.setVideoEntryTime(value(data, p + "VideoEntryTime", "0"));
            video.setDescription(value(data, p + "Description", ""));
            video.setUnformattedDescription(value(data, p + "UnformattedDescription", "blank"));
            video.setSubtitle(value(data, p + "Subtitle", "blank"));
            video.setRunningTime(value(data, p + "RunningTime", ""));
            video.setSectionHeader(value(data, p + "SectionHeader", "blank"));
            video.setDisplaySectionHeader(data.get(p + "SectionHeader") != null);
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

    /** Shows the purchase screen for the video in the current tab; the caller's listener hears how each purchase ends. */
    public static void purchaseVideo(String productId, IabHelper.OnIabPurchaseFinishedListener listener, LVAVideo video, int buttonColour, int buttonTextColour, int backgroundColour, int textColour) {
        Log.d("BRIDENO", "purchaseVideo - " + productId);
        LVAPurchaseFragment purchaseFragment = new LVAPurchaseFragment();
        purchaseFragment.videoToPurchase = video;
        purchaseFragment.buttonHEX = buttonColour;
        purchaseFragment.buttonFontHEX = buttonTextColour;
        purchaseFragment.backgroundHEX = backgroundColour;
        purchaseFragment.textHEX = textColour;
        purchaseFragment.purchaseFinishedListener = listener;
        addFragmentToCurrentFragment(purchaseFragment, "PurchaseScreen");
    }

    public static boolean purchaseScreenAlreadyLoaded() {
        return false;
    }

    public static boolean detailsScreenAlreadyLoaded() {
        return false;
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

    public static void addFragmentToCurrentFragment(Fragment fragment, String tag) {
    }

    public static void removeFragmentFromCurrentViewPagerTab(String tag) {
    }

    public static void playVideo(Activity activity, String commaListOfFiles, String inTime) {
    }

    public static boolean isConnected(Context ctx) {
        return false;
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

    public static String getDeviceSizeCategory() {
        return "undefined";
    }

    public static int[] getScreenSize(Activity activity) {
        return new int[]{0, 0};
    }

    public static float getScreenDensity() {
        return 1f;
    }

    public static float getScreenDensity(Context ctx) {
        return 1f;
    }

    public static int getTabBarHeight() {
        return 0;
    }

    public static int getAbsListViewHeight(GridView gridView) {
        return 0;
    }

    public static float getImageAspectRatio(int drawableId) {
        return 1f;
    }

    public static boolean imageIsPortrait(Context ctx, int drawableId) {
        return false;
    }

    public static boolean imageIsSquare(Context ctx, int drawableId) {
        return false;
    }

    public static ImageButton createRoundButton(String kind, int size, int backgroundColour, int foregroundColour) {
        return null;
    }

    public static boolean hasAboutVideo(Map<String, String> tabProperties) {
        return false;
    }

    public static int numberOfSocialMediaButtons(Map<String, String> tabProperties) {
        return 0;
    }

    public static LinearLayout socialMediaButtonLayout(Activity activity, Map<String, String> tabProperties, int size) {
        return null;
    }

    public static void setUpTabBackgroundFINAL(Activity activity, ViewGroup tabView, Map<String, String> tabProperties) {
    }

    public static void setUpBackground(Activity activity) {
    }

    public static void setUpActionBar(Activity activity) {
    }
}
