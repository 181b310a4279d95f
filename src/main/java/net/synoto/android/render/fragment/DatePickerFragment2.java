/*
 * Renders a node as a tappable date field whose behaviour depends on the picker type in the
 * fragment arguments. onCreateView loads the node, inflates the layout and wires the tap to open a
 * DatePickerFragment, then calls updateDisplay. updateDisplay parses the node value into
 * selectedDate, shows it and reads the postback query from the node's tags. A picked date then
 * updates selectedDate and endDate, which both the display and the next opening of the picker
 * read. For the "Event" type a picked date shows a range and sends a query; any other type shows a
 * single date and stores it as a form value.
 */
package net.synoto.android.render.fragment;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.synoto.android.browser.NavigationEngine;
import net.synoto.android.model.Triple;
import net.synoto.android.models.NodeStyle;
import net.synoto.android.singletons.ConfigFactory;
import net.synoto.android.singletons.NodeStoreHolder;
import net.synoto.android.singletons.SettingsHolder;
import net.synoto.android.state.AppState;
import net.synoto.android.voucher.DateUtils;
import net.synoto.android.voucher.VoucherUtils;
import uk.co.aircoach.mobile.R;

public class DatePickerFragment2 extends CellStyleView {

    /**
     * Seeded from the node value in updateDisplay, replaced by each picked date, and handed to the
     * picker so it opens on the current choice.
     */
    private Date selectedDate = null;
    /**
     * Only set for the "Event" type, as the date DateUtils.addDays gives six days after
     * selectedDate.
     */
    private Date endDate = null;
    /**
     * Compared with "Event" and "DOB"; any other value is treated as a plain single date.
     */
    private String pickerType ="";
    /**
     * Stays null when the node has no Style.Cell.PostbackUri tag, in which case sendDateQuery only
     * records the date in AppState.
     */
    private String postbackQuery;

    public DatePickerFragment2()
    {

    }

    private String formatDate(Date date){
        // Two-digit day and month and four-digit year separated by slashes, in the device's
        // default locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        return dateFormat.format(date);
    }

    private String formatDateRange(Date start, Date end){
        // Weekday and month names are abbreviated and the day is not zero-padded; the two ends are
        // joined by " - ".
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE d MMM yyyy", Locale.getDefault());
        return dateFormat.format(start)+" - "+dateFormat.format(end);
    }

    private void applyStyle(NodeStyle style)
    {
        // Takes the same step as the unstyled path in updateDisplay.
        loadPostbackQuery(true);
    }

    private boolean isBeforeNow(Date date)
    {
        // A date equal to DateUtils.currentDate() counts as not before it.
        return date.before(DateUtils.currentDate());
    }

    private void sendDateQuery(Date date)
    {
        Map<String, String> initData = new HashMap<>();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        // The date is recorded in AppState even when no postback query is set.
        String formatted = dateFormat.format(date);
        AppState.setQueryDate(formatted);
        // Send query
        if (postbackQuery != null) {
            // Asks NavigationEngine to load this cell as a query, using the postback URI read from
            // the tags.
            initData.put("InitType", "Query");
            initData.put("Query", postbackQuery);
            NavigationEngine eng = new NavigationEngine(getActivity());
            eng.loadNode(cell, initData); // Send query
        }
    }

    private void saveDate(Date date)
    {
        // The 'Z' is literal text, and the time part comes from the picker's Calendar, which keeps
        // the time of day at which the date was picked.
        SimpleDateFormat saveFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss'Z'", Locale.getDefault());
        AppState.putFormControlValue(cell.getId(), saveFormat.format(date));
    }

    private void updateDisplay(){

        // Re-parsed from the node on each call, so the text shown always follows the stored node
        // value.
        selectedDate = DateUtils.parseDate(cell.getValue());

        if(pickerType.equals("Event"))
        {
            endDate = DateUtils.addDays(this.selectedDate, 6);
            this.titleView.setText(formatDateRange(this.selectedDate,endDate));
        }else {
            this.titleView.setText(formatDate(selectedDate));
        }

        // Runs after the title text is set.
        applyCell(cell);

        //if we have the flag, do styling stuff
        if(ConfigFactory.create().isStylingEnabled()) {

            String styleId = cell.getTagValue("Style.Id");
            NodeStyle style = SettingsHolder.getInstance().getStyle(styleId);
            if (style != null) {
                applyStyle(style);
            } else {
                // A style id with no matching style falls back to reading the postback query.
                loadPostbackQuery(false);
            }
        }else
            loadPostbackQuery(false);
    }

    private void loadPostbackQuery(boolean asMethod)
    {
        // Matches the tag's second element case-insensitively; when several tags match, the last
        // one wins.
        for(Triple tag : cell.getTags()){
            if(tag.getSecond().equalsIgnoreCase("Style.Cell.PostbackUri"))
                postbackQuery = tag.getThird();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle args  = getArguments();

        String nodeId = "";

        // Without arguments nodeId stays "" and pickerType stays "".
        if (args != null) {
            nodeId = args.getString("NodeID");
            pickerType = args.getString("PickerType");
        }
        cell = NodeStoreHolder.getInstance().getNode(nodeId);

        this.cellContainer = inflater.inflate(R.layout.date_picker_layout, container, false);

        cellLayout = this.cellContainer.findViewById(R.id.cell_background);
        titleView = this.cellContainer.findViewById(R.id.date_picker_text);

        // Non-event pickers show the node name as a prefix label, and the padding (converted from
        // dp) puts the wider gaps on the outer sides of the label and the date.
        if(!pickerType.equals("Event"))
        {
            final TextView dateTextView = this.cellContainer.findViewById(R.id.date_prefix_text);

            dateTextView.setVisibility(View.VISIBLE);
            dateTextView.setPadding(VoucherUtils.dpToPx(5), VoucherUtils.dpToPx(15), VoucherUtils.dpToPx(15), VoucherUtils.dpToPx(15));
            dateTextView.setText(cell.getName());

            // This is the same view as titleView, because both are looked up by date_picker_text.
            final TextView picker = this.cellContainer.findViewById(R.id.date_picker_text);
            picker.setPadding(VoucherUtils.dpToPx(15), VoucherUtils.dpToPx(15), VoucherUtils.dpToPx(5), VoucherUtils.dpToPx(15));
        }

        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DatePickerFragment frag = new DatePickerFragment();
                frag.configure(selectedDate, pickerType, new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                        Calendar c = Calendar.getInstance();
                        // The month arrives zero-based from the DatePicker, which is what
                        // Calendar.set expects.
                        c.set(year, monthOfYear, dayOfMonth);
                        selectedDate = c.getTime();

                        // Event dates are sent as a query and are never saved as a form value.
                        if (pickerType.equals("Event")) {
                            endDate = DateUtils.addDays(selectedDate, 6);
                            String dateRange = formatDateRange(selectedDate,endDate);
                            titleView.setText(dateRange);
                            sendDateQuery(selectedDate);
                        }else {

                            // A DOB must be strictly before now; otherwise the shown text and the
                            // stored value are left as they were.
                            if(pickerType.equals("DOB") && !isBeforeNow(selectedDate))
                                return;

                            titleView.setText(formatDate(selectedDate));
                            saveDate(selectedDate);
                        }
                    }
                });

                frag.show(getFragmentManager(), "DatePicker");

            }
        });

        // Must run after cell and titleView are assigned above.
        updateDisplay();

        return this.cellContainer;
    }

}
