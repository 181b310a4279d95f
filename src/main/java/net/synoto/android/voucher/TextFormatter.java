package net.synoto.android.voucher;

import android.content.Context;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import timber.log.Timber;

/**
 * Text from the server made ready for display.
 */
public class TextFormatter {

    private static final float DEFAULT_FONT_SIZE = 14f;

    /**
     * @return the text with its escaped line breaks ("\n") made real, or "" for none.
     */
    public static String format(String text) {
        return text == null ? "" : text.replace("\\n", "\n");
    }

    public static String formatText(String text) {
        return format(text);
    }

    public static void applyText(TextView view, String text) {
        view.setText(format(text));
    }

    /**
     * Show simple markdown: **bold**, *italic*, [text](link) and line breaks.
     */
    public static void applyMarkdown(TextView view, String markdown) {
        String html = TextUtils.htmlEncode(format(markdown))
                .replaceAll("\\*\\*(.+?)\\*\\*", "<b>$1</b>")
                .replaceAll("\\*(.+?)\\*", "<i>$1</i>")
                .replaceAll("\\[(.+?)\\]\\((.+?)\\)", "<a href=\"$2\">$1</a>")
                .replace("\n", "<br>");
        view.setText(HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY));
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * @param size a font size such as "16" or "16px".
     * @return the size, or the default text size when it can't be read.
     */
    public static float parseFontSize(String size) {
        try {
            return Float.parseFloat(size.replaceAll("[^0-9.]", ""));
        } catch (Exception e) {
            Timber.e("Unreadable font size: %s", size);
            return DEFAULT_FONT_SIZE;
        }
    }

    public static float parseSize(String size) {
        return parseFontSize(size);
    }

    /**
     * @return the whole asset as text, or "" when it can't be read.
     */
    public static String readAsset(Context context, String fileName) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            InputStream in = context.getAssets().open(fileName);
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
        } catch (IOException e) {
            Timber.e("Exception reading asset %s", fileName);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
