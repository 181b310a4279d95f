/*
 * Shows a voucher barcode whose text can be regenerated on a timer while its parent ticket is
 * active, or an expiry message once the ticket has expired. onCreateView loads the barcode cell
 * and its parent ticket from the node store by the NodeID and ParentID arguments, then sizes and
 * draws the barcode through setupBarcode. onResume raises brightness for an active ticket and
 * starts the self-reposting refresh task; onPause restores the brightness saved in onAttach and
 * stops that task. Each refresh runs the ticket's script and then evaluates the cell's logic in
 * the same script helper to get the barcode text.
 */
package net.synoto.android.render.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.synoto.android.render.AutoResizeTextView;
import net.synoto.android.model.ContentNode;
import net.synoto.android.javascript.JsEngineHelper;
import net.synoto.android.singletons.ConfigFactory;
import net.synoto.android.singletons.MenuRegistryHolder;
import net.synoto.android.singletons.NodeStoreHolder;
import net.synoto.android.voucher.DateUtils;
import net.synoto.android.voucher.ScreenUtils;
import net.synoto.android.voucher.VoucherUtils;
import net.synoto.android.render.VoucherProcessor;
import net.synoto.android.render.image.BarcodeRenderer;
import net.synoto.android.state.AppState;
import uk.co.aircoach.mobile.R;

public class VoucherBarcodeFragment extends CellStyleView {

    private ImageView barcodeImage;

    /**
     * Target width in pixels passed to the renderer; set in setupBarcode and stays 0 if the
     * physical-size tag names an unknown unit.
     */
    private int barcodeWidth;

    private AutoResizeTextView expiredText;

    /**
     * Shown in place of the barcode once the ticket has expired.
     */
    private LinearLayout expiredLayout;

    /**
     * One helper per fragment, so state left by the ticket script is still there when the cell
     * logic is evaluated.
     */
    private JsEngineHelper barcodeGenerator;

    /**
     * Brightness read in onAttach and put back in onPause; 1f is only the value before onAttach
     * runs.
     */
    private float brightness = 1f;

    /**
     * Taken from barcodeImage in setupBarcode; refreshBarcode writes into it, so setupBarcode must
     * run before any refresh.
     */
    private ViewGroup.LayoutParams barcodeLayoutParams;

    /**
     * Parent node of the cell; its render mode chooses between static, refreshed and expired
     * display, and its interval sets the refresh delay.
     */
    private ContentNode ticket;

    /**
     * Milliseconds between refreshes, replaced in onCreateView by the ticket interval times 1000
     * (30 gives 30000); zero or less stops onResume from scheduling.
     */
    private int refreshDelay = 5000;

    private Runnable refreshTask;

    private Handler handler = new Handler();

    private Bitmap renderBarcode(String barcodeText) {
        // Renders the barcode bitmap for the given text at the current barcode width.
        return new BarcodeRenderer().renderBarcode(cell, barcodeText, barcodeWidth);
    }

