package net.synoto.android.render.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import net.synoto.android.browser.NavigationEngine;
import net.synoto.android.model.NodeTree;
import net.synoto.android.state.AppState;
import net.synoto.android.singletons.MenuRegistryHolder;
import uk.co.aircoach.mobile.R;
import timber.log.Timber;

/**
 * Banner for the basket whose id matches the "BucketID" argument. It shows the item count and
 * total, and its complete button submits that basket.
 */
public class BucketBarFragment extends CellStyleView {
	String bucketId;
    private NavigationEngine bucketService;
	
	NodeTree selectedBucket = null;
	int itemCount = 0;
	float total = 0;
	
	/**
	 * Fills the views from the cached itemCount and total. In onCreateView these are still 0, so
	 * the banner shows "0 item(s)" and "£0.00" until onResume runs refreshBucketTotals.
	 */
	private void populateBucketViews() {
		// Initialize the banner based on the current bucket data,
		// and on the user's language
		TextView bucketNameView = (TextView) cellContainer
				.findViewById(R.id.bucketName);
		TextView bucketCountView = (TextView) cellContainer
				.findViewById(R.id.bucketCount);
		TextView bucketTotalView = (TextView) cellContainer
				.findViewById(R.id.bucketTotal);

		Button bucketCompleteButton = (Button) cellContainer
				.findViewById(R.id.btnBucketComplete);
		bucketCompleteButton.setText(MenuRegistryHolder.getInstance().translate("Complete"));
		bucketCompleteButton.setClickable(true);
		bucketCompleteButton.setOnClickListener(this);

		bucketNameView.setText("Your basket");
		bucketCountView.setText(String.format("%d item(s)", itemCount));
		bucketTotalView.setText("£" + String.format("%.2f", total));

		bucketCompleteButton.setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Recompute from AppState on every resume so items changed while paused are reflected.
		refreshBucketTotals();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		cellContainer = inflater.inflate(R.layout.bucket_bar_widget,
				container, false);

		// Set text fields and button text
		populateBucketViews();

		// Read the bucketID & name arguments
		Bundle bundle = getArguments();
		bucketId = bundle.getString("BucketID");
		bundle.getString("BucketName");

        bucketService = new NavigationEngine(getActivity());
		return cellContainer;
	}

    /**
     * Refresh the total amount spent in the bucket pod. Also switches the button's
     * background to the disabled style if the bucket total is less or equal zero.
     *
     */
    public void refreshBucketTotals() {
        // Initialize the banner based on the current bucket data,
        // and on the user's language
        TextView bucketNameView = (TextView) cellContainer
                .findViewById(R.id.bucketName);
        TextView bucketCountView = (TextView) cellContainer
                .findViewById(R.id.bucketCount);
        TextView bucketTotalView = (TextView) cellContainer
                .findViewById(R.id.bucketTotal);

        Button bucketCompleteButton = (Button) cellContainer
                .findViewById(R.id.btnBucketComplete);

        // 1. Read the current bucket totals
        selectedBucket = null;
        itemCount = 0;
        total = 0;

        for (NodeTree bucket : AppState.getTicketItems()) {
            String currentBucketId = bucket.getId();


            // The match ignores case and the first match wins. A null bucketId never matches,
            // since equalsIgnoreCase returns false for null.
            if (currentBucketId.equalsIgnoreCase(bucketId)) {
                selectedBucket = bucket;
                total = selectedBucket.computeTotal();
                itemCount = selectedBucket.getChildCount();
                break;
            }
        }
        // Only the background changes here; the button stays clickable even when the total is 0 or
        // less.
        if (total > 0) {
            bucketCompleteButton.setBackground(getResources().getDrawable(R.drawable.bucket_complete_button_enabled));
        } else {
            bucketCompleteButton.setBackground(getResources().getDrawable(R.drawable.bucket_complete_button_disabled));
        }
        bucketNameView.setText("Your basket");
        bucketCountView.setText(String.format("%d item(s)", itemCount));
        // For example, a total of 12.5 shows as "£12.50".
        bucketTotalView.setText("£" + String.format("%.2f", total));
    }

	@Override
	public void onClick(View view) {

        // Prevent double clicks on this node.
        if (isDoubleTap(System.currentTimeMillis())) {
            Timber.d("Double tap detected on : %s", view);
            return;
        }

		// The repeat-tap check returns before this, so a second quick tap does nothing at all.
		super.onClick(view);
		// Submit the bucket if it holds any items
		if(selectedBucket != null)
		{
			// Submission depends on the child count cached by the last refresh, not on the total
			// that styles the button.
			if(selectedBucket.getChildCount() > 0)
			{
                Map<String, String> map = new HashMap<String, String>();
                map.put("InitType", "SubmitBucket");
                map.put("BucketID", selectedBucket.getId());

                bucketService.loadNode(null, map);
			}
		}
	}
}
