package de.belsavo.itep.resultimpl;

import de.belsavo.itep.ItepConstant;
import de.belsavo.itep.result.ManageExecutionTimeResult;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Result that holds an execution time. It is stored as a millisecond count in a String and
 * returned in 'dd:hh:mm:ss.zzz' form.
 */
public class ManageExecutionTimeResultImpl implements Serializable, ManageExecutionTimeResult {

	/**
	 * Default Serial Version UID.
	 */
	private static final long serialVersionUID = 2028816925344699644L;
	
	/**
	 * The command execution result.
	 */
	private ItepConstant result;
	
	/**
	 * The execution time (milliseconds).
	 */
	private String executionTime;
	
	
	public ManageExecutionTimeResultImpl() {
		result = ItepConstant.ITEP_OK;
		// "0" formats as "00:00:00:00.000" through getExecutionTime.
		executionTime = "0";
	}
	
	
	/**
	 * Check if the time stamp has a correct format, i.e. 'dd:hh:mm:ss.zzz'.
	 * @param timeStamp the time stamp
	 * @return true if the time stamp has a correct format, false otherwise
	 */
	public boolean isCorrectTimestamp(String timeStamp) {
		// Each field needs exactly two digits and the fraction exactly three. For example,
		// "01:02:03:04.005" matches but "1:02:03:04.005" does not. A null argument throws
		// NullPointerException.
		Pattern p = Pattern.compile("[0-9]{2}:[0-9]{2}:[0-9]{2}:[0-9]{2}\\.[0-9]{3}");
		Matcher m = p.matcher(timeStamp);
		return m.matches();
	}
	
	/**
	 * Convert a time string into milliseconds.
	 * @param timeStamp the time stamp in the format 'dd:hh:mm:ss.zzz'.
	 * @return the time stamp in milliseconds
	 */
	public String timeString2MilliSeconds(String timeStamp) {
		// Input that does not match the pattern returns "0".
		String milliSeconds = "0";
		Pattern p = Pattern.compile("([0-9]{2}):([0-9]{2}):([0-9]{2}):([0-9]{2})\\.([0-9]{3})");
		Matcher m = p.matcher(timeStamp);
		if (m.matches()) {
			Integer days = Integer.parseInt(m.group(1));
			Integer hours = Integer.parseInt(m.group(2));
			Integer minutes = Integer.parseInt(m.group(3));
			Integer seconds = Integer.parseInt(m.group(4));
			Integer millis = Integer.parseInt(m.group(5));
			// For example, "01:02:03:04.005" gives 86400000 + 7200000 + 180000 + 4000 + 5 =
			// 93784005.
			milliSeconds = Long.valueOf(days*1000L*60*60*24 + hours*1000*60*60 + minutes*1000*60 + seconds*1000 + millis).toString();
		}
		return milliSeconds;
	}
	
	/**
	 * Convert the given time in milliseconds into a string 'dd:hh:mm:ss.zzz'.
	 * @param milliSeconds the time in milliseconds
	 * @return the time string 'dd:hh:mm:ss.zzz'
	 */
	public static String milliSeconds2TimeString(String milliSeconds) {
		String timeString = "";
		// An empty input is returned as "".
		if (!"".equals(milliSeconds)) {
			NumberFormat nf2 = new DecimalFormat("00");
			NumberFormat nf3 = new DecimalFormat("000");
			Integer days = Integer.valueOf(0);
			Integer hours = Integer.valueOf(0);
			Integer minutes = Integer.valueOf(0);
			Integer seconds = Integer.valueOf(0);
			Integer millis = Integer.valueOf(0);
			try {
				Integer msIn = Integer.parseInt(milliSeconds);
				// Each unit is divided out and then subtracted, from largest to smallest. For
				// example, 93784005 gives 1 day, 2 h, 3 min, 4 s and 5 ms, which is
				// "01:02:03:04.005".
				days = msIn / (1000*60*60*24);
				msIn -= (days * 1000*60*60*24);
				hours = msIn / (1000*60*60);
				msIn -= (hours * 1000*60*60);
				minutes = msIn / (1000*60);
				msIn -= (minutes * 1000*60);
				seconds = msIn / 1000;
				msIn -= (seconds * 1000);
				millis = msIn;
				// The "00" pattern sets a minimum of two digits, not a maximum, so 100 days prints
				// as "100".
				timeString = nf2.format(days) + ":" + nf2.format(hours) + ":" + nf2.format(minutes) + ":" + nf2.format(seconds) + "." + nf3.format(millis);
			} catch (NumberFormatException e) {
				// return the milliSeconds instead
				timeString = milliSeconds;
			}
		}
		return timeString;
	}
	
	@Override
	public String getExecutionTime() {
		// The value is formatted on every read. A stored value that is not numeric is returned
		// unchanged.
		return milliSeconds2TimeString(this.executionTime);
	}
	
	/**
	 * Set the execution time (milliseconds).
	 * @param executionTime the execution time
	 */
	public void setExecutionTime(String executionTime) {
		// time is stored as string in milliseconds
		// here, we also allow setting it by 'dd:hh:mm:ss.zzz' time string
		if (isCorrectTimestamp(executionTime)) {
			// A time in 'dd:hh:mm:ss.zzz' form is converted to milliseconds. Anything else, such
			// as a plain millisecond count, is stored as given.
			this.executionTime = timeString2MilliSeconds(executionTime);
		}
		else {
			this.executionTime = executionTime;
		}
	}

	@Override
	public ItepConstant getResult() {
		return this.result;
	}
	
	/**
	 * Set the command execution result.
	 * @param result the command execution result
	 */
	public void setResult(ItepConstant result) {
		this.result = result;
	}

}
