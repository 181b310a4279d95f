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
import android.widget.RelativeLayout;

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
    private Integer cellWidthPercent, imageWidth = 0, imageHeight = 0;
    private String imageTint = "";
    private ImageView.ScaleType imageScaleType = ImageView.ScaleType.FIT_CENTER;




    private void applyLabelStyle(ImageView imageView){
        for (Triple trip : cell.getTags()) {
            if(trip.getSecond().equalsIgnoreCase("Style.Accessibility.Label")){
                imageView.setContentDescription(trip.getThird());
            }

            if(trip.getSecond().equalsIgnoreCase("Style.Cell.Width")){
                cellWidthPercent = Integer.valueOf(trip.getThird().replaceAll("[^0123456789]", ""));
            }
        }
        if(!cell.getTagValue("Style.Cell.Width").equalsIgnoreCase("2.5%")){
            imageWidth = cell.getSizeX();
            imageHeight = cell.getSizeY();
        }
    }

    private void applyNodeStyle(NodeStyle style){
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
        final ImageView imageView = (ImageView) cellContainer.findViewById(R.id.image_icon);
        View imageLayout = cellContainer.findViewById(R.id.layoutWidth);
        ViewGroup.LayoutParams layoutParams = imageLayout.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;

        applyCell(cell);

        if(ConfigFactory.create().isNodeStyleEnabled()) {
            NodeStyle style;
            String styleId = cell.getTagValue("Style.Id");
            style = SettingsHolder.getInstance().getNodeStyle(styleId);
            if (style != null)
                applyNodeStyle(style);
            else {
                applyLabelStyle(imageView);
            }
        } else {
            applyLabelStyle(imageView);
        }

        if (imageWidth > 0 && imageHeight > 0) {

            float aspectRatio = (float) imageWidth / (float) imageHeight;

            int newWidth = ScreenUtils.getScreenWidth(this.e());

            if (cellWidthPercent != null) {
                newWidth = newWidth * cellWidthPercent / 100;
                layoutParams.width = newWidth;
            }
            float newHeight = (float) (newWidth / aspectRatio);
            layoutParams.height = (int) Math.round(Math.ceil(newHeight));
        }

        if(!cell.getUri().isEmpty()) {
            c.c.a.j_2<Bitmap> imagePreload = c.c.a.c_2.e(AppContextHolder.getContext()).b();
            imagePreload.a(cell.getUri());
            imagePreload.a(new c.c.a.q.j.c_2<Bitmap>(Integer.MIN_VALUE, Integer.MIN_VALUE) {
                @Override
                public void c(Drawable placeholder) {
                }

                @Override
                public void a(Bitmap resource, c.c.a.q.k.b_2<? super Bitmap> glideAnimation) {
                    try {
                        Drawable drawable = new BitmapDrawable(MediaImageFragment.this.w(), resource);
                        imageView.setImageDrawable(drawable);
                        imageView.setAdjustViewBounds(true);
                        imageView.setScaleType(imageScaleType);
                    } catch (Exception ex) {
                    }

                    if (imageTint != null)
                        if (!imageTint.isEmpty())
                            imageView.setColorFilter(Color.parseColor(imageTint));
                }
            });
        }
    }

    @Override
    public View a(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        cellContainer = inflater.inflate(R.layout.media_image_fragment_layout, container, false);
        clickHandler = new NavigationEngine(e());
        cellLayout = (RelativeLayout) cellContainer.findViewById(R.id.cell_background);
        Bundle b = j();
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

        super.onClick(v);

        if (cell.getLinkUri().startsWith("internal://")) {
            Timber.d("Handling internal://");
            int retryCount;
            Integer maxRetries;
            switch (cell.getLinkUri()) {
                case "internal://bucketaction/count/increment":
                    if(AppState.getBasketSummary().isEmpty()) {
                        Timber.d("Increment bucket items");
                        retryCount = AppState.getRetryCount();
                        retryCount++;
                        maxRetries = ConfigFactory.create().getMaxRetryCount();
                        if(maxRetries == null){
                            return;
                        }
                        if (retryCount > maxRetries){
                            return;
                        }
                        AppState.setRetryCount(retryCount);
                        ((BrowserActivity) e()).clearFragments();
                        ((BrowserActivity)e()).navigateTo(parentId);
                    } else
                        showInformationDialog();
                    break;
                case "internal://bucketaction/count/decrement":
                    if(AppState.getBasketSummary().isEmpty()) {
                        Timber.d("Decrement bucket items");
                        retryCount = AppState.getRetryCount();
                        if (retryCount > 1) {
                            retryCount--;
                            AppState.setRetryCount(retryCount);
                            ((BrowserActivity) e()).clearFragments();
                            ((BrowserActivity)e()).navigateTo(parentId);
                        }
                    } else
                        showInformationDialog();
                    break;
            }

        } else if (cell.getLinkUri().startsWith("part://")) {
            clickHandler.navigateToNode(nodeId);
        } else if(cell.hasTag("Style.Cell.Collapse.SetID")) {
            ((BrowserActivity) e()).toggleCollapseSet(cell.getTagValue("Style.Cell.Collapse.SetID"));
        }
    }
}
