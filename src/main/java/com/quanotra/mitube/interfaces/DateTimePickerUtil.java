/*
 * Keeps one Calendar as the picked time. The constructor parses the starting time into it, the
 * dialog's pickers start from it, OK writes their values back, and the getters format it. The
 * dialog does not block, so isOK and the getters are meant to be read after it closes.
 */
package com.quanotra.mitube.interfaces;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.format.DateFormat;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.quanotra.mitube.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * A date and time picker dialog. The time goes in and comes out as
 * "yyyy-MM-dd'T'HH:mm:ssZ", and as "yyyy-MM-dd HH:mm" for showing.
 */
public class DateTimePickerUtil {
	private static final String PICKER_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
	private static final String SHOW_FORMAT = "yyyy-MM-dd HH:mm";

	private Context context;
	private Calendar calendar = Calendar.getInstance();
	private boolean ok = false;

	public DateTimePickerUtil(Context context, String initTime) {
		this.context = context;
		try {
			// A time that does not parse leaves the calendar at the current moment.
			// SimpleDateFormat uses the device's default time zone, so the parsed offset is
			// converted to local time.
			calendar.setTime(new SimpleDateFormat(PICKER_FORMAT).parse(initTime));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the dialog; OK takes the picked time, and isOK tells whether this showing ended so.
	 */
	public AlertDialog dateTimePickerDialog() {
		// Reset on each showing, so a cancel after an earlier OK reads as not OK.
		ok = false;
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		final DatePicker datePicker = new DatePicker(context);
		datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), null);
		final TimePicker timePicker = new TimePicker(context);
		timePicker.setIs24HourView(DateFormat.is24HourFormat(context));
		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
		layout.addView(datePicker);
		layout.addView(timePicker);

		return new AlertDialog.Builder(context)
				.setView(layout)
				.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Seconds become 0. The month passes straight through because DatePicker
						// and Calendar both count months from 0.
						calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
								timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);
						ok = true;
					}
				})
				.setNegativeButton(context.getString(R.string.cancel), null)
				.show();
	}

	public boolean isOK() {
		return ok;
	}

	public String getPickerDate() {
		return new SimpleDateFormat(PICKER_FORMAT).format(calendar.getTime());
	}

	public String getPickerDateForShow() {
		return new SimpleDateFormat(SHOW_FORMAT).format(calendar.getTime());
	}
}
