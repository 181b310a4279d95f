package net.synoto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import net.synoto.android.model.ContentNode;
import net.synoto.android.render.BrowserActivity;
import net.synoto.android.render.ImageActivity;
import net.synoto.android.singletons.NodeStoreHolder;
import net.synoto.android.voucher.DateUtils;
import net.synoto.android.voucher.VoucherUtils;
import net.synoto.android.voucher.VoucherUtils.CodeType;
import uk.co.aircoach.mobile.R;

public class TicketDisplayTest extends AppTest {

    private static Bitmap bitmap(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    private static int number(Activity page, int id) {
        String text = ((TextView) page.findViewById(id)).getText().toString();
        return text.isEmpty() ? 0 : Integer.parseInt(text);
    }

    @Test
    public void anActiveTicketShowsItsCountdownAndItsCodeAsAQrCode() throws Exception {
        signIn().tap("All my tickets").tap("Airport single").tap("Activate now").tap("OK");
        host.back().tap("Airport single");
        BrowserActivity page = host.top(BrowserActivity.class);
        Date expiry = DateUtils.toLocalTime(NodeStoreHolder.getInstance().getNode("v-alice-single").getExpiry());
        long left = (expiry.getTime() - System.currentTimeMillis()) / 1000;
        long shown = number(page, R.id.tvCountdownHours) * 3600 + number(page, R.id.tvCountdownMinutes) * 60
                + number(page, R.id.tvCountdownSeconds);
        assertTrue(shown - left <= 2 && left - shown <= 2);
        List<String> texts = host.texts();
        assertEquals("Expires on " + new SimpleDateFormat("EEE d MMM yyyy").format(expiry) + " at "
                + new SimpleDateFormat("HH:mm").format(expiry), texts.get(texts.size() - 1));

        Bitmap code = bitmap(page.findViewById(R.id.imgVoucherCode));
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        Result read = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels))));
        assertEquals(BarcodeFormat.QR_CODE, read.getBarcodeFormat());
        assertEquals("V-ALICE-SINGLE", read.getText());
    }

    @Test
    public void theCountdownShowsTheRoundedExpiryDayWhenAskedAndNoExpiryWhenHidden() {
        signIn().tap("All my tickets").tap("Day pass");
        ContentNode pass = NodeStoreHolder.getInstance().getNode("v-alice-daypass");
        pass.putTag("Ticket.RoundExpiryDownToTime", "04:30");
        pass.putTag("DisplayRoundDownExpiryTime", "1");
        // the page shown again (rotated) from the stored nodes
        host.recreate();
        assertTrue(host.texts().contains("Expires on " + new SimpleDateFormat("EEE d MMM yyyy").format(DateUtils.toLocalTime(pass.getExpiry()))));
        NodeStoreHolder.getInstance().getNode("v-alice-daypass.time").putTag("Style.Cell.HideExpirationDate", "1");
        host.recreate();
        assertFalse(String.join("|", host.texts()).contains("Expires on"));
    }

    @Test
    public void aCountdownThatRunsOutShowsTheTicketExpired() {
        signIn().tap("All my tickets").tap("Airport single");
        NodeStoreHolder.getInstance().getNode("v-alice-single").setLifetime(1);
        host.tap("Activate now").tap("OK");
        // the countdown keeps its own time; the stored expiry has passed when it runs out
        NodeStoreHolder.getInstance().getNode("v-alice-single").setExpiry(new Date(DateUtils.now().getTime() - 1000));
        shadowOf(Looper.getMainLooper()).idleFor(61, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("Airport single", "Expired"), host.settle().texts().subList(0, 2));
    }

    @Test
    public void aCancelledTicketsCodeShowsItsRoundedExpiryInTheCellsColour() {
        signIn().tap("All my tickets").tap("Day pass");
        cancelShownTicket("v-alice-daypass", "pass");
        host.back().tap("Airport single").tap("Activate now").tap("OK");
        cancelShownTicket("v-alice-single", "code");
    }

    // The ticket shown turns out cancelled two days ago at 14:00, its expiry rounded down to 04:30 (local times)
    private void cancelShownTicket(String id, String codeCell) {
        ContentNode ticket = NodeStoreHolder.getInstance().getNode(id);
        Calendar local = Calendar.getInstance();
        local.add(Calendar.DAY_OF_MONTH, -2);
        local.set(Calendar.HOUR_OF_DAY, 14);
        ticket.getExpiry().setTime(DateUtils.toUtc(local.getTime()).getTime());
        ticket.putTag("Ticket.ExpiryReason", "Cancellation");
        ticket.putTag("Ticket.RoundExpiryDownToTime", "04:30");
        NodeStoreHolder.getInstance().getNode(id + "." + codeCell).putTag("Style.Cell.ForegroundColor", "#C83232");
        // the countdown's next tick finds it expired
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        TextView expired = host.settle().top().findViewById(R.id.txtExpiredAR);
        assertEquals("Expired " + new SimpleDateFormat("EEE d MMM yyyy").format(local.getTime()) + " at 04:30", expired.getText().toString());
        assertEquals(0xFFC83232, expired.getCurrentTextColor());
    }

    @Test
    public void anActiveCodePageRestoredWithoutItsCellKeepsShowing() {
        signIn().tap("All my tickets").tap("Airport single").tap("Activate now").tap("OK");
        // the ticket's code refreshes every 5 seconds; the stored cell is gone when the page is restored
        NodeStoreHolder.getInstance().getNode("v-alice-single").setInterval(5);
        NodeStoreHolder.getInstance().removeNodeById("v-alice-single.code");
        host.recreate();
        shadowOf(Looper.getMainLooper()).idleFor(6, TimeUnit.SECONDS);
        assertTrue(host.settle().texts().contains("Seconds"));
    }

    @Test
    public void aDayPassShowsTodaysWordInItsColoursAndOpensThePhotoId() {
        signIn().tap("All my tickets").tap("Day pass");
        Activity page = host.top();
        Pair<String, String> today = VoucherUtils.buildTicketCode(page, DateUtils.formatDay(new Date()), 24, "4711", CodeType.TWOTONE);
        assertEquals(today.first, ((TextView) page.findViewById(R.id.textTicketWordCode)).getText().toString());
        int frame = shadowOf(page.findViewById(R.id.imgFlashPass).getBackground()).getCreatedFromResId();
        assertEquals(today.second + "00", page.getResources().getResourceEntryName(frame));

        ImageView photoButton = page.findViewById(R.id.imgPhotoIDButton);
        assertEquals("Photo of the pass holder", photoButton.getContentDescription());
        photoButton.performClick();
        host.settle();
        ImageView photo = host.top(ImageActivity.class).findViewById(R.id.photo_id_image);
        assertEquals("Photo of the pass holder", photo.getContentDescription());
        assertEquals(4, bitmap(photo).getWidth());
        assertEquals(0xFFC87828, bitmap(photo).getPixel(1, 1));
        host.top().findViewById(R.id.photo_id_layout).performClick();
        host.settle();
        assertEquals(page, host.top());
    }

    private static Pair<String, String> code(String utc, int hours, String seed, CodeType type) {
        return code(DateUtils.toLocalTime(DateUtils.parse(utc)), hours, seed, type);
    }

    private static Pair<String, String> code(Date date, int hours, String seed, CodeType type) {
        return VoucherUtils.buildTicketCode(RuntimeEnvironment.getApplication(), date, hours, seed, type);
    }

    @Test
    public void ticketCodesByTypeAndPeriod() {
        String noon = "2026-03-01T12:00:00";
        assertEquals(Pair.create("DOOR", "0000FF"), code(noon, 24, "4711", CodeType.BASIC));
        assertEquals(Pair.create("DOOR", "orangegreen"), code(noon, 24, "4711", CodeType.TWOTONE));
        assertEquals(Pair.create("FENNEL", "orangegreen"), code(noon, 24, "4711", CodeType.TWOTONE_GEN2));
        assertEquals(Pair.create("MOSS", "FFA500"), code(noon, 1, "4711", CodeType.BASIC));
        // one code a period: the whole day (UTC) for 24 hours
        assertEquals(Pair.create("DOOR", "orangegreen"), code("2026-03-01T23:59:00", 24, "4711", CodeType.TWOTONE));
        assertEquals(Pair.create("SILVER", "brownblue"), code("2026-03-02T00:00:00", 24, "4711", CodeType.TWOTONE));
        // numeric codes from the (local) day's number since 1990 and the seed; one colour (the brand's) or four
        Date day = new GregorianCalendar(2026, Calendar.MARCH, 1, 12, 0).getTime();
        assertEquals(Pair.create("4695", "redgray"), code(day, 24, "12345", CodeType.LOTHIANNUMERIC));
        assertEquals(Pair.create("4695", "yellowpurple"), code(day, 24, "12345", CodeType.TWOTONE_NUMERIC));
        assertEquals(Pair.create("2303", "redgray"), code(day, 24, "4711", CodeType.TWOTONE_NUMERIC));
        assertEquals(Pair.create("", ""), code(day, 24, "A1", CodeType.LOTHIANNUMERIC));
        assertEquals(Pair.create("", ""), code(day, 24, "4711", null));
    }
}
