/*
 * Keeps the user name and password in a two-record RMS store named "settings" and formats
 * timestamps as text. The getters load both values lazily through loadSettings, which creates two
 * empty records when the store is empty. The setters overwrite those records by id, so they rely
 * on the store already holding records 1 and 2. The server URL is cached from a single resource
 * lookup. formatDateWithPattern expands %-directives into Calendar fields, and formatDate calls it
 * with a fixed year-month-day pattern.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.rms.RecordStore;

public final class AppSettings {
	/**
	 * Static caches shared by all callers; null means "not loaded yet", so a getter retries
	 * loading on each call until a value is present.
	 */
	private static String serverUrl = null;
	private static String userName = null;
	private static String password = null;



	public AppSettings(){

	}


	public static String getUserName() {
		// On a store that was just created, loadSettings returns before filling the cache, so this
		// first call returns null and the next call reads the empty record.
		if (userName == null) {

			try {
				loadSettings();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}
		return (userName);
	}


	public static String getServerUrl() {
		// A null lookup result is not cached, so the lookup repeats on every call until it yields
		// a value.
		if (serverUrl == null) {

			serverUrl = Resources.getString("S_URL");
		}
		return (serverUrl);
	}


	public static void setUserName(String name) throws Exception {
		RecordStore rs = null;
		byte[] data = null;
		// A null name is ignored, leaving both the record and the cache unchanged.
		if (name == null) { return; }
		rs = RecordStore.openRecordStore("settings", true);
		data = name.getBytes();
		try {
			// Record 1 must already exist: setRecord throws for a missing id, and then the
			// exception propagates after the store is closed, so the cache keeps its old value.
			rs.setRecord(1, data, 0, data.length);
		} finally {
			rs.closeRecordStore();
		}
		userName = name;

		Logger.log(userName);
		System.out.println("CODE");
		System.out.println("Close:" + name);
	}



	public static void setPassword(String pass) throws Exception {
		System.out.println("PASSW");
		RecordStore rs = null;
		byte[] data = null;
		if (pass == null) { return; }
		// The store is opened without being created, so this throws unless loadSettings or
		// setUserName has already created it.
		rs = RecordStore.openRecordStore("settings", false);
		data = pass.getBytes();
		try {
			rs.setRecord(2, data, 0, data.length);
		} finally {
			rs.closeRecordStore();
		}
		password = pass;

		Logger.log(userName);
	}


	public static String getPassword() {
		// Load failures are silently dropped here, so the result can stay null.
		if (password == null) {

			try{
				loadSettings();
			}
			catch(Exception ex){

			}
		}
		return (password);
	}

	public static boolean loadSettings() throws Exception {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("settings", true);

			// A new store gets two empty records so that ids 1 and 2, which RMS hands out from 1
			// upward, exist for the setters; the cached values are left untouched and false is
			// returned.
			if (rs.getNumRecords() <= 0) {
				String flag = "";

				rs.addRecord(flag.getBytes(), 0, flag.getBytes().length);
				rs.addRecord(flag.getBytes(), 0, flag.getBytes().length);

				return false;
			}



			userName = new String(rs.getRecord(1));
			password = new String(rs.getRecord(2));
			Logger.log(userName);
		
		} catch (Exception error) {

			error.printStackTrace();



			return false;
		} finally {
			// If opening the store failed, rs is still null and there is nothing to close.
			if (rs != null) {
				rs.closeRecordStore();
			}
		}

		return true;
	}



	/**
	 * Month and day are not zero-padded, so month index 2 and day 5 appear as "3" and "5".
	 */
	public static String formatDate(long baseTime) {
		return (formatDateWithPattern(baseTime, "%Y-%m-%d"));
	}



	public static String formatDateWithPattern(long baseTime, String pattern) {
		if (pattern == null) {
			return (null);
		}

		Calendar date = Calendar.getInstance();
		boolean parsingDirective = false;
		StringBuffer formattedDate = new StringBuffer(16);

		date.setTime(new Date(baseTime));

		for (int i = 0; i < pattern.length(); ++i) {
			char c = pattern.charAt(i);

			// The character after '%' picks a field. Any other letter, including a second '%',
			// adds nothing, and a trailing '%' is dropped.
			if (parsingDirective) {
				switch (c) {
					case ('Y'):
						formattedDate.append(date.get(Calendar.YEAR));

						break;

					case ('y'):
						// Only the last two digits are kept, with no padding, so a year ending in
						// 07 gives "7".
						formattedDate.append(date.get(Calendar.YEAR) % 100);

						break;

					case ('m'):
						// Calendar months count from 0, hence the +1.
						formattedDate.append(date.get(Calendar.MONTH) + 1);

						break;

					case ('d'):
						formattedDate.append(date.get(Calendar.DAY_OF_MONTH));
						break;

					case ('H'):

						// Hours, minutes and seconds under 10 get a leading zero: minute 7 gives
						// "07".
						if (date.get(Calendar.HOUR_OF_DAY) >= 10) {
							formattedDate.append(date.get(Calendar.HOUR_OF_DAY));
						} else {
							formattedDate.append("0" + date.get(Calendar.HOUR_OF_DAY));
						}

						break;

					case ('h'):

						// The 12-hour clock shows 12, not 0, at noon and midnight.
						if (date.get(Calendar.HOUR) == 0) {
							formattedDate.append(12);
						} else if (date.get(Calendar.HOUR) >= 10) {
							formattedDate.append(date.get(Calendar.HOUR));
						} else {
							formattedDate.append("0" + date.get(Calendar.HOUR));
						}

						break;

					case ('i'):

						if (date.get(Calendar.MINUTE) >= 10) {
							formattedDate.append(date.get(Calendar.MINUTE));
						} else {
							formattedDate.append("0" + date.get(Calendar.MINUTE));
						}

						break;

					case ('s'):

						if (date.get(Calendar.SECOND) >= 10) {
							formattedDate.append(date.get(Calendar.SECOND));
						} else {
							formattedDate.append("0" + date.get(Calendar.SECOND));
						}

						break;

					case ('a'):

						// AM_PM is 0 for the morning half of the day.
						if (date.get(Calendar.AM_PM) == 0) {
							formattedDate.append("am");
						} else {
							formattedDate.append("pm");
						}

						break;

					case ('A'):

						if (date.get(Calendar.AM_PM) == 0) {
							formattedDate.append("AM");
						} else {
							formattedDate.append("PM");
						}

						break;
				}

				parsingDirective = false;
			} else {
				if (c == '%') {
					parsingDirective = true;
				} else {
					formattedDate.append(c);
				}
			}
		}

		return (formattedDate.toString());
	}
}
