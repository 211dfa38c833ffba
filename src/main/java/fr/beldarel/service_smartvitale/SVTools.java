/*
 * Static helpers for the reader code: bit and byte packing, zero padding, date and age arithmetic,
 * hex and SHA-256 conversion, JDOM child creation, and mapping compacted character codes back to
 * text. No method keeps state. Many return 0, null or "?" for input outside their range instead of
 * throwing.
 */
package fr.beldarel.service_smartvitale;

import android.os.SystemClock;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.jdom2.Element;

public class SVTools {

	// Regroupe les octets de data compris entre start et stop (inclus) en un entier,
	// l'octet d'indice start etant le poids fort.
	// start et stop sont des indices commencant 0.
	public static int RegroupBytes(int[] data, int start, int stop)
	{
		// Example: data {0x12, 0x34, 0x56}, start 0, stop 1 gives (0x12 << 8) + 0x34 = 0x1234.
		int d = 0;
		// Out-of-range indices return 0, which callers cannot tell apart from real zero bytes.
		if(start<0 || start>stop || stop>=data.length)
		{
			return 0;
		}
		else
		{
			for(;start<=stop;start++)
				d+=data[start]<<(8*(stop-start));
		}
		return d;
	}
	
	/**
	 * Position 0 is the least significant bit; a negative position also yields 0 through the range
	 * check in ExtractBits.
	 */
	private static int GetBit(int b, int pos)
    {
		if(pos>31)
		{
			return 0;
		}
		return SVTools.ExtractBits(b,32, pos, pos);
    }
	
    public static boolean CheckBit(int b, int pos)
    {
    	if(pos>31)
		{
			return false;
		}
    	return SVTools.GetBit(b,pos) == 1;
    }

	/**
	 * Returns bits start..stop of b, counted from the least significant bit, moved down to bit 0.
	 */
	public static int ExtractBits(int b, int bits,int start,int stop)
	{

		// An empty or out-of-range span returns 0.
		if(stop>=bits || stop<0 || start > stop)
		{
			return 0;
		}
		// bits - stop - 1 = nb de bits de poids fort a ignorer
		// start = nb de bits de poids faible a ignorer
		b = b << (bits - stop - 1);
		// With bits 32, b 0xB4 (10110100), start 2, stop 4: the left shift by 27 drops the higher
		// bits, and the unsigned shift by 29 leaves 101, which is 5.
		b = b >>> (start + bits - stop - 1);
		return b;
	}

	public static String  ToBinaryString (int b)
	{
		// Pads to at least 8 digits, so 5 gives "00000101"; a negative value gives all 32 digits.
		return String.format("%8s", Integer.toBinaryString(b)).replace(' ', '0');
	}

	public static int BinaryToInt(String s)
	{
		return Integer.parseInt(s,2);
	}

	public static String ToTwoDigit(int i)
	{
		return ToTwoDigit(Integer.toString(i));
	}

	public static String ToTwoDigit(String s)
	{
		return ToXDigit(s,2);
	}

	public static String ToFourDigit(int i)
	{
		return ToFourDigit(Integer.toString(i));
	}

	public static String ToFourDigit(String s)
	{
		return ToXDigit(s,4);
	}

	public static String ToXDigit(String s,int x)
	{
		// Keeps only the last x characters, then left-pads with '0': ("12345", 4) gives "2345" and
		// ("7", 2) gives "07"; spaces inside s also become '0'.
		if(s.length() > x)
			s = s.substring(s.length()-x,s.length());
		return String.format("%"+x+"s", s).replace(' ', '0');
	}

	public static Date GetDateFromString(String s)
	{
		// Only an eight-character yyyyMMdd text is parsed; other lengths and parse failures give
		// null.
		if(s.length()!=8)
		{
			return null;
		}
		Date d = null;
		DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd",Locale.FRANCE);
		try {
			d = dateFormat.parse(s);
		}
		catch (Exception e)
		{
			BeldarelReader.Log("Tools",e.getMessage());
		}
		return d;
	}

	public static int GetAgeFromDate(Date d,Date today)
	{
		Calendar dnaissance = Calendar.getInstance();
		dnaissance.setTime(d);

		Calendar dtoday = Calendar.getInstance();
		dtoday.setTime(today);
		int diff_year = dtoday.get(Calendar.YEAR) - dnaissance.get(Calendar.YEAR);
		int diff_month = dtoday.get(Calendar.MONTH) - dnaissance.get(Calendar.MONTH);
		int diff_day = dtoday.get(Calendar.DAY_OF_MONTH) - dnaissance.get(Calendar.DAY_OF_MONTH);

		// One year is taken off while the birthday is still ahead this year: a year difference of
		// 20 with today one day before the birth month and day gives 19.
		if (diff_month < 0 || (diff_month == 0 && diff_day < 0)) {diff_year = diff_year - 1;}

		// A birth date after today gives 0 rather than a negative age.
		return (diff_year<0) ? 0 : diff_year;
	}

