/*
 * Static helpers for bytes and numbers: hex text for bytes, ints and arrays from one lowercase
 * digit table, byte-to-char and string-to-byte conversion, byte-order reversal of primitives, and
 * the 32-bit halves of a long. They also parse and join host:port address lists and resolve a
 * hostname. None of the methods keep state or call one another, but the address parser accepts the
 * comma-separated host:port text that the joiner produces.
 */
package com.mivino.util;

import com.mivino.lang.SGByteStream;
import com.mivino.lang.SGPair;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * 常用功能.
 * 
 * 
 */
public final class SGFunction {

	/**
	 * Only static helpers live here, so no instances are made.
	 */
	private SGFunction() {
	}

	/**
	 * 获取byte的16进制字符.
	 * 
	 * @param n
	 *            byte整数对象
	 * @return 返回8bit的16进制字符.
	 */
	public static String byteToString(byte n) {
		// The byte is sign-extended before the shift, but the 0x0f masks keep only its two
		// nibbles, so 0xAB gives "ab".
		char[] buf = { HEX_DIGITS[n >>> 4 & 0x0f], HEX_DIGITS[n & 0x0f] };
		return new String(buf);
	}

	/**
	 * 获取int的16进制字符.
	 * 
	 * @param n
	 *            int整数对象
	 * @return 返回32bit的16进制字符.
	 */
	public static String intToString(int n) {
		// Fills the buffer from the right with one nibble per step, so 255 gives "000000ff" and -1
		// gives "ffffffff".
		char[] buf = new char[8];
		for (int i = 7; i >= 0; i--) {
			buf[i] = HEX_DIGITS[n & 0x0f];
			n >>>= 4;
		}

		return new String(buf);
	}

	/**
	 * 将bytes逐字节转换为字符组成的字串.
	 * 
	 * @param b
	 *            byte[]缓冲对象
	 * @return 返回bytes对应的字串.
	 */
	public static String bytesToString(byte[] b) {
		StringBuffer result = new StringBuffer("");
		int length = b.length;
		for (int i = 0; i < length; i++) {
			result.append((char) (b[i] & 0xff));
		}
		return result.toString();
	}

	/**
	 * 获取字串的byte缓冲.
	 * 
	 * @param s
	 *            字符串对象
	 * @return 返回字串的byte缓冲.
	 */
	public static byte[] stringToBytes(String s) {
		// Uses the platform default charset, so the bytes can differ between systems.
		return s.getBytes();
	}

	/**
	 * 获取字串的byte缓冲.
	 * 
	 * @param s
	 *            字符串对象
	 * @param charsetName
	 * 			  字符串编码格式.
	 * @return 返回字串的byte缓冲.
	 */
	public static byte[] stringToBytes(String s, String charsetName) {
		byte[] bs = null;
		try {
			// An unknown charset name leaves bs null, so callers must handle a null result.
			bs = s.getBytes(charsetName);
		} catch (UnsupportedEncodingException e) {
		}
		return bs;
	}

	/**
	 * 获取bytes的16进制字符.
	 * 
	 * @param ba
	 *            byte[]缓冲对象
	 * @return 返回bytes的16进制字符.
	 */
	public static String toString(byte[] ba) {
		int length = ba.length;
		char[] buf = new char[length * 2];
		int j = 0;
		int k;
		for (int i = 0; i < length;) {
			// k keeps the sign of the byte, and the masks below keep only the two nibbles, so -1
			// still gives "ff".
			k = ba[i++];
			buf[j++] = HEX_DIGITS[(k >>> 4) & 0x0F];
			buf[j++] = HEX_DIGITS[k & 0x0F];
		}
		return new String(buf);
	}

