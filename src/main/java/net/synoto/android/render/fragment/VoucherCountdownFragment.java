/*
 * Shows a live countdown to a voucher's expiry in days, hours, minutes and seconds, plus an
 * optional line of expiry or activation text. onCreateView looks up the cell and its parent
 * voucher from the NodeID and ParentID arguments, applies styling from a shared style or the
 * cell's tags, builds the text, and then starts a one-second CountDownTimer. When the timer finds
 * the expiry reached, it marks the voucher expired, hides the countdown and asks the hosting
 * BrowserActivity to reload the voucher. onDestroyView cancels the timer so it stops updating
 * views that are gone.
 */
package net.synoto.android.render.fragment;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.synoto.android.singletons.ConfigFactory;
import net.synoto.android.singletons.MenuRegistryHolder;
import net.synoto.android.singletons.NodeStoreHolder;
import net.synoto.android.singletons.SettingsHolder;
import net.synoto.android.models.NodeStyle;
import net.synoto.android.model.ContentNode;
import net.synoto.android.model.Triple;
import net.synoto.android.model.NodeCache;
import net.synoto.android.render.AutoResizeTextView;
import net.synoto.android.render.BrowserActivity;
import net.synoto.android.render.VoucherProcessor;
import uk.co.aircoach.mobile.R;
import timber.log.Timber;

public class VoucherCountdownFragment  extends CellStyleView
{
	private TextView daysLabel;
	private TextView hoursLabel;
	private TextView minutesLabel;
	private TextView secondsLabel;
	private TextView daysValue;
	private TextView hoursValue;
	private TextView minutesValue;
	private TextView secondsValue;
	private AutoResizeTextView expiredText;
	private ProgressBar progressSpinner;
	private ContentNode voucher;
	private String parentId;
	/**
	 * Set only by a Style.Cell.HideExpirationDate tag of 1 during styling. Styling must therefore
	 * run before the expiry text is built, since that code reads this flag.
	 */
	private boolean hideExpirationDate = false;
	/**
	 * Kept so onDestroyView can cancel it; stays null when the voucher had already expired at
	 * creation.
	 */
	private CountDownTimer timer;

	private void setLabelTypeface(Typeface tf) {
		if(tf != null) {
			this.daysLabel.setTypeface(tf, 0);
			this.hoursLabel.setTypeface(tf, 0);
			this.minutesLabel.setTypeface(tf, 0);
			this.secondsLabel.setTypeface(tf, 0);
		}
	}