	public static boolean AM_BISSEX(int year) {
		// Gregorian rule: divisible by 4 except centuries, unless divisible by 400, so 1900 is not
		// a leap year and 2000 is.
		if (year % 4 == 0) {
			if (year % 100 == 0) {
				// year divisible by 400 is a leap year
				if (year % 400 == 0)
					return true;
			} else
				return true;
		}
		return false;
	}

	public static int GetMaxDayInMonth(int month,int year)
	{
		boolean bissextile = SVTools.AM_BISSEX(year);
		// Months are numbered 1 to 12; any other value gives 0.
		switch(month)
		{
			case 1:
				return 31;
			case 2:
				return (bissextile) ? 29 : 28;
			case 3:
				return 31;
			case 4:
				return 30;
			case 5:
				return 31;
			case 6:
				return 30;
			case 7:
				return 31;
			case 8:
				return 31;
			case 9:
				return 30;
			case 10:
				return 31;
			case 11:
				return 30;
			case 12:
				return 31;
		}
		return 0;
	}

	static public void waitMilliseconds(int ms)
	{
		// Blocks the calling thread; SystemClock.sleep does not stop early on interruption.
		SystemClock.sleep(ms);
	}

	private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
	public static String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for ( int j = 0; j < bytes.length; j++ ) {
			// Masking with 0xFF avoids sign extension, so {0x0A, (byte)0xFF} becomes "0AFF" in
			// upper case.
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}
	public static byte[] hexStringToByteArray(String s) {
		int len = s.length();
		byte[] data = new byte[len / 2];
		// Each pair of hex digits becomes one byte, high digit first: "0AFF" gives {0x0A,
		// (byte)0xFF}; the length must be even.
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
					+ Character.digit(s.charAt(i+1), 16));
		}
		return data;
	}

	public static boolean CheckTwoFirstBitEqualZeroOnByte(int i)
	{
		// True for 0..63, where the top two bits of a byte are clear; any value above 255 gives
		// false.
		return i >>> 6 == 0;
	}

	public static boolean CheckTwoFirstBitNotEqualZero(int i)
	{
		// Tests the top two bits of the full 32-bit int.
		return i >>> 30 != 0;
	}

	public static String ToSHA256(String data)
	{
		byte[] hash = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			try {
				hash = digest.digest(data.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		StringBuilder hexString = new StringBuilder();

		// Each digest byte becomes two lower-case hex digits, giving 64 characters.
		for (int i = 0; i < hash.length; i++) {
			String hex = Integer.toHexString(0xff & hash[i]);
			if (hex.length() == 1) hexString.append('0');
			hexString.append(hex);
		}

		return hexString.toString();
	}

	public static int ExtractBits(int b,int start,int stop)
    {
        return ExtractBits(b,32,start,stop);
    }

	private static Element CreateNewElement(String name,String value)
    {
        Element el = new Element(name);
        el.setText(value);
        return el;
    }

	public static Element AddContentToElement(Element es, String name, String value)
	{
		// Appends a child element holding value as text and returns es, the parent.
		return es.addContent(CreateNewElement(name,value));
	}

	public static String UncompactAlphaNumeric(int uncompa)
	{
		// Codes 0..95 map to characters 32..127, so 0 is a space and 1 is '!'.
		if(uncompa<0 || uncompa>95){return "?";}
		return ((char)(uncompa+32)) + "";
	}

	public static String UncompactAlpha(int uncompa)
	{
		if(uncompa<0 || uncompa>63){return "?";}
		// Codes 0..63 map to characters 64..127, so 1 gives "A"; code 0, 28 and 29 are replaced by
		// a space, "-" and "'".
		int ascii = 64 + uncompa;
		if(ascii == '\\')
		{
			return "-";
		}
		else if(ascii == ']')
		{
			return "'";
		}
		else if(ascii == 64)
		{
			return " ";
		}
		return ((char)ascii) + "";
	}

	public static String UncompactBigNumeric(int uncompa)
	{
		int t = '0'+uncompa;
		// Accepts 0..15, the span '0' to '?', and returns the decimal text, so 12 gives "12".
		if(t<'0' || t>'?'){return "?";}
		return uncompa + "";
	}

	public static String UncompactSmallNumeric(int uncompa)
	{
		int t = '0'+uncompa;
		// Like UncompactBigNumeric but accepts only 0..14.
		if(t<'0' || t>'>'){return "?";}
		return uncompa + "";
	}

	public static String UncompactBoolean(int uncompa)
	{
		int t = '0'+uncompa;
		// Only 0 and 1 are valid; anything else gives "?".
		if(t!='0' && t!='1')
		{
			return "?";
		}
		return ((char)t) + "";
	}
}
