/*
 * Renders one image cell for a content node and handles taps on it. onCreateView looks up the node
 * from the NodeID argument and, when it is found, loadImage sizes the layout and loads the image
 * with Glide. Sizing comes from a NodeStyle when node styles are enabled and one matches the
 * Style.Id tag, otherwise from the node's own tags. A tap changes the bucket item quantity in
 * AppState and reopens the parent node, navigates to the node, or toggles a collapse set,
 * depending on the link uri and tags.
 */
package net.synoto.android.render.fragment;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import net.synoto.android.browser.NavigationEngine;
import net.synoto.android.model.Triple;
import net.synoto.android.models.NodeStyle;
import net.synoto.android.render.BrowserActivity;
import net.synoto.android.singletons.AppContextHolder;
import net.synoto.android.singletons.ConfigFactory;
import net.synoto.android.singletons.NodeStoreHolder;
import net.synoto.android.singletons.SettingsHolder;
import net.synoto.android.state.AppState;
import net.synoto.android.voucher.ScreenUtils;
import uk.co.aircoach.mobile.R;
import timber.log.Timber;

public class MediaImageFragment extends CellStyleView {
    private String nodeId, parentId;
    private NavigationEngine clickHandler;
    /**
     * cellWidthPercent stays null unless a width tag or style sets it; a width or height of 0
     * skips aspect-ratio sizing.
     */
    private Integer cellWidthPercent, imageWidth = 0, imageHeight = 0;
    /**
     * An empty tint means no colour filter is applied.
     */
    private String imageTint = "";
    private ImageView.ScaleType imageScaleType = ImageView.ScaleType.FIT_CENTER;




    private void applyCellAttributes(ImageView imageView){
        for (Triple trip : cell.getTags()) {
            if(trip.getSecond().equalsIgnoreCase("Style.Accessibility.Label")){
                imageView.setContentDescription(trip.getThird());
            }

            if(trip.getSecond().equalsIgnoreCase("Style.Cell.Width")){
                // Only the digits are kept, e.g. "50%" becomes 50.
                cellWidthPercent = Integer.valueOf(trip.getThird().replaceAll("[^0123456789]", ""));
            }
        }
        // Any width value other than the text "2.5%" takes the node's own size for aspect-ratio
        // sizing; with "2.5%" both sizes stay 0 and the layout height is left as inflated.
        if(!cell.getTagValue("Style.Cell.Width").equalsIgnoreCase("2.5%")){
            imageWidth = cell.getSizeX();
            imageHeight = cell.getSizeY();
        }
    }

    private void applyNodeStyle(NodeStyle style){
        // Only non-null style fields override the current values; an unrecognised scale type
        // leaves the current one in place.
        if(style.cellWidth != null)
            cellWidthPercent = style.cellWidth;
        if(style.sizeX != null)
            imageWidth = style.sizeX;
        if(style.sizeY != null)
            imageHeight = style.sizeY;
        if(style.mediaImageTint != null)
            imageTint = style.mediaImageTint;
        if(style.imageScaleType != null){
            if (style.imageScaleType.equalsIgnoreCase("fit_center"))
                imageScaleType = ImageView.ScaleType.FIT_CENTER;
            else if (style.imageScaleType.equalsIgnoreCase("center_crop"))
                imageScaleType = ImageView.ScaleType.CENTER_CROP;
            else
                return;
        }
    }