	/**
	 * With a shared style, the colour reaches every label and value, the title font goes to the
	 * values and expiry text, and the subtitle font goes to the labels. applyCellOverrides(true)
	 * then reads only the hide-expiry tag from the cell.
	 */
	private void applyStyle(NodeStyle style)
	{
		String colour = style.titleFontColour;
		if(colour != null) {
			setTextColour(Color.parseColor(colour));
		}
		if(style.titleFontName != null) {
			Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), style.titleFontName + ".ttf");
			setValueTypeface(tf);
		}
		if(style.subtitleFontName != null) {
			Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), style.subtitleFontName + ".ttf");
			setLabelTypeface(tf);
		}

		applyCellOverrides(true);
	}

	private void setValueTypeface(Typeface tf) {
		if(tf != null) {
			this.daysValue.setTypeface(tf, 0);
			this.hoursValue.setTypeface(tf, 0);
			this.minutesValue.setTypeface(tf, 0);
			this.secondsValue.setTypeface(tf, 0);
			this.expiredText.setTypeface(tf, 0);
		}
	}

	private void applyCellItems(ContentNode cn)
	{
		applyCell(cn);

		if(ConfigFactory.create().isNodeStyleEnabled())
		{
			String styleId = cn.getTagValue("Style.Id");
			NodeStyle style = SettingsHolder.getInstance().getStyle(styleId);

			if(style != null) {
				applyStyle(style);
			} else {
				applyCellOverrides(false);
			}
		}
		else
		{
			applyCellOverrides(false);
		}
	}

	private void setTextColour(int colour) {
		this.daysLabel.setTextColor(colour);
		this.hoursLabel.setTextColor(colour);
		this.minutesLabel.setTextColor(colour);
		this.secondsLabel.setTextColor(colour);
		this.daysValue.setTextColor(colour);
		this.hoursValue.setTextColor(colour);
		this.minutesValue.setTextColor(colour);
		this.secondsValue.setTextColor(colour);
		this.expiredText.setTextColor(colour);

		// Before Lollipop the spinner drawable is tinted through a DrawableCompat wrapper and then
		// unwrapped; newer versions get a SRC_IN colour filter on the drawable directly.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

			Drawable drawable = DrawableCompat.wrap(progressSpinner.getIndeterminateDrawable());
			DrawableCompat.setTint(drawable, colour);
			progressSpinner.setIndeterminateDrawable(DrawableCompat.unwrap(drawable));
		} else {
			this.progressSpinner.getIndeterminateDrawable().setColorFilter(colour, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateCountdown() {
		Date expiry = voucher.getExpiry();
		Date now = new Date();
		Date convertedExpiry = net.synoto.android.voucher.DateUtils.toLocalTime(expiry);

		// Taking the absolute value means a past expiry shows the elapsed time rather than
		// negative numbers.
		long millis = Math.abs(convertedExpiry.getTime() - now.getTime());

		long seconds = millis / 1000;
		long minutes = seconds / 60;
		long hours = minutes / 60;
		// Each unit starts as a running total and is reduced to its remainder below. For
		// 90,061,000 ms this gives 90061 s, 1501 min, 25 h and 1 day, which become 1 day, 1 hour,
		// 1 minute and 1 second.
		long days = hours / 24;

		seconds = seconds - (minutes * 60);
		minutes = minutes - (hours * 60);
		hours = hours - (days * 24);

		// Leading zero units are blanked. Hours show once days or hours are non-zero, minutes once
		// any larger unit is, and seconds always show, so 0 days 0 hours 5 minutes 3 seconds
		// displays only 5 and 3.
		if(days == 0) {
			this.daysValue.setText("");
		} else {
			this.daysValue.setText(String.valueOf(days));
		}

		if(days == 0 && hours == 0) {
			this.hoursValue.setText("");
		} else {
			this.hoursValue.setText(String.valueOf(hours));
		}

		if(days == 0 && hours == 0 && minutes == 0) {
			this.minutesValue.setText("");
		} else {
			this.minutesValue.setText(String.valueOf(minutes));
		}

		this.secondsValue.setText(String.valueOf(seconds));
	}

	/**
	 * When styleApplied is true, the shared style has already set colours and fonts, so only the
	 * hide-expiry tag is honoured. Otherwise every listed Style.Cell tag applies, and later
	 * duplicates override earlier ones.
	 */
	private void applyCellOverrides(boolean styleApplied) {

		for(Triple t : this.cell.getTags()) {

			if(t.getSecond().equalsIgnoreCase("Style.Cell.ForegroundColor") && !styleApplied) {
				setTextColour(Color.parseColor(t.getThird()));
			}

			if(t.getSecond().equalsIgnoreCase("Style.Cell.FontName") && !styleApplied) {
				Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), t.getThird() + ".ttf");
				setValueTypeface(tf);
			}

			if(t.getSecond().equalsIgnoreCase("Style.Cell.Subtitle.FontName") && !styleApplied) {
				Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), t.getThird() + ".ttf");
				setLabelTypeface(tf);
			}

			// Only the exact value 1 hides the date, and nothing here ever resets the flag to
			// false.
			if(t.getSecond().equalsIgnoreCase("Style.Cell.HideExpirationDate") && t.getThird().equalsIgnoreCase("1")) {
				this.hideExpirationDate = true;
			}
		}
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
		this.cellContainer = inflater.inflate(R.layout.voucher_countdown_layout, container, false);
		this.cellLayout = this.cellContainer.findViewById(R.id.cell_background);
		this.cellImage = this.cellContainer.findViewById(R.id.layout_image_background);
		this.expiredText = this.cellContainer.findViewById(R.id.txtExpiredAR);
		this.daysLabel = this.cellContainer.findViewById(R.id.tvCountdownDaysLabel);
		this.hoursLabel = this.cellContainer.findViewById(R.id.tvCountdownHoursLabel);
		this.minutesLabel = this.cellContainer.findViewById(R.id.tvCountdownMinutesLabel);
		this.secondsLabel = this.cellContainer.findViewById(R.id.tvCountdownSecondsLabel);
		this.daysValue = this.cellContainer.findViewById(R.id.tvCountdownDays);
		this.hoursValue = this.cellContainer.findViewById(R.id.tvCountdownHours);
		this.minutesValue = this.cellContainer.findViewById(R.id.tvCountdownMinutes);
		this.secondsValue = this.cellContainer.findViewById(R.id.tvCountdownSeconds);
		this.progressSpinner = cellContainer.findViewById(R.id.countdown_progress_spinner);

		this.daysLabel.setText(MenuRegistryHolder.getInstance().getText("Days"));
		this.hoursLabel.setText(MenuRegistryHolder.getInstance().getText("Hours"));
		this.minutesLabel.setText(MenuRegistryHolder.getInstance().getText("Minutes"));
		this.secondsLabel.setText(MenuRegistryHolder.getInstance().getText("Seconds"));

        // Config can remove the whole days group from the layout.
        if(ConfigFactory.create().hideDayDisplay()) {
            cellContainer.findViewById(R.id.day_display_holder).setVisibility(View.GONE);
        }

        Bundle args = this.getArguments();
        String nodeId = args.getString("NodeID");
        this.parentId = args.getString("ParentID");

        NodeCache repo = NodeStoreHolder.getInstance();
        // The cell is fetched as a child of the parent voucher. The voucher is used below without
        // a null check, so ParentID must name a stored node.
        this.cell = repo.getChildNode(nodeId, this.parentId);
        this.voucher = repo.getNode(this.parentId);

		if(cell != null) {
			applyCellItems(cell);
		}

		final Date expiry = voucher.getExpiry();
		Date convertedExpiry = net.synoto.android.voucher.DateUtils.toLocalTime(expiry);

		if (ConfigFactory.create().showExpiryText()) {
			boolean displayRoundedExpiry = false;
			boolean isRoundExpiry = false;
			// Rounding is considered only when config enables it and the expiry date is not
			// hidden. A non-empty RoundExpiryDownToTime tag turns it on, and a
			// DisplayRoundDownExpiryTime value of 1 allows the rounded date to be shown.
			if(ConfigFactory.create().isRoundExpiryEnabled() && !hideExpirationDate)
			{
				String roundDownExpiryTime = voucher.getTagValue("Ticket.RoundExpiryDownToTime");

				String displayRoundDownExpiryTime = voucher.getTagValue("DisplayRoundDownExpiryTime");
				displayRoundedExpiry = displayRoundDownExpiryTime.equalsIgnoreCase("1");
				isRoundExpiry = !roundDownExpiryTime.isEmpty();
			}

			if (!ConfigFactory.create().showActivationDate()) {
				SimpleDateFormat dateFmt = new SimpleDateFormat("EEE d MMM yyyy");
				SimpleDateFormat timeFmt = new SimpleDateFormat("HH:mm");

				String date = dateFmt.format(convertedExpiry);
				String time = timeFmt.format(convertedExpiry);

				StringBuilder finishedText = new StringBuilder();

				finishedText.append(MenuRegistryHolder.getInstance().getText("ExpiresOn"));
				finishedText.append(" ");
				// The label alone is set first. It remains the whole text when rounding is on but
				// display of the rounded date is not allowed.
				this.expiredText.setText(finishedText.toString());

				if(isRoundExpiry) {

					String rounded = "";

					if(ConfigFactory.create().roundExpiryToPreviousDay()) {
						// Rounding to the previous day shows the date one day before the local
						// expiry. Either way, the rounded text carries no time.
						Date roundedExpiry = net.synoto.android.voucher.DateUtils.addDays(convertedExpiry, -1);
						rounded = dateFmt.format(roundedExpiry);
					} else {
						rounded = date;
					}

					finishedText.append(rounded);

					if(displayRoundedExpiry) {
						this.expiredText.setText(finishedText.toString());
					}
				} else {

					finishedText.append(date);
					finishedText.append(" ");
					finishedText.append(MenuRegistryHolder.getInstance().getText("At"));
					finishedText.append(" ");
					finishedText.append(time);
					this.expiredText.setText(finishedText.toString());
				}

				// Visibility is set only in this branch. The activation branch shows the text only
				// when a usable activation date is found.
				this.expiredText.setVisibility(hideExpirationDate ? View.GONE : View.VISIBLE);
			} else {
				String activatedDate = voucher.getTagValue("Ticket.Activated");
				if(!activatedDate.isEmpty()) {
					Date date = net.synoto.android.voucher.DateUtils.parse(activatedDate);
					// An activation value that parses to the epoch is treated as no activation and
					// leaves the text as it was.
					if(!date.equals(new Date(0)))
					{
						date = net.synoto.android.voucher.DateUtils.toLocalTime(date);

						SimpleDateFormat dateFmt = new SimpleDateFormat("EEE d MMM yyyy");
						SimpleDateFormat timeFmt = new SimpleDateFormat("HH:mm");

						String dateString = dateFmt.format(date);
						String timeString = timeFmt.format(date);

						String activateOn = MenuRegistryHolder.getInstance().getText("ActivatedOn");
						String at = MenuRegistryHolder.getInstance().getText("At");

						String finishString = activateOn + " " + dateString + " " + at + " " + timeString;
						this.expiredText.setText(finishString);
						this.expiredText.setVisibility(View.VISIBLE);
					}
				}
			}
		}

		this.cellContainer.setClickable(false);

		// A positive remainder starts the countdown. Otherwise the voucher has already expired, so
		// the countdown frame and text are hidden and no timer is created.
		long diff = expiry.getTime() - net.synoto.android.voucher.DateUtils.now().getTime();
		if(diff > 0) {

			// Called once up front so the values appear immediately rather than after the first
			// tick.
			updateCountdown();

			timer = new CountDownTimer(diff, 1000) {
				@Override
				public void onTick(long pMillisUntilFinished) {
					// Remaining time is recomputed from the clock on each tick, so the expiry path
					// runs as soon as either the clock or the timer says time is up.
					long doTick = expiry.getTime() - net.synoto.android.voucher.DateUtils.now().getTime();

					if (doTick > 0 && pMillisUntilFinished > 0) {
						updateCountdown();
					} else {
						voucher.setRenderMode(VoucherProcessor.VoucherStatus.EXPIRED);
						// Cancelling inside the tick stops any further ticks and the later
						// onFinish call.
						this.cancel();
						VoucherCountdownFragment.this.cellContainer.findViewById(R.id.frameLayoutVoucher).setVisibility(View.GONE);
						VoucherCountdownFragment.this.expiredText.setVisibility(View.GONE);

						BrowserActivity b;
						// The cast and navigation are wrapped because the fragment may be
						// detached, giving a null activity, or hosted by another activity type.
						// Either failure is only logged, and the views hidden above stay hidden.
						try {
							b = ((BrowserActivity) VoucherCountdownFragment.this.getActivity());
							b.clearFragments();
							// Clearing the fragments and navigating to the voucher node renders it
							// again, now in the EXPIRED mode set above.
							b.navigateTo(parentId);

						} catch (Exception ex) {
							Timber.e("Tried and failed to update the UI");
						}
					}
				}

				@Override
				public void onFinish() {
					// Routes the finish through onTick with zero remaining, so it takes the same
					// expiry path.
					onTick(0);
				}
			}.start();
		} else {
			this.cellContainer.findViewById(R.id.frameLayoutVoucher).setVisibility(View.GONE);
			this.expiredText.setVisibility(View.GONE);
		}

		return this.cellContainer;
    }

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The timer is null when no countdown was started; cancelling it stops ticks from touching
		// views after they are destroyed.
		if (timer != null) {
			timer.cancel();
		}
	}
}
