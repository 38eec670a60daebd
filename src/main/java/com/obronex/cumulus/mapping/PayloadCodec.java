/*
 * Static helpers decode little-endian attribute bytes into Java values and encode dates into a
 * six-byte device format; subclasses implement apply to copy decoded values into a
 * DeviceDataModel. The Double, Integer, String and Date decoders return null for null or wrongly
 * sized data, while decodeUInt16 and decodeUInt32 leave the size check to the caller.
 */
package com.obronex.cumulus.mapping;

import com.obronex.cumulus.model.DeviceDataModel;

import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public abstract class PayloadCodec
{
	private static final Charset UTF8 = Charset.forName("UTF-8");

	protected static interface PayloadReader<T>
	{
		boolean accept(T target, int attrId, byte[] data);
	}

	public abstract void apply(DeviceDataModel target);

	public static Double decodeTemperature(byte[] data)
	{
		return decodeTemperatureValue(data);
	}

	/**
	 * Reads a length-prefixed UTF-8 string: 03 61 62 63 gives "abc" and trailing bytes are
	 * ignored. A zero length, a zero first string byte or fewer bytes than the prefix claims gives
	 * null.
	 */
	public static String decodeString(byte[] data)
	{
		if (data != null && data.length > 1)
		{
			if (data[0] == 0 || data[1] == 0)
			{
				return null;
			}
			int length = data[0] & 0xFF;
			if (data.length >= length + 1)
			{
				return new String(data, 1, length, UTF8);
			}
		}
		return null;
	}

	private static Double decodeTemperatureValue(byte[] data)
	{
		if (data != null && data.length == 2)
		{
			// Signed 16-bit hundredths: FF FF reads as 65535, which exceeds 32767, so 65536 is
			// subtracted, giving -1 and -0.01; 34 08 gives 2100 and 21.0.
			int result = decodeUInt16(data);
			if (result > Short.MAX_VALUE)
			{
				result += Short.MIN_VALUE * 2;
			}
			return result / 100.0;
		}
		return null;
	}

	protected static Integer decodeByte(byte[] data)
	{
		if (data != null && data.length == 1)
		{
			return data[0] & 0xFF;
		}
		return null;
	}

	/**
	 * Six bytes from ofs: seconds, minutes, hours, day, month 1-12 and years since 2000, read as
	 * UTC; only the low six bits of hours are used.
	 */
	public static Date decodeDate(byte[] data, int ofs)
	{
		if (data != null && data.length >= 6 + ofs)
		{
			int sec = data[ofs + 0] & 0xFF;
			int min = data[ofs + 1] & 0xFF;
			int hours = data[ofs + 2] & 0xFF;
			int day = data[ofs + 3] & 0xFF;
			int month = data[ofs + 4] & 0xFF;
			int year = 2000 + (data[ofs + 5] & 0xFF);

			Calendar cal = Calendar.getInstance();
			cal.clear();
            cal.setTimeZone(TimeZone.getTimeZone("UTC"));

			// the day byte carries the weekday in its upper three bits
            cal.set(year, month - 1, day & 0x1F, hours & 0x3F, min, sec);

			return cal.getTime();
		}
		return null;
	}

	public static byte[] encodeDate(Date date)
	{
		byte[] target = new byte[6];
		writeDate(date, target, 0);
		return target;
	}

	public static void writeDate(Date date, byte[] target, int ofs)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));

		int year = cal.get(Calendar.YEAR) - 2000;
		int month = cal.get(Calendar.MONTH);

		int day = cal.get(Calendar.DAY_OF_MONTH);
		// Calendar numbers Sunday 1 through Saturday 7; toWeekday maps that to Monday 1 through
		// Sunday 7: Monday 2 gives 1 + 7 % 7 = 1, Sunday 1 gives 1 + 6 = 7.
		int weekDay = toWeekday(cal.get(Calendar.DAY_OF_WEEK));

		int hours = cal.get(Calendar.HOUR_OF_DAY);
		int min = cal.get(Calendar.MINUTE);
		int sec = cal.get(Calendar.SECOND);

		target[ofs + 0] = (byte) sec;
		target[ofs + 1] = (byte) min;
		target[ofs + 2] = (byte) hours;
		// Weekday fills the top three bits and day of month the low five: Monday the 15th gives (1
		// << 5) | 15 = 47.
		target[ofs + 3] = (byte) ((weekDay << 5) | day);
		target[ofs + 4] = (byte) (month + 1);
		target[ofs + 5] = (byte) year;
	}

	private static int toWeekday(int day)
	{
		return 1 + (day - 2 + 7) % 7;
	}

	/**
	 * Little-endian; data must hold at least two bytes.
	 */
	protected static int decodeUInt16(byte[] data)
	{
		return (data[0] & 0xFF) | ((data[1] & 0xFF) << 8);
	}

	/**
	 * Uses long so a top byte of 0x80 or more stays positive instead of turning an int negative.
	 */
	protected static long decodeUInt32(byte[] data)
	{
		return (data[0] & 0xFFL) | ((data[1] & 0xFFL) << 8) | ((data[2] & 0xFFL) << 16) | ((data[3] & 0xFFL) << 24);
	}
}
