package net.synoto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;

import net.synoto.android.assets.NodeStyleJsonLoader;
import net.synoto.android.models.NodeStyleList;
import uk.co.aircoach.mobile.R;

public class StylesTest extends AppTest {

    @Test
    public void nodeStyleAndHeaderTagsStyleThePage() {
        Activity page = launch().tap("Payment cards").top();
        // The page's Style.Header.* and Style.Body.* tags; a short Style.Body.BackgroundColor gets an F, as on NodeActivity's pages
        assertEquals(Color.parseColor("#1B365D"), color(page.findViewById(R.id.toolbar)));
        assertEquals(Color.parseColor("#FFD200"), ((TextView) page.findViewById(R.id.toolbarTitle)).getCurrentTextColor());
        assertEquals(Color.parseColor("#F2F2FF"), color(page.findViewById(R.id.drawer_layout)));
        // The cell's Style.Id "header" from node_styles.json, over its own Style.Cell.* tags
        TextView label = (TextView) AppHost.find(page.getWindow().getDecorView(), "Your cards stay on this phone", new ArrayList<>()).get(0);
        assertEquals(Color.parseColor("#009ADA"), color((View) label.getParent()));
        assertEquals(Color.WHITE, label.getCurrentTextColor());
        assertEquals(Gravity.CENTER, label.getGravity());
    }

    @Test
    public void stylesParsedFromJsonOrNoneWhenEmptyOrBroken() {
        NodeStyleJsonLoader loader = new NodeStyleJsonLoader();
        NodeStyleList styles = loader.parseNodeStyles("{\"appHeaderFontSize\": 22, \"styleList\": [{\"id\": \"promo\", \"bgColour\": \"#FF0000\","
                + " \"titleFontSize\": 14, \"textFormatMarkdown\": true, \"unknown\": 1}]}");
        assertEquals(Integer.valueOf(22), styles.appHeaderFontSize);
        assertEquals("#FF0000", styles.styleList.get(0).bgColour);
        assertEquals(Integer.valueOf(14), styles.styleList.get(0).titleFontSize);
        assertEquals(Boolean.TRUE, styles.styleList.get(0).textFormatMarkdown);
        assertNull(loader.parseNodeStyles(""));
        assertNull(loader.parseNodeStyles("{\"styleList\": [{\"id\": "));
    }

    private static int color(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }
}
