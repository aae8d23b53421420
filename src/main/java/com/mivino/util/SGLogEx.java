/*
 * Writes leveled log lines to stdout and, optionally, to a file. SetMode sets the output flags,
 * and SetFile stores the path and name and opens the file only if file output is already on, so
 * SetMode must come first. Print drops lines below the level, adds a timestamp in front, applies
 * MessageFormat when arguments are given and writes the result. When the hour changes, Print
 * reopens the file, and OpenFile builds the file name from m_lasttime, with a date suffix when
 * m_bPrintTime is set.
 */
package com.mivino.util;

import com.mivino.lang.SGDateTime;
import com.mivino.net.p2p.structs.SGLogLel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;

public class SGLogEx {

	// 保存到文件
	public static final int ToFile = 1 << 1;
	// 输出到调试控制台
	public static final int ToDebug = 1 << 0;
	// 输出到控制台
	public static final int ToConsole = 1 << 2;

	private FileOutputStream m_hOutPutStream = null;
	private String m_strLogPath = "./bin/root/";
	private String m_strLogName = null;
	private String m_strTimeFileName = null;
	/**
	 * Lines whose level is below this ordinal are dropped by Print. SetLevel can replace it with
	 * any number.
	 */
	private long m_lLevel = SGLogLel.LL_BASE.ordinal();
	private boolean m_bToFile = false;
	private boolean m_bToDebug = false;
	private boolean m_bToConsole = false;
	private boolean m_bPrintTime = false;
	private boolean m_bAppend;
	private SGDateTime m_lasttime;

	public SGLogEx() {
	}

	// 关闭log类
	public void CloseLogEx() {
		CloseFile();
	}

	/**
	 * 设置log输出模式.
	 * 
	 * <pre>
	 * ToFile：写入文件
	 * ToDebug：输出到调试窗
	 * ToConsole：向控制台输出
	 * 可用|组合
	 * </pre>
	 * 
	 * @param iMode
	 *            输出模式
	 */
	public void SetMode(int iMode) {
		// Each flag follows its own bit. Example: ToFile|ToConsole = 6 turns file and console on
		// and debug off.
		if ((iMode & ToFile) > 0) {
			m_bToFile = true;
		} else {
			m_bToFile = false;
		}
		if ((iMode & ToDebug) > 0) {
			m_bToDebug = true;
		} else {
			m_bToDebug = false;
		}
		if ((iMode & ToConsole) > 0) {
			m_bToConsole = true;
		} else {
			m_bToConsole = false;
		}
	}

	/**
	 * 得到log输出模式.
	 * 
	 * <pre>
	 * ToFile：写入文件
	 * ToDebug：输出到调试窗
	 * ToConsole：向控制台输出
	 * 可用|组合
	 * </pre>
	 * 
	 * @return 返回log输出模式.
	 */
	public int GetMode() {
		int iMode = 0;
		if (m_bToConsole)
			iMode |= ToConsole;
		if (m_bToDebug)
			iMode |= ToDebug;
		if (m_bToFile)
			iMode |= ToFile;
		return iMode;
	}

	/**
	 * 设置log文件.<br>
	 * 
	 * <pre>
	 * 会在指定路径创建文件（如果不存在）
	 * 创建指定目录（如果不存在）
	 * </pre>
	 * 
	 * @param LogPath
	 *            文件路径
	 * @param LogName
	 *            文件名字
	 * @param bPrintTime
	 *            打印时间
	 */
	public void SetFile(String LogPath, String LogName, boolean bPrintTime) {
		SetFile(LogPath, LogName, bPrintTime, false);
	}

