package net.synoto.android.render.image;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.util.ArrayList;

import net.synoto.android.model.ContentNode;
import net.synoto.android.model.Triple;
import net.synoto.android.singletons.AppContextHolder;
import net.synoto.android.singletons.NodeStoreHolder;
import net.synoto.android.voucher.VoucherUtils;
import timber.log.Timber;

/**
 * Draws voucher codes as barcodes, and loads and sizes a node's images.
 */
public class BarcodeRenderer {

    private ContentNode node;
    private int screenWidth;

    public BarcodeRenderer() {
    }

    public BarcodeRenderer(ContentNode node, int screenWidth) {
        this.node = node;
        this.screenWidth = screenWidth;
    }

    // The node's code type names the symbology, as ZXing names it with or without the underscores
    private static BarcodeFormat parseFormat(String codeType) {
        String name = codeType == null ? "" : codeType.replaceAll("[^A-Za-z0-9]", "").toUpperCase();
        for (BarcodeFormat format : BarcodeFormat.values()) {
            if (format.name().replace("_", "").equals(name)) {
                return format;
            }
        }
        return BarcodeFormat.QR_CODE;
    }

    public Bitmap renderBarcode(ContentNode node, String code, int width) {
        BarcodeFormat format = parseFormat(node.getCodeType());
        boolean square = format == BarcodeFormat.QR_CODE || format == BarcodeFormat.AZTEC || format == BarcodeFormat.DATA_MATRIX;
        try {
            BitMatrix matrix = new MultiFormatWriter().encode(code, format, width, square ? width : width / 3);
            int w = matrix.getWidth();
            int h = matrix.getHeight();
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
            return bitmap;
        } catch (Exception e) {
            Timber.e("Cannot render %s code: %s", format, e.getLocalizedMessage());
            return null;
        }
    }

    public void startPrefetch() {
        ArrayList<ContentNode> nodes = NodeStoreHolder.getInstance().getChildren(node.getId());
        nodes.add(node);
        for (ContentNode n : nodes) {
            if (n.getType().equalsIgnoreCase("Node.Media.Image")) {
                prefetch(n.getUri());
            }
            for (Triple tag : n.getTags()) {
                if (tag.getSecond().startsWith("Style.")) {
                    prefetch(tag.getThird());
                }
            }
        }
    }

    private void prefetch(String uri) {
        if (uri.startsWith("http")) {
            Glide.with(AppContextHolder.getContext()).asBitmap().load(uri).preload();
        }
    }

    public void applyIconDimensions(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (node.hasTag("Style.Icon.W")) {
            params.width = Math.min(VoucherUtils.dpToPx(Integer.parseInt(node.getTagValue("Style.Icon.W"))), screenWidth);
        }
        if (node.hasTag("Style.Icon.H")) {
            params.height = VoucherUtils.dpToPx(Integer.parseInt(node.getTagValue("Style.Icon.H")));
        }
        view.setLayoutParams(params);
    }
}
