/*
 * Renders one content node as a label and value pair, looking the node up by the NodeID argument
 * when the view is created. A value that parses as a date is shown as a local date and time; any
 * other value is shown as formatted text. When node styles are enabled and the node's Style.Id tag
 * names a known shared style, that style is applied. Otherwise the node's own Style.Cell tags are
 * used. The cell is resized to a fixed share of the screen width only when the HideLabel argument
 * is false.
 */
package net.synoto.android.render.fragment;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.flexbox.FlexboxLayout;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.synoto.android.singletons.ConfigFactory;
import net.synoto.android.singletons.MenuRegistryHolder;
import net.synoto.android.singletons.NodeStoreHolder;
import net.synoto.android.singletons.SettingsHolder;
import net.synoto.android.models.NodeStyle;
import net.synoto.android.model.ContentNode;
import net.synoto.android.model.Triple;
import net.synoto.android.voucher.ScreenUtils;
import net.synoto.android.voucher.TextFormatter;
import uk.co.aircoach.mobile.R;
import timber.log.Timber;

public class KeyValueFragment extends CellStyleView
{
	private TextView keyView;
	private TextView valueView;

	/**
	 * Read from the HideLabel argument and defaults to true; only a false value makes
	 * applyCellItems resize the cell.
	 */
	private boolean hideLabel;