    private void loadImage(){
        final ImageView imageView = cellContainer.findViewById(R.id.image_icon);
        View imageLayout = cellContainer.findViewById(R.id.layoutWidth);
        ViewGroup.LayoutParams layoutParams = imageLayout.getLayoutParams();
        // Width starts as MATCH_PARENT and is narrowed only when a width percentage is known.
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;

        applyCell(cell);

        // A style is used only when node styles are enabled and the Style.Id tag resolves to one;
        // every other case falls back to the node's tags.
        if(ConfigFactory.create().isNodeStyleEnabled()) {
            NodeStyle style;
            String styleId = cell.getTagValue("Style.Id");
            style = SettingsHolder.getInstance().getStyle(styleId);
            if (style != null)
                applyNodeStyle(style);
            else {
                applyCellAttributes(imageView);
            }
        } else {
            applyCellAttributes(imageView);
        }

        // Example: a 400 by 200 image gives ratio 2; on a 1080 px screen at 50% the width becomes
        // 540 and the height ceil(270) = 270, while without a percentage the width stays
        // MATCH_PARENT and the height is 1080 / 2 = 540.
        if (imageWidth > 0 && imageHeight > 0) {

            float aspectRatio = (float) imageWidth / (float) imageHeight;

            int newWidth = ScreenUtils.getScreenWidth(this.getActivity());

            if (cellWidthPercent != null) {
                // Multiplying before dividing keeps integer precision, e.g. 1080 * 33 / 100 gives
                // 356 rather than 0.
                newWidth = newWidth * cellWidthPercent / 100;
                layoutParams.width = newWidth;
            }
            float newHeight = newWidth / aspectRatio;
            layoutParams.height = (int) Math.round(Math.ceil(newHeight));
        }

        if(!cell.getUri().isEmpty()) {
            RequestBuilder<Bitmap> imagePreload = Glide.with(AppContextHolder.getContext()).asBitmap();
            imagePreload.load(cell.getUri());
            // Integer.MIN_VALUE for both sizes is Glide's SIZE_ORIGINAL, so the bitmap loads at
            // full size and the view does the scaling.
            imagePreload.into(new CustomTarget<Bitmap>(Integer.MIN_VALUE, Integer.MIN_VALUE) {
                @Override
                public void onLoadCleared(Drawable placeholder) {
                }

                @Override
                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> glideAnimation) {
                    try {
                        Drawable drawable = new BitmapDrawable(MediaImageFragment.this.getResources(), resource);
                        imageView.setImageDrawable(drawable);
                        imageView.setAdjustViewBounds(true);
                        imageView.setScaleType(imageScaleType);
                    } catch (Exception ex) {
                    }

                    // The tint goes through Color.parseColor, which accepts forms such as #RRGGBB
                    // or named colours.
                    if (imageTint != null)
                        if (!imageTint.isEmpty())
                            imageView.setColorFilter(Color.parseColor(imageTint));
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        cellContainer = inflater.inflate(R.layout.media_image_fragment_layout, container, false);
        clickHandler = new NavigationEngine(getActivity());
        cellLayout = cellContainer.findViewById(R.id.cell_background);
        Bundle b = getArguments();
        nodeId = b.getString("NodeID");
        parentId = b.getString("ParentID");
        cell = NodeStoreHolder.getInstance().getNode(nodeId);
        if (cell != null) {
            loadImage();
        }

        return cellContainer;
    }

    @Override
    public void onClick(View v) {
        //protection against double taps
        if(isDoubleTap(System.currentTimeMillis())) {
            Timber.d("Double tap detected on : %s", nodeId);
            return; // ignore this second tap
        }

        // The base click handling runs only for taps that pass the double-tap check.
        super.onClick(v);

        if (cell.getLinkUri().startsWith("internal://")) {
            Timber.d("Handling internal://");
            int itemCount;
            Integer maxItems;
            switch (cell.getLinkUri()) {
                case "internal://bucketaction/count/increment":
                    // Bucket actions run only while the disable list is empty; otherwise an
                    // information dialog is shown instead.
                    if(AppState.getDisableBucketActions().isEmpty()) {
                        Timber.d("Increment bucket items");
                        itemCount = AppState.getItemQuantity();
                        itemCount++;
                        maxItems = ConfigFactory.create().getMaxBucketItems();
                        if(maxItems == null){
                            return;
                        }
                        // With no configured maximum nothing changes; e.g. with a maximum of 5 and
                        // a quantity of 5, the new count 6 exceeds it and the tap is ignored.
                        if (itemCount > maxItems){
                            return;
                        }
                        // After the new count is stored, the fragments are cleared and the parent
                        // node is reopened so the screen redraws with the new quantity.
                        AppState.setItemQuantity(itemCount);
                        ((BrowserActivity) getActivity()).clearFragments();
                        ((BrowserActivity)getActivity()).navigateTo(parentId);
                    } else
                        showInformationDialog();
                    break;
                case "internal://bucketaction/count/decrement":
                    if(AppState.getDisableBucketActions().isEmpty()) {
                        Timber.d("Decrement bucket items");
                        itemCount = AppState.getItemQuantity();
                        // Quantity never drops below 1: at 1 the tap does nothing.
                        if (itemCount > 1) {
                            itemCount--;
                            AppState.setItemQuantity(itemCount);
                            ((BrowserActivity) getActivity()).clearFragments();
                            ((BrowserActivity)getActivity()).navigateTo(parentId);
                        }
                    } else
                        showInformationDialog();
                    break;
            }

        } else if (cell.getLinkUri().startsWith("part://")) {
            clickHandler.navigateToNode(nodeId);
        } else if(cell.hasTag("Style.Cell.Collapse.SetID")) {
            ((BrowserActivity) getActivity()).toggleCollapseSet(cell.getTagValue("Style.Cell.Collapse.SetID"));
        }
    }
}