    /**
     * Called from onAttach; the dialog appears only when the configuration prefers NFC and
     * ScreenUtils reports NFC enabled.
     */
    private void showNfcDialog() {
        // if nfc is enabled on the device, and the configuration is
        // set to use it, offer to open the nfc settings.
        if (ConfigFactory.create().isNfcPreferred() && ScreenUtils.isNfcEnabled()) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setTitle(MenuRegistryHolder.getInstance().translate("Information"));
            dialog.setMessage(MenuRegistryHolder.getInstance().translate("AlertNfcEnabled"));
            dialog.setPositiveButton(MenuRegistryHolder.getInstance().translate("OK"),
                    new DialogInterface.OnClickListener() { // jump to nfc settings
                        public void onClick(
                                DialogInterface setting,
                                int pos) {
                            Intent intent = new Intent(
                                    Settings.ACTION_NFC_SETTINGS);
                            startActivity(intent);
                        }
                    }).setNegativeButton(MenuRegistryHolder.getInstance().translate("Cancel"),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss(); // if this button is clicked, close
                            // the dialog
                        }
                    }).show();
        }
    }

    /**
     * Always writes the translated "Expired" to expired_text_view; expiredText gets a fuller
     * "Expired <date> At <time>" message only when both expiry config flags are on and the ticket
     * has tags.
     */
    private void showExpiredText() {
        TextView text = this.cellContainer.findViewById(R.id.expired_text_view);
        text.setText(MenuRegistryHolder.getInstance().translate("Expired"));
        text.setAllCaps(true);

        Date expiredDate = DateUtils.parseDate(ticket.getExpiry());

        if (ConfigFactory.create().isExpiryTextEnabled() &&
                ConfigFactory.create().isExpiryDateShown()
                && ticket.hasTags()) {
            String expiryRoundDown = ticket.getTagValue("Ticket.RoundExpiryDownToTime");

            boolean shouldDisplayTime = ticket
                    .getTagValue("DisplayRoundDownExpiryTime")
                    .equalsIgnoreCase("1");
            boolean expiryRoundDownExists = !(expiryRoundDown.isEmpty());

            // Dates read as weekday, day, short month and four-digit year; times use the 24-hour
            // clock.
            SimpleDateFormat fullDate = new SimpleDateFormat(
                    "EEE d MMM yyyy");
            SimpleDateFormat fullTime = new SimpleDateFormat(
                    "HH:mm");
            String date = fullDate.format(expiredDate);
            String time = fullTime.format(expiredDate);

            StringBuilder builder = new StringBuilder();

            builder.append(MenuRegistryHolder.getInstance().translate("Expired"));
            builder.append(" ");

            // For a cancelled ticket with a round-down expiry, the time is left out
            // when DisplayRoundDownExpiryTime is 1.
            expiredText.setText(builder.toString());
            boolean hasExpiryReason = ticket.getTagValue("Ticket.ExpiryReason").equalsIgnoreCase("Cancellation");

            // The round-down branch needs a non-empty Ticket.RoundExpiryDownToTime tag and the
            // expiry reason Cancellation; every other case uses the plain expiry date and time.
            if (expiryRoundDownExists && hasExpiryReason) {
                if (ConfigFactory.create().isExpiryRoundDownEnabled()) {
                    // Date and time are recomputed from the rounded-down expiry only when
                    // round-down is enabled in config; otherwise the unrounded expiry is shown.
                    expiredDate = DateUtils.parseDate(VoucherUtils.applyRoundDown(ticket.getExpiry(), expiryRoundDown, false));
                    date = fullDate.format(expiredDate);
                    time = fullTime.format(expiredDate);
                }
                builder.append(date);

                // Returning here leaves the message as "Expired <date>" with no " At <time>" part.
                if (shouldDisplayTime) {
                    expiredText.setText(builder.toString());
                    return;
                }

            } else {
                builder.append(date);
            }

            builder.append(" ");
            builder.append(MenuRegistryHolder.getInstance().translate("At"));
            builder.append(" ");
            builder.append(time);
            // finally set the text.
            expiredText.setText(builder.toString());

        }
    }

    /**
     * Works out barcodeWidth, applies it to the image, sets the expiry text colour, then acts on
     * the ticket render mode: NONE draws the cell logic text as-is, ACTIVE evaluates it through
     * refreshBarcode, EXPIRED swaps in the expiry layout.
     */
    private void setupBarcode() {
        // configure the layout elements
        RelativeLayout voucherCodeBackground = this.cellContainer.findViewById(R.id.cell_background);
        LinearLayout.LayoutParams bkmargins = (LinearLayout.LayoutParams) voucherCodeBackground
                .getLayoutParams();
        // Reset first so a tag with a unit other than in or mm leaves the width at 0.
        barcodeWidth = 0;


        this.applyCell(cell);

        int deviceWidth = ScreenUtils.getScreenWidth(getActivity());
        if (cell.hasTag("Style.Barcode.MaximumPhysicalDimension")) {
            String physicalMaximumDimensions = cell.getTagValue("Style.Barcode.MaximumPhysicalDimension");
            // The tag holds a number and a unit split by whitespace, such as "1.5 in"; both parts
            // are required or the array index fails.
            String[] sizes = physicalMaximumDimensions.split("\\s+");
            String dimensions = sizes[0];
            String type = sizes[1];

            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager()
                    .getDefaultDisplay()
                    .getMetrics(metrics);

            if (type.equalsIgnoreCase("in")) {
                int xdpi = (int) (metrics.xdpi);
                barcodeWidth = (int) (Float.parseFloat(dimensions) * xdpi);
            } else if (type.equalsIgnoreCase("mm")) {
                int xdpi = (int) (metrics.xdpi);
                // Pixels per millimetre are truncated to an int before multiplying: with xdpi 420,
                // 420 * 0.0393 = 16.5 becomes 16, so "50 mm" gives 800 pixels.
                barcodeWidth = (int) (Float.parseFloat(dimensions) * (int) (xdpi * 0.0393f));
            }

            // don't exceed the maximum width of the content width of the screen.
            if (barcodeWidth > deviceWidth) {
                barcodeWidth = deviceWidth;
            }
        } else {
            // if no Style.Barcode.MaximumPhysicalDimension, then set the barcode to the full width of
            // the content view, less the padding and margins of the background.

            int padding = voucherCodeBackground.getPaddingStart() + voucherCodeBackground.getPaddingEnd();
            int margins = bkmargins.getMarginStart() + bkmargins.getMarginEnd();

            // With a 1080 pixel screen, padding of 16 each side and margins of 8 each side, the
            // width is 1080 - (32 + 16) = 1032.
            barcodeWidth = deviceWidth - (padding + margins);
        }

        // The params are kept in a field so later refreshes resize the same object.
        barcodeLayoutParams = barcodeImage.getLayoutParams();
        barcodeLayoutParams.width = barcodeWidth;
        barcodeImage.setLayoutParams(barcodeLayoutParams);

        // if no forecolor has been specified, the app's default color is used instead.
        String foregroundColor = cell.getTagValue("Style.Cell.ForegroundColor");
        // The cell colour wins; the app body colour is the fallback, and when both are empty the
        // text keeps its layout colour.
        if (foregroundColor.isEmpty()) {
            foregroundColor = AppState.getBodyForegroundColor();
        }

        if (!foregroundColor.isEmpty()) {
            // The colour string must be in a form Color.parseColor accepts, such as #RRGGBB, or it
            // throws IllegalArgumentException.
            expiredText.setTextColor(Color.parseColor(foregroundColor));
        }

        // In NONE mode the cell logic string itself is the barcode text; no script is run.
        if (ticket.getRenderMode().equals(VoucherProcessor.VoucherStatus.NONE)) {
            BarcodeRenderer renderer = new BarcodeRenderer();
            Bitmap bm = renderer.renderBarcode(cell, cell.getLogic(), barcodeWidth);
            if (bm != null) {
                barcodeImage.setImageBitmap(bm);
                // The view is sized to the bitmap the renderer returned, which may differ from
                // barcodeWidth.
                barcodeLayoutParams.width = bm.getWidth();
                barcodeLayoutParams.height = bm.getHeight();
                barcodeImage.setLayoutParams(barcodeLayoutParams);
                barcodeImage.invalidate();
            }
        }

        if (ticket.getRenderMode().equals(VoucherProcessor.VoucherStatus.ACTIVE)) {
            refreshBarcode();
        } else if (ticket.getRenderMode().equals(VoucherProcessor.VoucherStatus.EXPIRED)) {
            showExpiredText();
            showExpiredLayout();
        }

    }

    /**
     * For an active ticket this runs the ticket's logic first, then evaluates the cell's logic to
     * a string, drops newlines and redraws the image; it runs once from setupBarcode and again on
     * each timer tick.
     */
    private void refreshBarcode() {
        if (ticket.getRenderMode().equals(VoucherProcessor.VoucherStatus.ACTIVE)) {
            String ticketLogic = ticket.getLogic();

            if (!ticketLogic.isEmpty()) {
                // The current node is set to the ticket before its script runs.
                AppState.setCurrentNode(ticket);
                barcodeGenerator.executeScript(ticketLogic);
            }

            String barcodeLogic = cell.getLogic();

            String barcodeText = barcodeGenerator.evaluateToString(barcodeLogic);

            // strip new lines added to the evaluation result.
            barcodeText = barcodeText.replaceAll("\n", "");

            Bitmap barcodeImageResult = renderBarcode(barcodeText);

            if (barcodeImageResult != null) {
                barcodeImage.setImageBitmap(barcodeImageResult);
                barcodeLayoutParams.width = barcodeImageResult.getWidth();
                barcodeLayoutParams.height = barcodeImageResult.getHeight();
                barcodeImage.setLayoutParams(barcodeLayoutParams);
                barcodeImage.invalidate();
            }
        } else {
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setTitle(MenuRegistryHolder.getInstance().translate("Sorry"));
            dialog.setMessage(MenuRegistryHolder.getInstance().translate("ErrorCreatingVoucherCode"));
            dialog.setPositiveButton(MenuRegistryHolder.getInstance().translate("OK"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
    }

    private void showExpiredLayout() {
        // GONE removes the barcode from layout so the expiry layout takes its space.
        this.barcodeImage.setVisibility(View.GONE);

        this.expiredLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Restores the brightness saved in onAttach and removes pending runs of the refresh task so it
     * stops while the fragment is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        ScreenUtils.setBrightness(getActivity(), brightness);
        if (handler != null) {
            handler.removeCallbacks(refreshTask);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // use full brightness while an active barcode is shown.
        if (ticket.getRenderMode().equals(VoucherProcessor.VoucherStatus.ACTIVE)) {
            ScreenUtils.setBrightness(getActivity(), 1f);
        }

        // The first timed refresh waits one full delay, since setupBarcode has already drawn the
        // barcode.
        if (refreshDelay > 0 && handler != null && cell != null) {
            handler.postDelayed(refreshTask, refreshDelay);
        }
    }

    /**
     * Views are looked up before setupBarcode because it sizes barcodeImage and colours
     * expiredText; the ticket must be loaded before refreshDelay is derived from its interval.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        this.cellContainer = inflater.inflate(R.layout.voucher_barcode_layout, container, false);

        this.expiredLayout = this.cellContainer.findViewById(R.id.layout_expired);
        this.expiredText = this.cellContainer.findViewById(R.id.txtExpiredAR);
        this.barcodeImage = this.cellContainer.findViewById(R.id.imgVoucherCode);
        cellLayout = this.cellContainer.findViewById(R.id.cell_background);
        this.barcodeGenerator = new JsEngineHelper();

        Bundle args = this.getArguments();

        String nodeId = args.getString("NodeID");
        String parentId = args.getString("ParentID");

        this.cell = NodeStoreHolder.getInstance().getNode(nodeId);
        this.ticket = NodeStoreHolder.getInstance().getNode(parentId);
        refreshDelay = ticket.getInterval() * 1000;

        // With no cell, nothing is drawn and onResume never schedules refreshes.
        if (cell != null) {
            this.setupBarcode();
        }

        // The task posts itself again after each run, so the single post from onResume keeps it
        // running until onPause removes it.
        refreshTask = new Runnable() {
            @Override
            public void run() {
                refreshBarcode();
                handler.postDelayed(this, refreshDelay);
            }
        };

        return this.cellContainer;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Brightness is captured here, before onResume can force it to full for an active ticket.
        brightness = ScreenUtils.getBrightness(getActivity());
        showNfcDialog();
    }
}