	/**
	 * 设置log文件.<br>
	 * 
	 * <pre>
	 * 会在指定路径创建文件（如果不存在）
	 * 创建指定目录（如果不存在）
	 * </pre>
	 * 
	 * @param LogPath
	 *            文件路径
	 * @param LogName
	 *            文件名字
	 * @param bPrintTime
	 *            打印时间
	 * @param append
	 *            追加文件模式
	 */
	public void SetFile(String LogPath, String LogName, boolean bPrintTime, boolean append) {
		if (LogPath != null)
			m_strLogPath = LogPath;
		m_strLogName = LogName;
		m_bAppend = append;
		m_bPrintTime = bPrintTime;

		// If file mode is off here, no stream is opened, and Print skips file output even if
		// ToFile is set later.
		if (m_bToFile) {
			try {
				OpenFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 输出log.
	 * 
	 * @param lLevel
	 *            Log级别
	 * @param format
	 *            log格式
	 * @param args
	 *            log数据对象
	 */
	public void Print(long lLevel, String format, Object... args) {
		if (m_lLevel <= lLevel) {
			String newtime = SGDateTime.getNowDateTime();
			// The timestamp is joined before formatting, so when args are given MessageFormat also
			// parses it. m_bPrintTime does not affect this prefix, only the file name.
			String strLog = newtime + format;
			if (args.length > 0)
				strLog = MessageFormat.format(strLog, args);
			strLog += "\n";
			// ToDebug and ToConsole both print to standard output.
			if (m_bToDebug || m_bToConsole)
				System.out.print(strLog);
			if (m_bToFile && m_hOutPutStream != null) {
				// 更换文件
				if (m_lasttime.getYear() != SGDateTime.getYearS()
						|| m_lasttime.getMonth() != SGDateTime.getMonthS()
						|| m_lasttime.getDayOfMonth() != SGDateTime.getDayOfMonthS()
						|| m_lasttime.getHourOfDay() != SGDateTime.getHourOfDayS()) {
					try {
						OpenFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// Checked again because a failed reopen leaves the stream null.
				if (m_hOutPutStream != null)
					try {
						byte[] data = strLog.getBytes();
						m_hOutPutStream.write(data, 0, data.length);
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
		}
	}

	/**
	 * 设置Log级别.
	 * 
	 * @param lLevel
	 *            Log级别(数字越大级别越高)
	 */
	public void SetLevel(long lLevel) {
		m_lLevel = lLevel;
	}

	/**
	 * 设置是否输出时间.
	 * 
	 * @param b
	 *            true输出时间
	 */
	public void SetPrintTime(boolean b) {
		m_bPrintTime = b;
	}

	/**
	 * 得到Log级别.
	 * 
	 * @return 返回Log级别.
	 */
	public long GetLevel() {
		return m_lLevel;
	}

	/**
	 * 是否输出时间.
	 * 
	 * @return true输出时间.
	 */
	public boolean IsPrintTime() {
		return m_bPrintTime;
	}

	private void OpenFile() throws IOException {
		// Setting m_bToFile here turns file output on even if SetMode turned it off.
		m_bToFile = true;
		CloseFile();
		String newtime = SGDateTime.getNowDateTime();
		// m_lasttime must be set before GetTimeFilename runs, because that method reads the date
		// from it. Print also compares against it for rollover.
		m_lasttime = new SGDateTime(newtime);
		m_strTimeFileName = GetTimeFilename(m_strLogPath, m_strLogName);
		File path = new File(m_strLogPath);
		if (!path.exists()) {
			path.mkdirs();
		}
		File file = new File(m_strTimeFileName + ".txt");
		// 不存在情况下创建新的
		if (!file.exists()) {
			// Creates only the file. The directory must already exist, which the mkdirs call above
			// ensures.
			file.createNewFile();
		}

		try {
			// Opened in append mode unless SetFile asked for a fresh log; later reopens append.
			m_hOutPutStream = new FileOutputStream(file, m_bAppend);
			m_bAppend = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	private void CloseFile() {
		// Nulling the field afterwards lets Print and OpenFile see that no stream is open.
		if (m_hOutPutStream != null) {
			try {
				m_hOutPutStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			m_hOutPutStream = null;
		}
	}

	private String GetTimeFilename(String strPath, String strName) {
		String strFilePath = "";
		// No separator is added between path and name, so the path needs a trailing slash.
		// Example: "./logs/" and "app" give "./logs/app_" followed by year-month-day, and OpenFile
		// adds ".txt".
		if (m_bPrintTime) {
			strFilePath = strPath + strName + "_" + m_lasttime.getYear() + "-" + m_lasttime.getMonth() + "-"
					+ m_lasttime.getDayOfMonth();
		} else {
			strFilePath = strPath + strName;
		}

		return strFilePath;
	}

}
