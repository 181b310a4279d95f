/*
 * Shows a flash pass ticket as an animated run of drawables with a code text that swaps with the
 * clock time, or shows an expired panel instead. onCreateView loads the child cell and its parent
 * ticket, and builds a pair with VoucherUtils.buildTicketCode. Its first element is the code text
 * and its second is the drawable name prefix. It then shows frame 00, creates both Handlers and
 * adds a photo ID button if one is tagged. onResume starts the frame runnable and either the clock
 * runnable or the expired view, and onPause removes their pending callbacks. Each runnable reposts
 * itself while running is true.
 */
package net.synoto.android.render.fragment;

import android.app.ActivityOptions;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.util.Pair;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.synoto.android.model.ContentNode;
import net.synoto.android.render.AutoResizeTextView;
import net.synoto.android.render.ImageActivity;
import net.synoto.android.render.VoucherProcessor;
import net.synoto.android.singletons.AppContextHolder;
import net.synoto.android.singletons.ConfigFactory;
import net.synoto.android.singletons.MenuRegistryHolder;
import net.synoto.android.singletons.NodeStoreHolder;
import net.synoto.android.state.AppState;
import net.synoto.android.voucher.DateUtils;
import net.synoto.android.voucher.ScreenUtils;
import net.synoto.android.voucher.VoucherUtils;
import uk.co.aircoach.mobile.R;
import timber.log.Timber;

public class FlashPassFragment extends CellStyleView {

    private ImageView flashPassImage;
    private AutoResizeTextView ticketWordCode;
    private LinearLayout expiredLayout;
    private AutoResizeTextView expiredText;
    private LinearLayout flashPassContainer;

    private Handler animHandler, clockHandler;

    /**
     * The frame delay is 75 ms per frame, and the clock delay of 2100 ms is the time between text
     * swaps.
     */
    private int frameIndex, frameDelay = 75, clockDelay = 2100;
    /**
     * When showingTime is false, the next clock tick shows the time; when it is true, the next
     * tick shows the code.
     */
    private boolean showingTime, running = true;

    /**
     * Gives two-digit frame suffixes, so frame 7 is looked up as the prefix followed by "07".
     */
    private DecimalFormat frameFormat;

    private Pair<String, String> flashPassDetails;

    private String parentId;
    private ContentNode ticket;

    private final Runnable frameAnimator = new Runnable() {
        @Override
        public void run() {

            try {

                frameIndex++;

                String frameId = flashPassDetails.second + frameFormat.format(frameIndex);
                // A missing drawable makes getIdentifier return 0, so getDrawable throws; the
                // catch logs it and the animation keeps rescheduling.
                int frameRef = getResources().getIdentifier(frameId, "drawable", AppContextHolder.getContext().getPackageName());
                Drawable srcFrame = getResources().getDrawable(frameRef);

                flashPassImage.setBackground(srcFrame);

            } catch (Exception e) {
                Timber.e("Exception trying to get drawing resources for FlashPass");
            }

            if (running) {
                // The wrap check runs after loading, so the loop shows frames 01 to 45 and frame
                // 00 appears only in onCreateView. The clock runnable also increments frameIndex,
                // which can skip a frame.
                if (frameIndex > 44) frameIndex = 0;
                animHandler.postDelayed(frameAnimator, frameDelay);
            }
        }
    };

    private final Runnable clockUpdater = new Runnable() {
        @Override
        public void run() {

            String timeString;

            if (!showingTime) {
                Date currentTime = new Date();
                // The "kk" pattern gives hours 1 to 24, so just after midnight shows "24:05"; it
                // uses the default locale.
                SimpleDateFormat timeFormat = new SimpleDateFormat("kk:mm");
                timeString = timeFormat.format(currentTime);
            } else {
                frameIndex++;
                timeString = flashPassDetails.first;
            }

            ticketWordCode.setText(timeString);

            if (running) {
                showingTime = !showingTime; // Swap text state
                clockHandler.postDelayed(clockUpdater, clockDelay);
            }
        }
    };