	/**
	 * 获取int数组的16进制字符.
	 * 
	 * @param n
	 *            int缓冲对象
	 * @return 返回int数组的16进制字符.
	 */
	public static String toString(int[] n) {
		int length = n.length;
		char[] buf = new char[length * 8];
		int j = 0;
		int k;
		for (int i = 0; i < length; i++) {
			k = n[i];
			buf[j++] = HEX_DIGITS[k >>> 28 & 0x0f];
			buf[j++] = HEX_DIGITS[k >>> 24 & 0x0f];
			buf[j++] = HEX_DIGITS[k >>> 20 & 0x0f];
			buf[j++] = HEX_DIGITS[k >>> 16 & 0x0f];
			buf[j++] = HEX_DIGITS[k >>> 12 & 0x0f];
			buf[j++] = HEX_DIGITS[k >>> 8 & 0x0f];
			buf[j++] = HEX_DIGITS[k >>> 4 & 0x0f];
			buf[j++] = HEX_DIGITS[k & 0x0f];
		}
		return new String(buf);
	}

	/**
	 * 获取byte[]高低位反转的byte[].
	 * 
	 * @param b
	 *            byte[]缓冲对象
	 * @return 返回byte[]高低位反转的byte[].
	 */
	public static byte[] bytesReverseOrder(byte[] b) {
		int length = b.length;
		byte[] result = new byte[length];
		for (int i = 0; i < length; i++) {
			// Copies into a new array, so b is left unchanged and an empty input gives an empty
			// array.
			result[length - i - 1] = b[i];
		}
		return result;
	}

	/**
	 * 获取翻转数据.<br>
	 * (高低位互换)
	 * 
	 * @param s
	 *            数据
	 * @return 返回翻转数据.
	 */
	public static short reverseShort(short s) {
		byte[] b = new byte[2];
		// Writes the value with SGByteStream and reads it back through ByteBuffer's default
		// big-endian order. The bytes come out swapped exactly when writeShort stores the low byte
		// first. The int, long, float and double versions below work the same way.
		SGByteStream.writeShort(b, 0, s);
		ByteBuffer bb = ByteBuffer.wrap(b);
		s = bb.getShort();
		return s;
	}

	/**
	 * 获取翻转数据.<br>
	 * (高低位互换)
	 * 
	 * @param i
	 *            数据
	 * @return 返回翻转数据.
	 */
	public static int reverseInt(int i) {
		byte[] b = new byte[4];
		SGByteStream.writeInt(b, 0, i);
		ByteBuffer bb = ByteBuffer.wrap(b);
		i = bb.getInt();
		return i;
	}

	/**
	 * 获取翻转数据.(高低位互换)
	 * 
	 * @param n
	 *            数据
	 * @return 返回翻转数据.
	 */
	public static long reverseLong(long n) {
		byte[] b = new byte[8];
		SGByteStream.writeLong(b, 0, n);
		ByteBuffer bb = ByteBuffer.wrap(b);
		n = bb.getLong();
		return n;
	}

	/**
	 * 获取翻转数据.<br>
	 * (高低位互换)
	 * 
	 * @param f
	 *            数据
	 * @return 返回翻转数据.
	 */
	public static float reverseFloat(float f) {
		byte[] b = new byte[4];
		SGByteStream.writeFloat(b, 0, f);
		ByteBuffer bb = ByteBuffer.wrap(b);
		f = bb.getFloat();
		return f;
	}

	/**
	 * 获取翻转数据.<br>
	 * (高低位互换)
	 * 
	 * @param d
	 *            数据
	 * @return 返回翻转数据.
	 */
	public static double reverseDouble(double d) {
		byte[] b = new byte[8];
		SGByteStream.writeDouble(b, 0, d);
		ByteBuffer bb = ByteBuffer.wrap(b);
		d = bb.getDouble();
		return d;
	}