	/**
	 * Applies the shared style's title colour, font and size to both the key and the value, so the
	 * two always match. Fields left null keep the layout defaults. The font name has .ttf appended
	 * and is loaded from the app assets.
	 */
	private void applyStyle(NodeStyle style)
	{
		String colour = style.titleFontColour;
		if(colour != null) {
			this.keyView.setTextColor(Color.parseColor(colour));
			this.valueView.setTextColor(Color.parseColor(style.titleFontColour));
		}

		if(style.titleFontName != null) {
			Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), style.titleFontName + ".ttf");
			if(tf != null) {
				this.keyView.setTypeface(tf, Typeface.NORMAL);
				this.valueView.setTypeface(tf, Typeface.NORMAL);
			}
		}

		Integer size = style.titleFontSize;
		if(size != null) {
			this.keyView.setTextSize(size);
			this.valueView.setTextSize(style.titleFontSize);
		}
	}

	private void applyCellItems(ContentNode cn)
	{
		String dateText = cn.getValue();
		// A null result means the value is not a date; it is then passed through TextFormatter
		// instead.
		Date d = net.synoto.android.voucher.DateUtils.parse(dateText);

		if (d != null) {

			Date localExpiry = net.synoto.android.voucher.DateUtils.toLocalTime(d);

			SimpleDateFormat dateFmt = new SimpleDateFormat("EEE d MMM yyyy");
			SimpleDateFormat timeFmt = new SimpleDateFormat("HH:mm");

			String date = dateFmt.format(localExpiry);
			String time = timeFmt.format(localExpiry);

			// Gives a weekday, day, short month and year, then the localized At word, then a
			// 24-hour time, using the device's default locale and time zone.
			dateText = date + " " +  MenuRegistryHolder.getInstance().getText("At") + " " + time;
		} else {
			dateText = TextFormatter.format(dateText);
		}

		this.valueView.setText(dateText);
		this.keyView.setText(TextFormatter.format(cn.getName()));
		applyCell(cn);

		// Falls back to the cell's own tags both when node styles are disabled and when the
		// Style.Id tag names no known style.
		if(ConfigFactory.create().isNodeStyleEnabled())
		{
			String s = cn.getTagValue("Style.Id");
			NodeStyle style = SettingsHolder.getInstance().getStyle(s);

			if(style != null) {
				applyStyle(style);
			}
			else {
				applyCellStyles();
			}
		}
		else {
			applyCellStyles();
		}

		if(!hideLabel) {
			int screenWidth = ScreenUtils.getScreenWidth(getActivity());

			// Cell width as a percentage of the screen width
			String newWidth = "55";

			Integer w = Integer.valueOf(newWidth);
			// The layoutWidth view may sit in either a FlexboxLayout or a LinearLayout. A failed
			// cast to the Flexbox params throws, and the catch repeats the same width change with
			// LinearLayout params.
			try {
				FlexboxLayout.LayoutParams params = (FlexboxLayout.LayoutParams) this.cellContainer.findViewById(R.id.layoutWidth).getLayoutParams();
				// Multiplies before dividing, so a 1080-pixel screen gives 1080 * 55 / 100 = 594
				// pixels, with only the final remainder dropped.
				params.width = screenWidth * w / 100;
			} catch (Exception ex) {
				LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) this.cellContainer.findViewById(R.id.layoutWidth).getLayoutParams();
				params2.width = screenWidth * w / 100;
			}

			LinearLayout.LayoutParams params3 = (LinearLayout.LayoutParams) this.cellContainer.findViewById(R.id.cell_background).getLayoutParams();
			// Adds 10 pixels to whatever left margin the params already hold, so each run of this
			// branch on the same params shifts the cell further.
			params3.setMargins(params3.leftMargin + 10, params3.topMargin, params3.rightMargin, params3.bottomMargin);
			params3.width = screenWidth * w / 100;
			// The cell_background params, carrying the new width and margin, are set on the outer
			// container itself.
			this.cellContainer.setLayoutParams(params3);
		}
	}

	private void applyCellStyles()
	{
		// Tags are matched by their second element, ignoring case, and several can apply in one
		// pass; a later matching tag overrides an earlier one.
		for(Triple t : this.cell.getTags()) {
			if(t.getSecond().equalsIgnoreCase("Style.Cell.ForegroundColor")) {
				this.keyView.setTextColor(Color.parseColor(t.getThird()));
				this.valueView.setTextColor(Color.parseColor(t.getThird()));
			}

			if(t.getSecond().equalsIgnoreCase("Style.Cell.FontName")) {
				Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), this.cell.getTagValue("Style.Cell.FontName") + ".ttf");
				if(tf != null) {
					this.keyView.setTypeface(tf, Typeface.NORMAL);
					this.valueView.setTypeface(tf, Typeface.NORMAL);
				}
			}

			if(t.getSecond().equalsIgnoreCase("Style.Cell.FontSize")) {
				// A FitWidth size sets both views to 25 dp. Any other size value only changes a
				// Node.FormControls.Label cell, to 8 dp, and the numeric value itself is never
				// read.
				if(!t.getThird().equalsIgnoreCase("FitWidth")) {
					if(this.cell.getType().equalsIgnoreCase("Node.FormControls.Label")) {
						this.keyView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8.0F);
						this.valueView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8.0F);
						Timber.e("Random DP setting FIX IT!");
					}
				} else {
					this.keyView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25.0F);
					this.valueView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25.0F);
					Timber.e("Random DP setting FIX IT!");
				}
			}

			if(t.getSecond().equalsIgnoreCase("Style.Accessibility.KeyLabel")) {
				this.keyView.setContentDescription(t.getThird());
			}

			if(t.getSecond().equalsIgnoreCase("Style.Accessibility.ValueLabel")) {
				this.valueView.setContentDescription(t.getThird());
			}
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The views are looked up before the node because applyCellItems writes into them;
		// cellContainer, cellLayout and cellImage are inherited fields.
		this.cellContainer = inflater.inflate(R.layout.datadictionary_keyvalue, container, false);
		this.keyView = this.cellContainer.findViewById(R.id.textKey);
		this.valueView = this.cellContainer.findViewById(R.id.textValue);
		this.cellLayout = this.cellContainer.findViewById(R.id.cell_background);
		this.cellImage = this.cellContainer.findViewById(R.id.layout_image_background);

		Bundle args = this.getArguments();
		String nodeId = args.getString("NodeID");
		this.hideLabel = args.getBoolean("HideLabel", true);

		// When no node exists for the ID, the views keep their layout defaults and no styling or
		// sizing is applied.
		this.cell = NodeStoreHolder.getInstance().getNode(nodeId);

		if(this.cell != null) {
			applyCellItems(this.cell);
		}

		this.cellContainer.setClickable(false);
		return this.cellContainer;
	}
}