    private void showPhotoId(String value) {

        // The tag value is Base64 image data decoded straight into a bitmap.
        byte[] data = Base64.decode(value, Base64.DEFAULT);
        final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        final BitmapDrawable bg = new BitmapDrawable(getResources(), bitmap);

        ImageButton imgPhotoID = cellContainer.findViewById(R.id.imgPhotoIDButton);

        imgPhotoID.setVisibility(View.VISIBLE);
        imgPhotoID.setBackground(bg);

        float leftPadding = getResources().getDimension(R.dimen.flashpass_photoid_leftpad);

        // Shifts the code text to make room for the photo button and sizes it from the dimen
        // resources.
        ticketWordCode.setPadding((int) leftPadding, 0, 0, 0);

        float textSize = getResources().getDimension(R.dimen.flashpass_photoid_code_textsize);

        ticketWordCode.setTextSize(textSize);


        final String label = cell.getTagValue("Style.Accessibility.Label");
        // With an empty label neither the content description nor the extra is set.
        if (!label.isEmpty()) {
            imgPhotoID.setContentDescription(label);
        }


        imgPhotoID.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(FlashPassFragment.this.getActivity(), ImageActivity.class);

                if (!label.isEmpty()) {
                    intent.putExtra("StyleAccessibilityLabel", label);
                }

                intent.putExtra("bitmap", bitmap);

                // The full-screen image is sized from the screen width, scaled by
                // Ticket_PhotoID_Zoom when it is present.
                float actWidth = ScreenUtils.getScreenWidth(getActivity());

                String zoomVal = FlashPassFragment.this.cell.getTagValue("Ticket_PhotoID_Zoom");
                if (!zoomVal.isEmpty()) {
                    int parsedVal;
                    // "80%" and "80" both parse to 80, so a 1080 px wide screen gives 864 px.
                    if (zoomVal.endsWith("%")) {
                        parsedVal = Integer.parseInt(zoomVal.substring(0, zoomVal.length() - 1));
                    } else {
                        parsedVal = Integer.parseInt(zoomVal);
                    }
                    actWidth = actWidth * parsedVal / 100.0f;
                }

                intent.putExtra("activity-width-px", actWidth);

                //Use this code to provide a Zoom effect
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                    ActivityOptions options = ActivityOptions.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
                    getActivity().startActivity(intent, options.toBundle());

                } else {
                    getActivity().startActivity(intent);
                }
            }
        });
    }

    private void showExpired() {

        TextView noLongerValid = cellContainer.findViewById(R.id.expired_text_view);
        noLongerValid.setText(MenuRegistryHolder.getInstance().getLabel("Expired"));
        noLongerValid.setAllCaps(true);

        // An optional tag overrides the colour of the expired background image.
        String pExpired = cell.getTagValue("Style.Cell.BackgroundColor.Expired");
        if (!pExpired.isEmpty()) {
            ImageView expiredBackground = cellContainer.findViewById(R.id.expired_image_background);
            expiredBackground.setBackgroundColor(Color.parseColor(pExpired));
        }

        Date expiryDate = DateUtils.parseExpiryDate(ticket.getExpiry());

        // The detailed expiry line is built only when the config enables it and the ticket has
        // tags.
        if (ConfigFactory.create().isExpiryDetailEnabled() && ticket.hasTags()) {

            String p = ticket.getTagValue("Ticket.RoundExpiryDownToTime");
            String val = ticket.getTagValue("DisplayRoundDownExpiryTime");
            // roundDown comes from the display flag "1", while willRoundDown only needs a
            // non-empty round-down time.
            boolean roundDown = val.equalsIgnoreCase("1");
            boolean willRoundDown = !p.isEmpty();

            SimpleDateFormat dateFormat = new SimpleDateFormat("EEE d MMM yyyy");
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

            String atDate = dateFormat.format(expiryDate);
            String atTime = timeFormat.format(expiryDate);

            StringBuilder line = new StringBuilder();

            line.append(MenuRegistryHolder.getInstance().getLabel("Expired")).append(" ");
            // Shows the label alone first; the full line below overwrites it.
            expiredText.setText(line.toString());

            boolean isCanceled = ticket.getTagValue("Ticket.ExpiryReason").equalsIgnoreCase("Cancellation");

            // Only cancellations with a round-down time, and only when the config allows it, have
            // their expiry recomputed through applyRoundDown; every branch appends the date.
            if (willRoundDown && isCanceled) {

                if (ConfigFactory.create().isCancellationExpiryEnabled()) {

                    expiryDate = DateUtils.parseExpiryDate(VoucherUtils.applyRoundDown(ticket.getExpiry(), p, false));
                    atDate = dateFormat.format(expiryDate);
                    atTime = timeFormat.format(expiryDate);
                }

                line.append(atDate);

            } else {
                line.append(atDate);
            }

            // A rounded-down cancellation shows the date only
            if (!(willRoundDown && isCanceled && roundDown))
                line.append(" ").append(MenuRegistryHolder.getInstance().getLabel("At")).append(" ").append(atTime);

            expiredText.setText(line.toString());
        }
    }

    private void showExpiredLayout() {
        flashPassContainer.setVisibility(View.GONE);
        expiredLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stop handlers
        if (animHandler != null)
            animHandler.removeCallbacks(frameAnimator);

        if (clockHandler != null)
            clockHandler.removeCallbacks(clockUpdater);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Frames are animated even when expired, although the container holding the image is
        // hidden.
        animHandler.postDelayed(frameAnimator, frameDelay);

        // The expiry state comes from the parent ticket, not from the cell.
        if (ticket.getRenderMode() == VoucherProcessor.VoucherStatus.EXPIRED) {
            showExpired();
            showExpiredLayout();
        } else
            clockHandler.postDelayed(clockUpdater, clockDelay);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        cellContainer = inflater.inflate(R.layout.voucher_flashpass_layout, container, false);

        expiredLayout = cellContainer.findViewById(R.id.layout_expired);
        expiredText = cellContainer.findViewById(R.id.txtExpiredAR);

        flashPassContainer = cellContainer.findViewById(R.id.flashpass_container);
        flashPassImage = cellContainer.findViewById(R.id.imgFlashPass);
        ticketWordCode = cellContainer.findViewById(R.id.textTicketWordCode);

        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "HelveticaWorld-Regular-AZNumeric.ttf");
        ticketWordCode.setTypeface(font, Typeface.BOLD);

        frameIndex = 0;
        // The code text is shown first; setting showingTime false afterwards makes the first clock
        // tick show the time.
        showingTime = true;

        Bundle args = getArguments();
        String nodeId = args.getString("NodeID");
        parentId = args.getString("ParentID");

        // The cell is looked up as a child of the parent node, and the ticket is the parent node
        // itself.
        cell = NodeStoreHolder.getInstance().getChildNode(nodeId, parentId);
        ticket = NodeStoreHolder.getInstance().getNode(parentId);

        // The code depends on today's day string, the cell's update resolution, its seed and its
        // code type.
        flashPassDetails = VoucherUtils.buildTicketCode(getActivity(), DateUtils.formatDay(new Date()),
                cell.getUpdateResolution(), cell.getSeed(), VoucherUtils.parseCodeType(cell.getCodeType()));

        ticketWordCode.setText(flashPassDetails.first);

        showingTime = false;

        frameFormat = new DecimalFormat("00");

        // First Image
        String frameId = flashPassDetails.second + frameFormat.format(frameIndex);
        int frameRef = getResources().getIdentifier(frameId, "drawable", getActivity().getPackageName());
        Drawable srcFrame = getResources().getDrawable(frameRef);

        flashPassImage.setBackground(srcFrame);

        animHandler = new Handler();
        clockHandler = new Handler();

        // Apply override styles for "Expired" when Voucher is expired
        String pForeground = cell.getTagValue("Style.Cell.ForegroundColor");
        // Falls back to the app-wide body colour; the result only colours the expired text.
        if (pForeground.isEmpty()) {
            pForeground = AppState.getBodyForegroundColor();
        }

        if (!pForeground.isEmpty()) {
            expiredText.setTextColor(Color.parseColor(pForeground));
        }

        String photoId = cell.getTagValue("Ticket_PhotoID");

        // Tries Ticket_PhotoID first and then Ticket.PhotoID.
        if (photoId.isEmpty()) {
            Timber.d("No tag by name Ticket_PhotoID, Try Ticket.PhotoID ... :(");
            photoId = cell.getTagValue("Ticket.PhotoID");
        }

        if (!photoId.isEmpty()) {
            showPhotoId(photoId);
        }

        cellContainer.setClickable(false);

        return cellContainer;
    }
}