	/**
	 * 获取分割的地址.<br>
	 * 地址为0.0.0.0的项会被忽略.
	 * 
	 * @param address
	 *            地址
	 * @return 返回分割的地址.
	 */
	public static ArrayList<SGPair<String, Integer>> splitAddress(String address) {
		ArrayList<SGPair<String, Integer>> ret = new ArrayList<SGPair<String, Integer>>();

		String s = "";
		for (int i = 0; i < address.length(); i++) {
			char ch = address.charAt(i);
			// 非地址字符视为分隔符
			if (!Character.isDigit(ch) && ch != ':' && ch != '.' && ch != ' ') {
				if (s.length() > 0) {
					String[] result = s.split(":");

					// A token is kept only when it has exactly one host part and one port part and
					// the host is not 0.0.0.0. A port too large for an int makes parseInt throw
					// NumberFormatException.
					if (result != null && result.length == 2 && !result[0].equals("0.0.0.0")) {
						SGPair<String, Integer> pair = new SGPair<String, Integer>(result[0],
								Integer.parseInt(result[1]));
						ret.add(pair);
					}
					s = "";
				}
			} else {
				if (ch != ' ') {
					s += ch;
				}
			}
		}

		// Handles the last token, which has no separator after it.
		if (s.length() > 0) {
			String[] result = s.split(":");

			if (result != null && result.length == 2 && !result[0].equals("0.0.0.0")) {
				SGPair<String, Integer> pair = new SGPair<String, Integer>(result[0], Integer.parseInt(result[1]));
				ret.add(pair);
			}
		}

		return ret;
	}

	/**
	 * 获取组合地址字符串.<br>
	 * 
	 * @param address
	 *            地址列表
	 * @return 返回组合地址字符串.
	 */
	public static String combinationAddress(ArrayList<SGPair<String, Integer>> address) {
		// Produces "host:port" entries joined by commas with no trailing comma. An empty list
		// gives "".
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < address.size(); i++) {
			SGPair<String, Integer> pair = address.get(i);
			s.append(pair.getFirst());
			s.append(":");
			s.append(pair.getSecond());

			if (i < address.size() - 1) {
				s.append(",");
			}
		}
		return s.toString();
	}

	/**
	 * 将int转化为long.<br>
	 * 
	 * @param l
	 *            低32位.
	 * @param h
	 *            高32位.
	 * @return 返回组合数据.
	 */
	public static long makeLong(int l, int h) {
		// l is masked so its sign does not spread into the high word. Example: l = -1 and h = 1
		// give 0x1FFFFFFFF.
		return ((long) h << 32) | ((long) l & 0xffffffffL);
	}

	/**
	 * 获取long的高32位.<br>
	 * 
	 * @param l
	 *            数据
	 * @return 返回long的高32位.
	 */
	public static int hiINT(long l) {
		// The cast keeps only the low 32 bits of the shifted value, so the result is the high half
		// whatever the sign.
		return (int) (l >> 32);
	}

	/**
	 * 获取long的低32位.<br>
	 * 
	 * @param l
	 *            数据
	 * @return 返回long的低32位.
	 */
	public static int loINT(long l) {
		return (int) (l & 0xffffffffL);
	}

	/**
	 * 获取域名的真实ip.<br>
	 * 
	 * @param hostname
	 *            域名
	 * @return 返回域名的真实ip.
	 */
	public static String getIpAddress(String hostname) {
		String resutl = null;
		InetAddress ia;
		try {
			// Resolving a name may block on a DNS lookup. If the host is unknown, the trace is
			// printed and null is returned.
			ia = InetAddress.getByName(hostname);
			resutl = ia.getHostAddress();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		return resutl;
	}

	/** 十六进制字符数据. */
	private final static char[] HEX_DIGITS = { '0', // 0
			'1', // 1
			'2', // 2
			'3', // 3
			'4', // 4
			'5', // 5
			'6', // 6
			'7', // 7
			'8', // 8
			'9', // 9
			'a', // 10
			'b', // 11
			'c', // 12
			'd', // 13
			'e', // 14
			'f', // 15
	};

}
