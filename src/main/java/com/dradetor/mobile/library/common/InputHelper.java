/*
 * Shows modal Android dialogs that collect text, a number, a check code typed from an image, or a
 * date, then hand the result to a caller callback or write it into the button that opened the
 * dialog. The three text dialogs share one pattern: inflate a layout, set up an EditText, add
 * cancel and confirm buttons, and raise the soft keyboard once the field takes focus. The date
 * pickers start from previously entered text when it parses, limit the selectable range, and on
 * selection format the date both in the Gregorian calendar and in the ROC (Minguo) calendar, whose
 * year is the Gregorian year minus 1911. Instance methods are reached through getInstance;
 * getBookingDate and getBirthdayTW are static.
 */
package com.dradetor.mobile.library.common;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradetor.mobile.hospital.yeezen.R;
import com.dradetor.mobile.library.data.CommandPool;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class InputHelper {
	
	/**
	 * Patterns used to parse text already shown in a view back into a date; DateTW reads the ROC
	 * year with "yyy" as if it were a plain calendar year, which is why readers add 1911 to the
	 * parsed year.
	 */
	public static enum InputHelperDateFormat {
		
		Date("yyyy年MM月dd日"),
		DateTW("民國yyy年MM月dd日");
		
		private InputHelperDateFormat(String description) {
			this.description = description;
		}
		
		private String description;
		public String getDescription() {
			return description;
		}
	};
	/**
	 * Chooses both the pattern used to parse existing text and, in getBirthday without a callback,
	 * whether the Gregorian or the ROC text is written to the view.
	 */
	public static enum InputHelperDateDisplayType {
		Normal,
		TW,
		;
	};
	
	public interface Callback {
		public void inputCompletion(Button button, String val);
	}
	public interface ImageButtonCallback {
		public void inputCompletion(ImageButton button, String val);
	}
	public interface BirthdayCallback {
		/**
		 * date is the Gregorian yyyyMMdd form, dateLocalString the readable Gregorian text, and
		 * twDateLocalString the readable ROC text.
		 */
		public void inputCompletion(View view, String date, String dateLocalString, String twDate, String twDateLocalString); // twDate -> 1000101
	}
	public interface BirthdayTWCallback {
		public void inputCompletion(String date, String dateLocalString, String twDate, String twDateLocalString); // twDate -> 1000101
	}
	public interface DateCallback {
		public void inputCompletion(View view, String date, String dateLocalString, String twDate, String twDateLocalString); // twDate -> 1000101
	}
	public class InputHelperSplitDate {
		public static final int YEAR = 0;
		public static final int MONTH = 1;
		public static final int DAY_OF_MONTH = 2;
	};
	/**
	 * The instance is created once, when getInstance first loads this holder class, not when
	 * InputHelper itself loads.
	 */
	private static class InputHelperHolder {
		private final static InputHelper instance = new InputHelper();
	}
	private InputHelper() {
		
	}
	public static InputHelper getInstance() {
		return InputHelperHolder.instance;
	}
	
	public void inputText(final Context context, final ImageButton inputView, String message, int maxInputLength, final ImageButtonCallback callback) {
		inputDataDialog(context, inputView, InputType.TYPE_CLASS_TEXT, new InputFilter[]{new InputFilter.LengthFilter(maxInputLength)}, message, callback);
	}
	public void inputNumber(final Context context, final ImageButton inputView, String message, int maxInputLength, final ImageButtonCallback callback) {
		inputDataDialog(context, inputView, InputType.TYPE_CLASS_NUMBER, new InputFilter[]{new InputFilter.LengthFilter(maxInputLength)}, message, callback);
	}
	public void inputNumber(final Context context, final Button inputView, String message, int maxInputLength, final Callback callback) {
		inputDataDialog(context, inputView, InputType.TYPE_CLASS_NUMBER, new InputFilter[]{new InputFilter.LengthFilter(maxInputLength)}, message, callback);
	}
	public void inputText(final Context context, final Button inputView, String message, int maxInputLength, final Callback callback) {
		inputDataDialog(context, inputView, InputType.TYPE_CLASS_TEXT, new InputFilter[]{new InputFilter.LengthFilter(maxInputLength)}, message, callback);
	}
	
	/**
	 * ImageButton variant: with no callback the confirmed text is dropped, since nothing is
	 * written back to the button.
	 */
	private void inputDataDialog(final Context context, final ImageButton inputView, int inputType, InputFilter[] inputFilters, String message, final ImageButtonCallback callback) {
		
		View dialogview = LayoutInflater.from(context).inflate(R.layout.datainputdialog, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		builder.setView(dialogview);
		TextView textView = (TextView) dialogview.findViewById(R.id.textView1);
		
		textView.setText(message);
		final EditText userInput =(EditText)dialogview.findViewById(R.id.editTextDialogUserInput);
		// The filter array is installed as given, so the length limit from the public wrappers
		// caps what can be typed.
		userInput.setFilters(inputFilters);
		userInput.setRawInputType(inputType);
		
		// Cancelable false stops Back and outside taps from closing the dialog, so only the two
		// buttons dismiss it; the null cancel listener just closes without notifying anyone.
		builder.setNegativeButton("取消", null)
			.setCancelable(false)
			.setPositiveButton("確定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					// Leading and trailing whitespace is trimmed, so input of only spaces reaches
					// the callback as an empty string.
					String inputData = userInput.getText().toString().trim();
					if (callback != null) {
						callback.inputCompletion(inputView, inputData);
					}
				}
			});
		
		// The listener ignores hasFocus and runs on every focus change; posting defers the
		// keyboard request to the view's message queue so it runs after the dialog window is up
		// rather than during this call.
		userInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				userInput.post(new Runnable() {
					public void run() {
						InputMethodManager inputManager = (InputMethodManager) context
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						inputManager.showSoftInput(
								userInput,
								InputMethodManager.SHOW_IMPLICIT);
					}
				});
			}
		});
		// Focus is requested before the dialog is built so the listener above fires and the
		// keyboard opens without a tap on the field.
		userInput.requestFocus();
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
	
	/**
	 * Button variant: when no callback is given, the confirmed, trimmed text replaces the button's
	 * label.
	 */
	private void inputDataDialog(final Context context, final Button inputView, int inputType, InputFilter[] inputFilters, String message, final Callback callback) {
		
		View dialogview = LayoutInflater.from(context).inflate(R.layout.datainputdialog, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		builder.setView(dialogview);
		TextView textView = (TextView) dialogview.findViewById(R.id.textView1);
		textView.setText(message);
		final EditText userInput =(EditText)dialogview.findViewById(R.id.editTextDialogUserInput);
		userInput.setFilters(inputFilters);
		userInput.setRawInputType(inputType);

		builder.setNegativeButton("取消", null)
			.setCancelable(false)
			.setPositiveButton("確定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					String inputData = userInput.getText().toString().trim();
					if (callback != null) {
						callback.inputCompletion(inputView, inputData);
					} else {
						inputView.setText(inputData);
					}
				}
			});
		
		userInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				userInput.post(new Runnable() {
					public void run() {
						InputMethodManager inputManager = (InputMethodManager) context
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						inputManager.showSoftInput(
								userInput,
								InputMethodManager.SHOW_IMPLICIT);
					}
				});
			}
		});
		userInput.requestFocus();
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
	
	/**
	 * Same flow as inputDataDialog but on a layout that also shows the given bitmap, and no input
	 * type is set, so the field keeps the layout's own type.
	 */
	public void inputCheckCodeDialog(final Context context, final Button inputView, String message, int maxInputLength, Bitmap checkCodeBitmap, final Callback callback) {
		View dialogview = LayoutInflater.from(context).inflate(R.layout.checkcodeinputdialog, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		builder.setView(dialogview);
		TextView textView = (TextView) dialogview.findViewById(R.id.textView1);
		final EditText userInput =(EditText)dialogview.findViewById(R.id.editTextDialogUserInput);
		final ImageView checkCodeImg = (ImageView)dialogview.findViewById(R.id.checkCodeImg);
		
		textView.setText(message);
		userInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxInputLength) });
		checkCodeImg.setImageBitmap(checkCodeBitmap);

		builder.setNegativeButton("取消", null)
			.setCancelable(false)
			.setPositiveButton("確定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					String inputData = userInput.getText().toString().trim();
					if (callback != null) {
						callback.inputCompletion(inputView, inputData);
					} else {
						inputView.setText(inputData);
					}
				}
			});
		
		userInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				userInput.post(new Runnable() {
					public void run() {
						InputMethodManager inputManager = (InputMethodManager) context
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						inputManager.showSoftInput(
								userInput,
								InputMethodManager.SHOW_IMPLICIT);
					}
				});
			}
		});
		userInput.requestFocus();
		AlertDialog alertDialog = builder.create();
		alertDialog.show();

	}
	public void getBirthday(Context context, final Button inputView, final InputHelperDateDisplayType inputHelperDateDisplayType, final BirthdayCallback callback) {

		// The maximum is the current moment, so future birthdays cannot be picked.
		Calendar maxDateCalendar = Calendar.getInstance(Locale.TAIWAN);
		
		Calendar minDateCalendar = Calendar.getInstance(Locale.TAIWAN);
		// The minimum is the first day of 1912, which is ROC year 1; the time of day stays at the
		// current time.
		minDateCalendar.set(Calendar.YEAR, 1912); // 最小日期
		minDateCalendar.set(Calendar.MONTH, 0);
		minDateCalendar.set(Calendar.DAY_OF_MONTH, 1);
		
		Calendar inputDateCalendar = Calendar.getInstance(Locale.TAIWAN); // 始終是 西元 !!
		// Without usable existing text the picker opens 40 years before today.
		int year = inputDateCalendar.get(Calendar.YEAR) - 40;
		int month = inputDateCalendar.get(Calendar.MONTH);
		int day = inputDateCalendar.get(Calendar.DAY_OF_MONTH);
		
		String existInputValue = inputView.getText().toString();
		// Empty text keeps the default; text that does not match the chosen pattern throws
		// ParseException, which is logged and the default is kept.
		if (existInputValue.length() != 0) {
			String replaceDateFormatString = InputHelperDateFormat.Date.getDescription();
			if (inputHelperDateDisplayType == InputHelperDateDisplayType.TW) {
				replaceDateFormatString = InputHelperDateFormat.DateTW.getDescription();
			}
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(replaceDateFormatString, Locale.TAIWAN);
			try {
				Date date = simpleDateFormat.parse(existInputValue);
				inputDateCalendar.setTime(date);
				year = inputDateCalendar.get(Calendar.YEAR);
				if (inputHelperDateDisplayType == InputHelperDateDisplayType.TW) {
					// In TW mode the ROC year was parsed as a plain year, so an ROC year of 100
					// becomes 100 + 1911 = 2011 before it seeds the picker.
					year = inputDateCalendar.get(Calendar.YEAR) + 1911;
				}
				month = inputDateCalendar.get(Calendar.MONTH);
				day = inputDateCalendar.get(Calendar.DAY_OF_MONTH);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		
		final DatePickerDialog datePickerDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
			
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// monthOfYear is zero-based, hence the +1; picking year 1990, month index 4, day 7
				// gives date 19900507 and twYear 0790507, since %03d pads ROC year 79.
				String date = String.format(Locale.TAIWAN, "%04d%02d%02d", year, monthOfYear + 1, dayOfMonth);
				String showDate = String.format(Locale.TAIWAN, "%d年%d月%d日", year, monthOfYear + 1, dayOfMonth);
				String twYear = String.format(Locale.TAIWAN, "%03d%02d%02d", year - 1911, monthOfYear + 1, dayOfMonth);
				String twDate = String.format(Locale.TAIWAN, "民國%d年%d月%d日", year - 1911, monthOfYear + 1, dayOfMonth);
				if (callback != null) {
					callback.inputCompletion(view, date, showDate, twYear, twDate);
				} else {
					// Both texts are set in turn, so in TW mode the ROC text is the one left on
					// the view.
					inputView.setText(showDate);
					if (inputHelperDateDisplayType == InputHelperDateDisplayType.TW) {
						inputView.setText(twDate);
					}
				}
			}
		}, year, month, day);
		
		datePickerDialog.getDatePicker().setMinDate(minDateCalendar.getTime().getTime());
		datePickerDialog.getDatePicker().setMaxDate(maxDateCalendar.getTime().getTime());

		datePickerDialog.show();
	}
	/**
	 * existDate must not be null, as its length is read directly; it is parsed with the same
	 * pattern rules as getBirthday.
	 */
	public static void getBookingDate(Context context, String existDate, InputHelperDateDisplayType inputHelperDateDisplayType, Date minDate, Date maxDate, final DateCallback callback) {
		
		Calendar inputDateCalendar = Calendar.getInstance(Locale.TAIWAN); // 始終是 西元 !!
		// A non-null minDate is the starting selection; otherwise the picker opens on today.
		if (minDate != null) {
			inputDateCalendar.setTime(minDate);
		}
		int year = inputDateCalendar.get(Calendar.YEAR);
		int month = inputDateCalendar.get(Calendar.MONTH);
		int day = inputDateCalendar.get(Calendar.DAY_OF_MONTH);
		
		if (existDate.length() != 0) {
			String replaceDateFormatString = InputHelperDateFormat.Date.getDescription();
			if (inputHelperDateDisplayType == InputHelperDateDisplayType.TW) {
				replaceDateFormatString = InputHelperDateFormat.DateTW.getDescription();
			}
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(replaceDateFormatString, Locale.TAIWAN);
			try {
				Date date = simpleDateFormat.parse(existDate);
				inputDateCalendar.setTime(date);
				year = inputDateCalendar.get(Calendar.YEAR);
				if (inputHelperDateDisplayType == InputHelperDateDisplayType.TW) {
					// Same ROC correction as in getBirthday: the parsed ROC year plus 1911 gives
					// the Gregorian year for the picker.
					year = inputDateCalendar.get(Calendar.YEAR) + 1911;
				}
				month = inputDateCalendar.get(Calendar.MONTH);
				day = inputDateCalendar.get(Calendar.DAY_OF_MONTH);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		
		final DatePickerDialog datePickerDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
			
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// This Calendar uses the default locale and is used only to find the weekday of
				// the picked date.
				Calendar calendar = Calendar.getInstance();
				calendar.set(year, monthOfYear, dayOfMonth); // zero base
				String date = String.format(Locale.TAIWAN, "%04d%02d%02d", year, monthOfYear + 1, dayOfMonth);
				// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday) and is used directly as the
				// index into CommandPool.weekday, whose entry is appended to both readable texts.
				String showDate = String.format(Locale.TAIWAN, "%d年%d月%d日%s", year, monthOfYear + 1, dayOfMonth, CommandPool.weekday[calendar.get(Calendar.DAY_OF_WEEK)]);
				String twYear = String.format(Locale.TAIWAN, "%03d%02d%02d", year - 1911, monthOfYear + 1, dayOfMonth);
				String twDate = String.format(Locale.TAIWAN, "民國%d年%d月%d日%s", year - 1911, monthOfYear + 1, dayOfMonth, CommandPool.weekday[calendar.get(Calendar.DAY_OF_WEEK)]);
				// Without a callback nothing happens on selection; this method has no view to
				// write into.
				if (callback != null) {
					callback.inputCompletion(view, date, showDate, twYear, twDate);
				}
			}
		}, year, month, day);
		
		// Each bound is applied only when given, so a null minDate or maxDate leaves that side of
		// the picker open.
		if (minDate != null) {
			datePickerDialog.getDatePicker().setMinDate(minDate.getTime());
		}
		if (maxDate != null) {
			datePickerDialog.getDatePicker().setMaxDate(maxDate.getTime());
		}

		datePickerDialog.show();
	}
	/**
	 * 取得生日 format: 民國100年1月1日
	 * @param context
	 * @param inputView 顯示生日的 input view(在台灣顯示民國格式)
	 * @param callback
	 * date callback的第一個參數, 類似 20080808
	 * twDate callback的第三個參數, 類似 1000101
	 * 都沒有callback, 生日就填在view(inputView)
	 */
	public static void getBirthdayTW(Context context, final Button inputView, final BirthdayTWCallback callback) {
		Calendar inputDateCalendar = Calendar.getInstance(Locale.TAIWAN); // 始終是 西元 !!
		// The default start is the ROC year 40 years ago: the current year Y gives Y - 1951, which
		// equals (Y - 40) - 1911.
		int year = inputDateCalendar.get(Calendar.YEAR) - 1951;
		int month = inputDateCalendar.get(Calendar.MONTH);
		int day = inputDateCalendar.get(Calendar.DAY_OF_MONTH);
		
		String existInputValue = inputView.getText().toString();
		if (existInputValue.length() != 0) {
			// The text is taken apart by its markers; for "民國100年1月1日" the year piece is "100",
			// month "1" and day "1", which become 20110101. Text without these markers makes split
			// or parseInt throw here, before the try block.
			int tmpYear = Integer.parseInt(existInputValue.split("年")[0].split("民國")[1]);
			int tmpMonth = Integer.parseInt(existInputValue.split("月")[0].split("年")[1]);
			int tmpDay = Integer.parseInt(existInputValue.split("日")[0].split("月")[1]);
			String existDate = String.format(Locale.TAIWAN, "%04d%02d%02d", tmpYear + 1911, tmpMonth, tmpDay);
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.TAIWAN);
			try {
				Date date = simpleDateFormat.parse(existDate);
				inputDateCalendar.setTime(date);
				// The reparsed Gregorian year is turned back into an ROC year, because this picker
				// works in ROC years.
				year = inputDateCalendar.get(Calendar.YEAR) - 1911;
				month = inputDateCalendar.get(Calendar.MONTH);
				day = inputDateCalendar.get(Calendar.DAY_OF_MONTH);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		
		final FMBirthdayPickerDialog birthdayTWPickerDialog = new FMBirthdayPickerDialog(context, new FMBirthdayPickerDialog.OnDateSetListener() {
			
			@Override
			public void onDateSet(FMBirthdayPickerDialog dialog, int twYear, int monthOfYear, int dayOfMonth) {
				// The picker reports an ROC year, so 1911 is added for the Gregorian forms while
				// twDate and twShowDate keep the ROC year.
				String date = String.format(Locale.TAIWAN, "%04d%02d%02d", twYear + 1911, monthOfYear + 1, dayOfMonth);
				String showDate = String.format(Locale.TAIWAN, "%d年%d月%d日", twYear + 1911, monthOfYear + 1, dayOfMonth);
				String twDate = String.format(Locale.TAIWAN, "%03d%02d%02d", twYear, monthOfYear + 1, dayOfMonth);
				String twShowDate = String.format(Locale.TAIWAN, "民國%d年%d月%d日", twYear, monthOfYear + 1, dayOfMonth);
				if (callback != null) {
					callback.inputCompletion(date, showDate, twDate, twShowDate);
				} else {
					// Without a callback the view gets the ROC text, the same shape this method
					// parses when it is opened again.
					inputView.setText(twShowDate);
				}
			}
		}, year, month, day);
		
		birthdayTWPickerDialog.show();
	}
	
}
