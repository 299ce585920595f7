/*
 * Builds one row of a video list for an LVAGridAllTab. For each position it inflates a new row
 * layout, colours it from the tab's view properties and fills in the labels and an optional
 * section header. It then loads the thumbnail asynchronously and chooses captions and visibility
 * for two action buttons from the item's product id, video type, purchase state and download
 * state. Both buttons carry the same pipe-separated tag and send clicks back to the tab's
 * handleButtonTouch, and a tap anywhere on the row is forwarded to the first visible button. The
 * adapter keeps no state apart from the tab reference and reads videos, viewProperties and the
 * sub-tab numbers from the tab on every call, so the tab's array must be set before the list asks
 * for a count or a view.
 */
package com.brideno.core;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brideno.SportVideosBoxingTipsandTechniques.R;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class LVAGridAllArrayAdapter extends BaseAdapter {
    /**
     * The owning tab; every row reads its data, colours and tab numbers through this reference
     * rather than from a local copy.
     */
    private final LVAGridAllTab parentGridAllTab;

    public LVAGridAllArrayAdapter(LVAGridAllTab parentGridAllTab) {
        super();
        this.parentGridAllTab = parentGridAllTab;
    }

    @Override
    public int getCount() {
        // The row count follows the tab's videos array directly, so replacing that array changes
        // the count on the next layout pass.
        return parentGridAllTab.videos.length;
    }

    @Override
    public Object getItem(int position) {
        // No item object is exposed; getView indexes the tab's array by position instead of going
        // through getItem.
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    /**
     * convertView is never reused: each call inflates and styles a fresh row, so no state from an
     * earlier row can leak into this one.
     */
    @Override
    public View getView(final int position, View convertView,
                        ViewGroup parent) {
        int labelFontSize;
        int sublabelFontSize;
        // The pixel screen size is used twice below: for the button-width arithmetic and for the
        // portrait clamp on the image width.
        int[] screenSize = LVAButtonGroup.getScreenSize(LVATabUtilities.mainActivity);
        int screenWidth = screenSize[0];
        int screenHeight = screenSize[1];

        // Devices in the small, normal or undefined size categories get 16 sp labels and 12 sp
        // sublabels; all other categories get 18 and 14.
        if (LVATabUtilities.getDeviceSizeCategory() == "small" || LVATabUtilities.getDeviceSizeCategory() == "normal"
                || LVATabUtilities.getDeviceSizeCategory() == "undefined") {
            labelFontSize = 16;
            sublabelFontSize = 12;
        } else {
            labelFontSize = 18;
            sublabelFontSize = 14;
        }


        LayoutInflater inflater = (LayoutInflater) LVATabUtilities.context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        // Inflating with attachToRoot false lets the parent supply layout params while the adapter
        // returns the view itself for the list to attach.
        View gridItemView = inflater.inflate(R.layout.grid_all_item, parent, false);

        final LinearLayout headerAndItemLinearLayout = (LinearLayout) gridItemView.findViewById(R.id.headerAndItemLinearLayout);

        Log.d("BRIDENO", "GridAll " + Integer.toString(position) + " of " + (Integer.toString(parentGridAllTab.videos.length - 1)));
        // The first row gets 20 dp of top padding, for example 20 × 2.0 + 0.5 = 40.5, truncated to
        // 40 px. The last row gets 20 dp plus the tab bar height at the bottom so it can scroll
        // clear of the tab bar. With a single item only the position 0 branch runs, so that row
        // gets no bottom padding.
        if (position == 0) {

            gridItemView.setPadding(0,
                    (int) (20 * parent.getResources().getDisplayMetrics().density + 0.5f),
                    0,
                    0);
        } else if (position == parentGridAllTab.videos.length - 1) {

            Log.d("BRIDENO", "SETTING BOTTOM PADDING");

            gridItemView.setPadding(0,
                    0,
                    0,

                    (int) (20 * parent.getResources().getDisplayMetrics().density + LVATabUtilities.getTabBarHeight()));
        }

        final RelativeLayout innerRelativeLayout = (RelativeLayout) gridItemView.findViewById(R.id.innerRelativeLayout);

        String cellBackgroundColor = LVATabUtilities.getPropertyTabAppDefault("GridViewCellHEX", parentGridAllTab.viewProperties, "");

        // Passing the same colour at both gradient stops gives a solid fill.
        GradientDrawable backgroundDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{Color.parseColor(cellBackgroundColor), Color.parseColor(cellBackgroundColor)});
        // The border is a 2 px stroke in the button colour, drawn only when GridViewShowCellBorder
        // is exactly "on".
        if (LVATabUtilities.getPropertyTabAppDefault("GridViewShowCellBorder", parentGridAllTab.viewProperties, "").equals("on")) {
            backgroundDrawable.setStroke(2, Color.parseColor(LVATabUtilities.getPropertyTabAppDefault(
                    "GridViewButtonHEX", parentGridAllTab.viewProperties, "")));
        }

        innerRelativeLayout.setBackgroundDrawable(backgroundDrawable);


        final TextView label = (TextView) gridItemView.findViewById(R.id.label);
        label.setText(parentGridAllTab.videos[position].getDisplayName());
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, labelFontSize);
        label.setTextColor(Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("GridViewCellTextHEX", parentGridAllTab.viewProperties, "")));

        final TextView sublabel = (TextView) gridItemView.findViewById(R.id.sublabel);

        // The subtitle "blank" marks a missing subtitle; in that case the sublabel keeps whatever
        // text the layout gives it.
        if (!parentGridAllTab.videos[position].getSubtitle().equals("blank")) {
            sublabel.setText(parentGridAllTab.videos[position].getSubtitle());
        }

        sublabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, sublabelFontSize);
        sublabel.setTextColor(Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("GridViewCellTextHEX",
                parentGridAllTab.viewProperties, "")));
        sublabel.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));


        final TextView sectionHeader = (TextView) gridItemView.findViewById(R.id.sectionHeader);

        // Show a section header for the first item or whenever the header changes from the previous item
        if ((position == 0 && !parentGridAllTab.videos[position].getSectionHeader().equals("blank"))
                || (position > 0 && !parentGridAllTab.videos[position].getSectionHeader().equals("blank") &&
                (!parentGridAllTab.videos[position].getSectionHeader().equals(parentGridAllTab.videos[position - 1].getSectionHeader())))
                ) {
            // The header is styled only in this branch; in every other case it keeps its layout
            // defaults. The 25 and 10 margins set below are raw pixels, not dp.
            sectionHeader.setVisibility(View.VISIBLE);
            sectionHeader.setText(parentGridAllTab.videos[position].getSectionHeader());
            sectionHeader.setBackgroundColor(Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("GridViewHeaderHEX", parentGridAllTab.viewProperties, "")));
            sectionHeader.setTextColor(Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("GridViewHeaderTextHEX", parentGridAllTab.viewProperties, "")));
            ((LinearLayout.LayoutParams) sectionHeader.getLayoutParams()).setMargins(0, 25, 0, 10);
        }

        final ImageView imageView = (ImageView) gridItemView.findViewById(R.id.logo);

        // The thumbnail resource is looked up as "reduced_" plus the thumbnail name; getIdentifier
        // returns 0 when no such drawable exists, which is why the shape checks further down
        // require an id above 0.
        int reducedThumbnailID = LVATabUtilities.context.getResources().getIdentifier("reduced_" + parentGridAllTab.videos[position].getThumbnailName(), "drawable",
                LVATabUtilities.context.getPackageName());


        final RelativeLayout thumbnailWrapper = (RelativeLayout) gridItemView.findViewById(R.id.thumbnailWrapper);

        final ProgressBar loadingIcon = (ProgressBar) gridItemView.findViewById(R.id.loadingIcon);
        // The spinner is tinted translucent white over its own drawable.
        loadingIcon.getIndeterminateDrawable().setColorFilter(0xbbffffff, PorterDuff.Mode.SRC_ATOP);

        // The thumbnail wrapper keeps its layout height and the spinner keeps spinning until the
        // load completes or fails. Only then does the wrapper switch to wrap_content and the spinner hide.
        ImageLoader.getInstance().displayImage("drawable://" +  Integer.toString(reducedThumbnailID), imageView, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                Log.d("BRIDENO", "Loading complete! Setting image height to wrap_content.");
                thumbnailWrapper.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                loadingIcon.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // A failed load is routed to onLoadingComplete with a null bitmap, so the wrapper
                // is released and the spinner hidden on failure as well.
                onLoadingComplete(imageUri, view, null);
            }
        });

        ((RoundedImageView) imageView).setBorderWidth(1.0f);
        ((RoundedImageView) imageView).setBorderColor(Color.parseColor("#999999"));
        ((RoundedImageView) imageView).setCornerRadius(4.0f);

        final Button leftButton = (Button) gridItemView.findViewById(R.id.leftButton);
        final Button rightButton = (Button) gridItemView.findViewById(R.id.rightButton);

        // now set the background, etc.
        GradientDrawable buttonBackground = new GradientDrawable();
        // This single drawable is set as the background of both buttons, with corners of 2 dp.
        buttonBackground.setColor(Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("GridViewButtonHEX", parentGridAllTab.viewProperties, "")));
        buttonBackground.setCornerRadius((int) (2 * LVATabUtilities.getScreenDensity()));

        // Row width in dp is capped at 400. For example, 1080 px at density 3 gives 360 dp; 360 −
        // 100 − 50 = 210, so each button is 105 dp and the gap is 210 × 0.05 = 10.5, truncated to
        // 10. On a 400 dp row the button is 125 dp and the gap 12.
        int screenWidthInDP = (int) (screenWidth / LVATabUtilities.getScreenDensity(parent.getContext()));

        int rowWidthInDP = Math.min(screenWidthInDP, 400);

        int buttonPaddingWidth = 50;

        int horizontalRowPadding = 100; // padding around the rows of the grid, i.e. 50 on each side
        int buttonWidthInDP = ((rowWidthInDP - horizontalRowPadding - buttonPaddingWidth) * 1 / 2);
        int paddingBetweenButtonsInDP = (int) ((rowWidthInDP - horizontalRowPadding - buttonPaddingWidth) * (0.05));


        leftButton.setTextColor(Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("GridViewButtonTextHEX", parentGridAllTab.viewProperties, "")));
        // Converts the dp width to pixels with rounding: 105 dp at density 3 gives 315.5,
        // truncated to 315 px. The 10 gap is passed to setMargins unconverted, so it is applied as
        // pixels.
        LinearLayout.LayoutParams leftButtonLayoutParams = new LinearLayout.LayoutParams((int) (buttonWidthInDP * parent.getContext().getResources().getDisplayMetrics().density + 0.5f), LinearLayout.LayoutParams.WRAP_CONTENT);
        leftButtonLayoutParams.setMargins(0, 5, paddingBetweenButtonsInDP, 0);
        leftButton.setLayoutParams(leftButtonLayoutParams);

        // The tag is subTabNumber|position|filename+displayName+subtitle|subSubTabNumber, with
        // filename, name and subtitle joined without separators. Both buttons receive an identical
        // tag, so handleButtonTouch gets the same tag whichever button was pressed.
        leftButton.setTag(parentGridAllTab.subTabNumber + "|" + position + "|" + parentGridAllTab.videos[position].getFilename()
                + parentGridAllTab.videos[position].getDisplayName() + parentGridAllTab.videos[position].getSubtitle() + "|" + parentGridAllTab.subSubTabNumber);
        leftButton.setBackground(buttonBackground);

        leftButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                parentGridAllTab.handleButtonTouch(v);
            }
        });

        rightButton.setTextColor(Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("GridViewButtonTextHEX", parentGridAllTab.viewProperties, "")));
        LinearLayout.LayoutParams rightButtonLayoutParams = new LinearLayout.LayoutParams((int) (buttonWidthInDP * parent.getContext().getResources().getDisplayMetrics().density + 0.5f), LinearLayout.LayoutParams.WRAP_CONTENT);
        rightButtonLayoutParams.setMargins(0, 5, 0, 0);
        rightButton.setLayoutParams(rightButtonLayoutParams);

        rightButton.setTag(parentGridAllTab.subTabNumber + "|" + position + "|" + parentGridAllTab.videos[position].getFilename()
                + parentGridAllTab.videos[position].getDisplayName() + parentGridAllTab.videos[position].getSubtitle() + "|" + parentGridAllTab.subSubTabNumber);
        rightButton.setBackground(buttonBackground);
        rightButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                parentGridAllTab.handleButtonTouch(v);
            }

        });

        // The first matching branch wins, so order matters. Free items are caught first, except
        // free PDF and MP3 items, which fall through to their own branches below. A paid
        // goToAnotherView item therefore reaches the third branch.
        if (parentGridAllTab.videos[position].getProductId().equals("free") &&
                parentGridAllTab.videos[position].getVideoType().equals("goToAnotherView")) {
            leftButton.setText("");
            leftButton.setAlpha(0);
            leftButton.setVisibility(View.GONE);
            rightButton.setText("OPEN");

        } else if (parentGridAllTab.videos[position].getProductId().equals("free") &&
                !parentGridAllTab.videos[position].getVideoType().equals("openPDF") &&
                !parentGridAllTab.videos[position].getVideoType().equals("openMP3")) {

            // Only a return value of 2 counts as downloaded and shows DELETE; any other value
            // shows DOWNLOAD.
            if (parentGridAllTab.videos[position].isDownloaded(parent.getContext()) == 2) {
                leftButton.setText("PLAY");
                rightButton.setText("DELETE");
            } else {
                leftButton.setText("PLAY");
                rightButton.setText("DOWNLOAD");
            }

        } else if (parentGridAllTab.videos[position].getVideoType().equals("goToAnotherView")) {

            makeLeftButtonDetailsButton(position, leftButton);

            // A sub view locked behind purchase shows a buy button until the item is bought;
            // otherwise it opens directly.
            if (parentGridAllTab.videos[position].getSubViewOnlyAccessibleAfterPurchase()
                    && !parentGridAllTab.videos[position].getPurchased()) {

                makeRightButtonBuyButton(position, rightButton);

            } else {
                rightButton.setText("OPEN");
            }


        } else if (parentGridAllTab.videos[position].getVideoType().equals("openPDF")) {

            ((RoundedImageView) imageView).setBorderWidth(0.0f);
            // PDF thumbnails are shown whole and without a border, unlike video thumbnails.
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // A paid PDF that has not been bought offers only the buy button; owned or free PDFs
            // show OPEN and DELETE once downloaded, or just DOWNLOAD before that.
            if (!parentGridAllTab.videos[position].getPurchased() &&
                    !parentGridAllTab.videos[position].getProductId().equals("free")) {
                leftButton.setText("");
                leftButton.setAlpha(0);
                leftButton.setVisibility(View.GONE);
                makeRightButtonBuyButton(position, rightButton);
            } else if (parentGridAllTab.videos[position].isDownloaded(parent.getContext()) == 2) {
                leftButton.setText("OPEN");
                rightButton.setText("DELETE");
            } else {
                leftButton.setText("");
                leftButton.setAlpha(0);
                leftButton.setVisibility(View.GONE);
                rightButton.setText("DOWNLOAD");
            }
        } else if (parentGridAllTab.videos[position].getVideoType().equals("openMP3")) {
            ((RoundedImageView) imageView).setBorderWidth(0.0f);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // MP3 items follow the same three cases as PDFs but show PLAY instead of OPEN once
            // downloaded.
            if (!parentGridAllTab.videos[position].getPurchased() &&
                    !parentGridAllTab.videos[position].getProductId().equals("free")) {
                leftButton.setText("");
                leftButton.setAlpha(0);
                leftButton.setVisibility(View.GONE);
                makeRightButtonBuyButton(position, rightButton);
            } else if (parentGridAllTab.videos[position].isDownloaded(parent.getContext()) == 2) {
                leftButton.setText("PLAY");
                rightButton.setText("DELETE");
            } else {

                leftButton.setText("");
                leftButton.setAlpha(0);
                leftButton.setVisibility(View.GONE);
                rightButton.setText("DOWNLOAD");
            }

        } else if (parentGridAllTab.videos[position].getVideoType().equals("buyBundle")) {

            makeLeftButtonDetailsButton(position, leftButton);


            Log.d("BRIDENO", "CHECKING IF BUNDLE IS AVAILABLE FOR PURCHASE - " + parentGridAllTab.videos[position].getProductId() + " - " +
                    LVATabUtilities.bundleAvailableForPurchase(LVATabUtilities.context, parentGridAllTab.videos[position].getProductId()));
            // A bundle is offered when it is available for purchase or when the app property
            // AlwaysOfferBundles is "yes"; otherwise the right button is removed from the layout.
            if (LVATabUtilities.bundleAvailableForPurchase(LVATabUtilities.context, parentGridAllTab.videos[position].getProductId()) ||
                    (LVATabUtilities.getAppProperty("AlwaysOfferBundles") != null && LVATabUtilities.getAppProperty("AlwaysOfferBundles").equals("yes"))) {

                makeRightButtonBuyButton(position, rightButton);

            } else {
                rightButton.setVisibility(View.GONE);
            }


        } else if (parentGridAllTab.videos[position].getVideoType().equals("BuyAll")) {

            // After any earlier purchase the BuyAll row only offers PREVIEW; before one, it shows
            // details or preview on the left and BUY on the right.
            if (LVATabUtilities.alreadyMadeAPurchase(LVATabUtilities.context)) {
                leftButton.setText("");
                leftButton.setAlpha(0);
                leftButton.setVisibility(View.GONE);
                rightButton.setText("PREVIEW");
            } else {

                makeLeftButtonDetailsButton(position, leftButton);

                rightButton.setText("BUY");
            }

        } else if (parentGridAllTab.videos[position].getPurchased() == true) {

            // Purchased items reach this branch only if none of the type-specific branches above
            // matched.
            if (parentGridAllTab.videos[position].isDownloaded(parent.getContext()) == 2) {
                leftButton.setText("PLAY");
                rightButton.setText("DELETE");
            } else {
                leftButton.setText("PLAY");
                rightButton.setText("DOWNLOAD");
            }

        } else {

            // Fallback for paid, unpurchased items of ordinary types: details or preview on the
            // left, priced buy on the right.
            makeLeftButtonDetailsButton(position, leftButton);

            makeRightButtonBuyButton(position, rightButton);

        }

        // Any item whose display name contains "PDF" or "MP3" loses the thumbnail border, whatever
        // its type.
        if (parentGridAllTab.videos[position].getDisplayName().contains("PDF") ||
                parentGridAllTab.videos[position].getDisplayName().contains("MP3")) {
            ((RoundedImageView) imageView).setBorderWidth(0.0f);
        }

        // When ShowButtons is "No", both buttons of a paid, unpurchased, non-bundle item are
        // hidden. INVISIBLE keeps the space they occupy, and because neither is then VISIBLE,
        // tapping the row does nothing.
        if (parentGridAllTab.viewProperties.get("ShowButtons") != null && parentGridAllTab.viewProperties.get("ShowButtons").equals("No")
                && !(parentGridAllTab.videos[position].getVideoType().equals("buyBundle"))
                && !(parentGridAllTab.videos[position].getPurchased())
                && !(parentGridAllTab.videos[position].getProductId().equals("free"))) {
            leftButton.setText("");
            leftButton.setAlpha(0);

            leftButton.setVisibility(View.INVISIBLE);

            rightButton.setText("");
            rightButton.setAlpha(0);
            rightButton.setVisibility(View.INVISIBLE);

        }


        // AspectFill hides the rounded image and shows the plain one as a 105 dp square cropped to
        // fill. The rounded image's load with its listener still runs, so the wrapper and spinner
        // are still released.
        if (LVATabUtilities.getAppProperty("ImageAspect") != null && LVATabUtilities.getAppProperty("ImageAspect").equals("AspectFill")) {
            Log.d("BRIDENO", "AspectFill!");
            imageView.setVisibility(View.GONE);

            final ImageView nonRoundedLogo = (ImageView) gridItemView.findViewById(R.id.nonRoundedLogo);
            ImageLoader.getInstance().displayImage("drawable://" +  Integer.toString(reducedThumbnailID), nonRoundedLogo);

            nonRoundedLogo.getLayoutParams().height = (int) (105 * parent.getResources().getDisplayMetrics().density + 0.5f);
            nonRoundedLogo.getLayoutParams().width = (int) (105 * parent.getResources().getDisplayMetrics().density + 0.5f);
            nonRoundedLogo.setScaleType(ImageView.ScaleType.CENTER_CROP);
            nonRoundedLogo.setVisibility(View.VISIBLE);
        } else if (reducedThumbnailID > 0 && LVATabUtilities.imageIsPortrait(LVATabUtilities.context, reducedThumbnailID)) {
            Log.d("BRIDENO", "ImageIsPortrait");
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            imageView.getLayoutParams().width = (int) (120 * parent.getResources().getDisplayMetrics().density + 0.5f);
        } else if (reducedThumbnailID > 0 && LVATabUtilities.imageIsSquare(LVATabUtilities.context, reducedThumbnailID)) {
            Log.d("BRIDENO", "ImageIsSquare");
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            imageView.getLayoutParams().width = (int) (120 * parent.getResources().getDisplayMetrics().density + 0.5f);
        }


        // If portrait, prevent the image width from being greater than the screen width minus padding minus the two buttons' width
        if (LVATabUtilities.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Example: at 1080 px wide with 315 px buttons and density 3, the padding is 120 px
            // and the allowed width is 1080 − 630 − 120 = 330 px. A WRAP_CONTENT width is the
            // negative constant −2, so it never exceeds the limit and is left alone.
            int verifiedScreenWidthInPixels = Math.min(screenWidth, screenHeight); // take the min just in case

            // This is the pixel width set on the left button above, read even when that button is
            // GONE.
            int buttonWidth = leftButton.getLayoutParams().width;
            int estimatedPaddingWidth = (int) (40 * parent.getResources().getDisplayMetrics().density + 0.5f); // rough estimate of the padding around the buttons

            int allowedImageWidth = verifiedScreenWidthInPixels - (buttonWidth * 2) - estimatedPaddingWidth;

            if (imageView.getLayoutParams().width > allowedImageWidth) {
                imageView.getLayoutParams().width = allowedImageWidth;
            }
        }

        // Tapping the row triggers the first visible button
        headerAndItemLinearLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // GONE and INVISIBLE buttons are both skipped, so the row tap goes to whichever
                // button is actually shown, left first.
                if (leftButton.getVisibility() == View.VISIBLE) {
                    leftButton.callOnClick();
                } else if (rightButton.getVisibility() == View.VISIBLE) {
                    rightButton.callOnClick();
                }
            }
        });

        return gridItemView;

    }

    /**
     * The button shows "BUY" when the price is empty or the product has rental options, and
     * otherwise the price followed by " BUY". Any exception thrown during the lookup is printed
     * and the text falls back to "BUY BUNDLE".
     */
    public void makeRightButtonBuyButton(final int position, final Button rightButton) {
        try{
            String iapPrice = LVATabUtilities.getIAP(parentGridAllTab.videos[position].getProductId()).getPrice();
            if (iapPrice.equals("") || LVATabUtilities.productHasRentalOptions(parentGridAllTab.videos[position].getProductId())) {
                rightButton.setText("BUY");
            } else {
                rightButton.setText(iapPrice + " BUY");
            }
        } catch (Exception e) {
            e.printStackTrace();
            rightButton.setText("BUY BUNDLE");
        }
    }

    /**
     * An unpurchased item with a description other than "blank" gets DETAILS; failing that, one
     * with a preview video other than "No Preview Video" and "blank" gets PREVIEW. Description
     * wins when both exist. Otherwise the button is hidden with GONE, which also stops row taps
     * from reaching it.
     */
    public void makeLeftButtonDetailsButton(final int position, final Button leftButton) {
        if (!parentGridAllTab.videos[position].getPurchased() &&
                (!parentGridAllTab.videos[position].getUnformattedDescription().equals("blank") ||
                        (!parentGridAllTab.videos[position].getPreviewVideo().equals("No Preview Video")
                                && !parentGridAllTab.videos[position].getPreviewVideo().equals("blank")))) {
            if (!parentGridAllTab.videos[position].getUnformattedDescription().equals("blank")) {
                leftButton.setText("DETAILS");
            } else { // this means the PreviewVideo isn't blank
                leftButton.setText("PREVIEW");
            }
        } else {
            leftButton.setText("");
            leftButton.setAlpha(0);
            leftButton.setVisibility(View.GONE);
        }
    }



}
