/*
 * Grades a password into one of five byte levels. The grade depends on its length, how many of
 * three character classes it uses, and how many distinct characters it has.
 */
package com.mivino.util;

import java.util.ArrayList;

public final class SGPwdStrength {
	private SGPwdStrength() {}

	public static final byte PWD_STRENGTH_INVALID = 0x0;
	public static final byte PWD_STRENGTH_BASE = 0x1;
	public static final byte PWD_STRENGTH_LOWER = 0x2;
	public static final byte PWD_STRENGTH_NORMAL = 0x3;
	public static final byte PWD_STRENGTH_HIGH = 0x4;

	/**
	 * @Method: check
		* @Description: PWD_STRENGTH_HIGH
		* 1) 必须同时有数字、字母和其他字符
		* 2) 至少10位 
		* 3) 至少包含6个不同的字符
		* PWD_STRENGTH_NORMAL
		* 1) 必须有数字、字母和其他字符三者中的两种以上
		* 2) 至少6位 
		* 3) 至少包含3个不同的字符
		* PWD_STRENGTH_LOWER
		* 密码长度在6-32位之间但不满足以上条件
		* PWD_STRENGTH_BASE
		* 密码长度小于6位
		* PWD_STRENGTH_INVALID
		* 密码长度大于32位
		*/
	public static byte check(String password) {
		int len = password.length();
		if (len > 32) {
			return PWD_STRENGTH_INVALID;
		}
		
		if (len < 6) {
			return PWD_STRENGTH_BASE;
		}
	
		boolean hasNum = false;
		boolean hasChar = false;
		boolean hasOhterChar = false;
		
		//统计不同字符数
		ArrayList<Character> lstUniqueChar = new ArrayList<Character>();

		// Only ASCII digits and ASCII letters have their own classes; everything else, non-ASCII
		// letters included, counts as other.
		for (int i = 0; i < len; i++) {
			char c = password.charAt(i);
			
			//区分类型
			if (c >= 0x30 && c <= 0x39) {
				hasNum = true;
			}
			else if (c >= 0x41 && c <= 0x5A || c >= 0x61 && c <= 0x7A) {
				hasChar = true;
			}
			else {
				hasOhterChar = true;
			}
			
			//统计不同字符
			Character ch = new Character(c);
			// Linear search; the 32-character limit keeps it small.
			if (!lstUniqueChar.contains(ch)) {
				lstUniqueChar.add(ch);
			}
		}

		// 数字、字母和其他字符
		int type = 0;
		if (hasNum) {
			++type;
		}
		if (hasOhterChar) {
			++type;
		}
		if (hasChar) {
			++type;
		}

		// 长度、不同字符数
		int uniuqCharCount = lstUniqueChar.size();

		// 检测
		if (type >= 3 && len >= 10 && uniuqCharCount >= 6) {
			// Example: "abc123!xyz" has length 10, three classes and 9 distinct characters, so it
			// grades high.
			return PWD_STRENGTH_HIGH;
		}

		// Example: "aaaaaa1" uses two classes but has only 2 distinct characters, so it falls
		// through to lower.
		if (type >= 2 && len >= 6 && uniuqCharCount >= 3) {
			return PWD_STRENGTH_NORMAL;
		}

		return PWD_STRENGTH_LOWER;
	}
}
