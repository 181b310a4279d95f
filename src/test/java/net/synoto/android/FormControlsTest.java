package net.synoto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import io.reactivex.subjects.PublishSubject;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import net.synoto.android.network.NodeParser;
import net.synoto.android.render.BrowserActivity;
import net.synoto.android.singletons.NodeStoreHolder;
import net.synoto.android.state.AppState;
import net.synoto.android.voucher.SearchTracker;
import uk.co.aircoach.mobile.R;

public class FormControlsTest extends AppTest {

    /** The cell fragment showing the node on the page on top. */
    private Fragment cell(String nodeId) {
        for (Fragment f : host.top(BrowserActivity.class).getSupportFragmentManager().getFragments()) {
            if (f.getArguments() != null && nodeId.equals(f.getArguments().getString("NodeID"))) {
                return f;
            }
        }
        throw new AssertionError("No cell for " + nodeId);
    }

    private static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }

    private List<Boolean> checked(String selectorId) {
        List<Boolean> checked = new ArrayList<>();
        for (CheckBox box : views(cell(selectorId).getView(), CheckBox.class)) {
            checked.add(box.isChecked());
        }
        return checked;
    }

    private void check(String selectorId, int option) {
        views(cell(selectorId).getView(), CheckBox.class).get(option).performClick();
        host.settle();
    }

    private String text(String nodeId, int viewId) {
        return ((TextView) cell(nodeId).getView().findViewById(viewId)).getText().toString();
    }

    private void click(String nodeId, int viewId) {
        cell(nodeId).getView().findViewById(viewId).performClick();
        host.settle();
    }

    /** Opens the date picker's dialog, sets the date and presses OK; returns the dialog. */
    private DatePickerDialog pickDate(String nodeId, int year, int month, int day) {
        click(nodeId, R.id.date_picker_text);
        DatePickerDialog dialog = (DatePickerDialog) host.dialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        return dialog;
    }

    private static Map<String, String> controlVals(Map<String, String> request) throws Exception {
        Map<String, String> values = new HashMap<>();
        for (String pair : request.get("c3-controlvals").split("&")) {
            values.put(pair.split("=")[0], URLDecoder.decode(pair.split("=")[1], "UTF-8"));
        }
        return values;
    }

    /** A page of these nodes (flatjson, as the server sends them) opened as the app opens a stored page. */
    private void open(String... nodes) {
        NodeStoreHolder.getInstance().saveNodes(NodeParser.parseNodes("[{\"ID\":\"form\",\"Type\":\"Node\",\"Name\":\"Form\"},"
                + String.join(",", nodes).replace('\'', '"') + "]"), false);
        host.start(new Intent(host.top(), BrowserActivity.class).putExtra("NodeID", "form"));
        host.settle();
    }

    private static String options(String parent, String... names) {
        StringBuilder json = new StringBuilder();
        for (int i = 0; i < names.length; i++) {
            json.append(String.format(",{'ID':'%s-%d','ParentID':'%s','SortOrder':%d,'Type':'Node.FormControls.Option','Name':'%s','Value':'%s'}",
                    parent, i, parent, i, names[i], names[i].toLowerCase()));
        }
        return json.substring(1);
    }

    @Test
    public void controlValuesAreKeptAndPostedWithAButtonsEvent() throws Exception {
        launch().tap("Buy tickets");
        views(cell("tickets-route").getView(), Spinner.class).get(0).setSelection(2);
        pickDate("tickets-date", 2031, 4, 17);
        check("tickets-passenger", 2);
        cell("tickets-flexible").getView().performClick();
        click("tickets-bags", R.id.plus_quantity_picker);
        click("tickets-bags", R.id.plus_quantity_picker);
        assertTrue(host.texts().containsAll(Arrays.asList("704X Airport - Cork", "17/05/2031", "2 tickets")));

        host.tap("Fare rules");
        assertEquals("shop.rules", host.top(BrowserActivity.class).currentNode.getId());
        Map<String, String> posted = controlVals(server.lastRequest("Workflows/HandleEventWithNode"));
        assertEquals("route-704x", posted.get("tickets-route"));
        assertTrue(posted.get("tickets-date").startsWith("2031-05-17 "));
        assertEquals("1", posted.get("tickets-flexible"));
        // The passenger type is kept as a setting under the page's OriginalId (none here)
        assertEquals("Student", AppState.getSetting(""));

        // Back on the page, each control shows what was chosen
        host.back();
        assertEquals("704X Airport - Cork", views(cell("tickets-route").getView(), Spinner.class).get(0).getSelectedItem());
        assertEquals("17/05/2031", text("tickets-date", R.id.date_picker_text));
        assertEquals(Arrays.asList(false, false, true), checked("tickets-passenger"));
        assertEquals(View.VISIBLE, cell("tickets-flexible").getView().findViewById(R.id.toggle_image_on).getVisibility());
        assertEquals("2", text("tickets-bags", R.id.count_quantity_picker));
    }

    @Test
    public void optionSelectorsKeepOneChoiceAndTheirMinimum() {
        launch();
        AppState.putSetting("", "Child");
        open("{'ID':'any','ParentID':'form','SortOrder':1,'Type':'Node.FormControls.OptionSelector','Name':'Any','MaximumChoices':1,'MinimumChoices':0}",
                options("any", "Adult", "Child", "Student"),
                "{'ID':'one','ParentID':'form','SortOrder':2,'Type':'Node.FormControls.OptionSelector','Name':'One','MaximumChoices':1,'MinimumChoices':1}",
                options("one", "Adult", "Child"));
        // None is chosen without a minimum; one with a minimum of one: the kept passenger type
        assertEquals(Arrays.asList(false, false, false), checked("any"));
        assertEquals(Arrays.asList(false, true), checked("one"));

        check("any", 1);
        check("any", 2);
        assertEquals(Arrays.asList(false, false, true), checked("any"));
        assertEquals("Student", AppState.getSetting(""));
        check("any", 2);
        assertEquals(Arrays.asList(false, false, false), checked("any"));

        check("one", 1);
        assertEquals(Arrays.asList(false, true), checked("one"));
        check("one", 0);
        assertEquals(Arrays.asList(true, false), checked("one"));
        assertEquals("Adult", AppState.getSetting(""));
    }

    @Test
    public void selectorsAndDropdownsMadeAgainWithTheirViewsShowTheirOptionsOnce() {
        launch();
        open("{'ID':'one','ParentID':'form','SortOrder':1,'Type':'Node.FormControls.OptionSelector','Name':'One','MaximumChoices':1,'MinimumChoices':1}",
                options("one", "Adult", "Child"),
                "{'ID':'meal','ParentID':'form','SortOrder':2,'Type':'Node.FormControls.Dropdown','Name':'Meal'}",
                options("meal", "Fish", "Soup"));
        // Each view made again, as when its fragment is detached and attached
        FragmentManager fragments = host.top(BrowserActivity.class).getSupportFragmentManager();
        for (String id : new String[]{"one", "meal"}) {
            Fragment cell = cell(id);
            fragments.beginTransaction().detach(cell).commitNow();
            fragments.beginTransaction().attach(cell).commitNow();
        }
        host.settle();
        assertEquals(2, checked("one").size());
        assertEquals(2, views(cell("meal").getView(), Spinner.class).get(0).getCount());
    }

    @Test
    public void quantityPickerStaysWithinItsBounds() {
        launch();
        open("{'ID':'seats','ParentID':'form','SortOrder':1,'Type':'Node','Name':'Seats','Tags':{'Node.Type':'QuantityPicker','Node.Price':'2.50','Node.MinQuantity':'1','Node.MaxQuantity':'3'}}");
        assertEquals("1", text("seats", R.id.count_quantity_picker));
        click("seats", R.id.minus_quantity_picker);
        assertEquals("1", text("seats", R.id.count_quantity_picker));
        for (int i = 0; i < 4; i++) {
            click("seats", R.id.plus_quantity_picker);
        }
        assertEquals("3", text("seats", R.id.count_quantity_picker));
        click("seats", R.id.minus_quantity_picker);
        assertEquals("2", text("seats", R.id.count_quantity_picker));
    }

    @Test
    public void datePickersByType() {
        launch();
        open("{'ID':'day','ParentID':'form','SortOrder':1,'Type':'Node.FormControls.DatePicker','Name':'Day','Value':'2030-03-04T10:00:00'}",
                "{'ID':'dob','ParentID':'form','SortOrder':2,'Type':'Node.FormControls.DatePicker','Name':'Born','Value':'1990-06-15T00:00:00','ItemType':'DOB'}",
                "{'ID':'week','ParentID':'form','SortOrder':3,'Type':'Node.FormControls.DatePicker','Name':'Week','Value':'2030-03-04T10:00:00','ItemType':'Event',"
                        + "'Tags':{'Style.Cell.PostbackUri':'part://shop.rules'}}");
        long now = System.currentTimeMillis();
        assertEquals("04/03/2030", text("day", R.id.date_picker_text));
        assertEquals("15/06/1990", text("dob", R.id.date_picker_text));
        assertEquals("Mon 4 Mar 2030 - Sun 10 Mar 2030", text("week", R.id.date_picker_text));

        // A plain date: any day, kept as a server date
        DatePickerDialog dialog = pickDate("day", 2001, 0, 2);
        assertTrue(dialog.getDatePicker().getMinDate() < 0);
        assertEquals("02/01/2001", text("day", R.id.date_picker_text));
        assertTrue(AppState.getValue("day").startsWith("2001-01-02 "));

        // A birth date: not after today; a later day is refused
        dialog = pickDate("dob", 2099, 0, 1);
        assertTrue(Math.abs(dialog.getDatePicker().getMaxDate() - now) < 86400000L * 2);
        assertEquals("15/06/1990", text("dob", R.id.date_picker_text));
        assertEquals("", AppState.getValue("dob"));
        pickDate("dob", 1985, 11, 24);
        assertTrue(AppState.getValue("dob").startsWith("1985-12-24 "));

        // An event's week: from today on; choosing one asks the server for the postback page
        dialog = pickDate("week", 2031, 4, 5);
        assertTrue(Math.abs(dialog.getDatePicker().getMinDate() - now) < 86400000L * 2);
        assertEquals("", AppState.getValue("week"));
        assertEquals("shop.rules", host.top(BrowserActivity.class).currentNode.getId());
        host.back();
        assertEquals("Mon 5 May 2031 - Sun 11 May 2031", text("week", R.id.date_picker_text));

        // Recreated with its dialog open (as on a rotation): the picker closes, its date and listener were the old page's
        click("day", R.id.date_picker_text);
        host.recreate();
        assertNull(host.dialog());
    }

    /** The runs of the reload button's script for one search event. */
    private static String searchRuns() {
        AppState.getStateMap().put("runs", "");
        ((PublishSubject<String>) SearchTracker.getInstance().getEventStream()).onNext("search");
        return AppState.getStateMap().get("runs");
    }

    @Test
    public void cellButtonsConfirmAgainAfterACancelAndRunTheirScriptOncePerSearchWhileShown() {
        launch();
        open("{'ID':'send','ParentID':'form','SortOrder':1,'Type':'Node.FormControls.Button','Name':'Send',"
                        + "'Tags':{'ConfirmationMessage':'Send it?','Style.Cell.HideNativeWidgets':'1'}}",
                "{'ID':'reload','ParentID':'form','SortOrder':2,'Type':'Node.FormControls.Button','Name':'javascript:function reload() { setStateValue(\\\"runs\\\", "
                        + "getStateValue(\\\"runs\\\") + \\\"x\\\"); return \\\"Reload\\\"; } reload()','Tags':{'Node.HasJavascript':'1','Style.Cell.HideNativeWidgets':'1'}}");
        host.tap("Send").tap("Cancel").tap("Send");
        assertEquals("Send it?", host.texts().get(1));
        host.tap("Cancel");

        // Shown again after another page: one run a search event; none once the page is closed
        host.start(new Intent(host.top(), BrowserActivity.class).putExtra("NodeID", "form"));
        host.back();
        assertEquals("x", searchRuns());
        host.back();
        assertEquals("", searchRuns());
    }

    @Test
    public void formValuesArePostedOnlyOnceSetWithAmpersandsSpelledOut() throws Exception {
        launch();
        open("{'ID':'meal','ParentID':'form','SortOrder':1,'Type':'Node.FormControls.Dropdown','Name':'Meal'}",
                "{'ID':'meal-0','ParentID':'meal','SortOrder':1,'Type':'Node.FormControls.Option','Name':'Fish','Value':'fish & chips'}",
                "{'ID':'tickets-rules','ParentID':'form','SortOrder':2,'Type':'Node.FormControls.Button','Name':'Send'}");
        assertFalse(server.lastRequest("Vendor/ClientSupport/GetNodesWithQuery").containsKey("c3-controlvals"));
        host.tap("Send");
        assertEquals("fish and chips", controlVals(server.lastRequest("Workflows/HandleEventWithNode")).get("meal"));
        assertEquals("fish and chips", AppState.getValue("meal"));
    }
}
