/*
 * Shows a two-state image toggle and stores its state as a "0" or "1" form value. onCreateView
 * finds both images, loads the node by NodeID, and applyCellItems sets the starting state from the
 * node and loads the on and off bitmaps with Glide when both URIs are present. A click flips
 * toggleValue and writes it to AppState under the node id. onResume reads that stored value back,
 * so a state set earlier overrides the node's own state. showToggleState keeps one of the two
 * images visible and the other gone.
 */
package net.synoto.android.render.fragment;

import android.graphics.Bitmap;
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

import timber.log.Timber;
import net.synoto.android.graphics.DrawableFactory;
import net.synoto.android.model.ContentNode;
import net.synoto.android.model.Triple;
import net.synoto.android.singletons.NodeStoreHolder;
import net.synoto.android.state.AppState;
import net.synoto.android.voucher.ScreenUtils;
import uk.co.aircoach.mobile.R;

public class ImageToggleFragment extends CellStyleView {
    private ImageView onImage;
    private ImageView offImage;
    /**
     * 0 means off and any other value means on. Clicks normalise the value to 0 or 1.
     */
    private int toggleValue;
    private String nodeId = "";

    private void applyCellItems(ContentNode node){

        applyCell(node);

        toggleValue = node.getState();
        showToggleState(toggleValue != 0);

        String onImageUri = node.getOnImageUri();
        String offImageUri = node.getOffImageUri();

        // Both URIs must be non-empty; otherwise no download starts and the images keep whatever
        // the layout gives them.
        if (!onImageUri.isEmpty() && !offImageUri.isEmpty()) {
            Timber.d("Downloading images");
            int combinedWidth = ScreenUtils.getScreenWidth(getActivity());
            // This runs from onCreateView, before layout, when getHeight returns 0, so the height
            // falls to the original-size value below.
            int combinedHeight = offImage.getHeight();
            // Fall back to the original image size when no size is known
            if (combinedWidth <= 0) {
                combinedWidth = Integer.MIN_VALUE;
            }
            if (combinedHeight <= 0) {
                combinedHeight = Integer.MIN_VALUE;
            }

            // Glide.with(this) binds the request to this fragment's lifecycle. Each target puts
            // its bitmap, wrapped by DrawableFactory, into its own image view.
            RequestBuilder<Bitmap> requestOnBuilder = Glide
                    .with(this)
                    .asBitmap();
            requestOnBuilder.load(onImageUri);
            requestOnBuilder.into(new CustomTarget<Bitmap>(combinedWidth, combinedHeight) {
                        @Override
                        public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {

                            onImage.setImageDrawable(DrawableFactory.getInstance().createDrawable(bitmap));
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {}
                    });

            RequestBuilder<Bitmap> requestOffBuilder = Glide
                    .with(this)
                    .asBitmap();
            requestOffBuilder.load(offImageUri);
            requestOffBuilder.into(new CustomTarget<Bitmap>(combinedWidth, combinedHeight) {
                        @Override
                        public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {

                            offImage.setImageDrawable(DrawableFactory.getInstance().createDrawable(bitmap));
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {}
                    });
        }
        applyAccessibilityLabels();

    }

    private void applyAccessibilityLabels(){
        // The On and Off labels each go to their own image. If a tag appears twice, the later one
        // wins.
        for(Triple tag : cell.getTags()){
            if(tag.getSecond().equalsIgnoreCase("Style.Accessibility.Label.On")){
                onImage.setContentDescription(tag.getThird());
            } else if(tag.getSecond().equalsIgnoreCase("Style.Accessibility.Label.Off")){
                offImage.setContentDescription(tag.getThird());
            }
        }
    }


    private void showToggleState(boolean show){
        if(show){
            Timber.d("Show allowed");
            onImage.setVisibility(View.VISIBLE);
            offImage.setVisibility(View.GONE);
        } else {
            Timber.d("Show NOT allowed");
            onImage.setVisibility(View.GONE);
            offImage.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // An empty value means nothing has been stored for this node yet, and the state from the
        // node is kept. A stored "1" shows the on image. A non-numeric value makes parseInt throw
        // NumberFormatException.
        final String toggleValueString = AppState.getValue(nodeId);
        if(!toggleValueString.isEmpty()){
            toggleValue = Integer.parseInt(AppState.getValue(nodeId));
            showToggleState(toggleValue != 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        cellContainer = inflater.inflate(R.layout.image_toggle_fragment_layout, container, false);
        cellLayout = cellContainer.findViewById(R.id.cell_background);
        cellImage = cellContainer.findViewById(R.id.layout_image_background);

        offImage = cellContainer.findViewById(R.id.toggle_image_off);
        onImage = cellContainer.findViewById(R.id.toggle_image_on);

        Bundle bundle = this.getArguments();
        nodeId = bundle.getString("NodeID");

        cell = NodeStoreHolder.getInstance().getNode(nodeId);

        if(cell != null){
            applyCellItems(cell);
        }

        cellContainer.setClickable(true);
        cellContainer.setOnClickListener(this);

        return cellContainer;
    }


    @Override
    public void onClick(final View view){
        long currentTimestamp = System.currentTimeMillis();
        // Rejected taps are only logged; the state is not flipped.
        if(isDoubleTap(currentTimestamp)){
            Timber.d("Double tap detected on : %s", view);
        } else {
            super.onClick(view);

            // The flip maps 0 to 1 and any other value to 0, so a node state of 2 becomes 0 on the
            // first click.
            if(toggleValue == 0){
                toggleValue = 1;
            } else {
                toggleValue = 0;
            }

            // The new state is stored under nodeId, the key onResume reads back, so it survives
            // the fragment being resumed.
            AppState.putFormControlValue(nodeId, Integer.toString(toggleValue));

            Timber.d("Current Toggle value : %s", Integer.toString(toggleValue));
            showToggleState(toggleValue != 0);
        }
    }
}
