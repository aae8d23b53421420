/*
 * Gives each instance a sequential id and builds assert and trace messages tagged with it for
 * myprintf.
 */
package com.mivino.util;

public class SGTrace {

	private static Long m_IdAvailable = new Long(0);
	public long m_Id = 0;

	public SGTrace() {
		// The class lock makes the increment and read one step, so the first instance gets 1 and
		// no two share an id.
		synchronized (SGTrace.class) {
			m_IdAvailable++;
			m_Id = m_IdAvailable;
		}
	}

	public final void myassert(String expr, String filename, int lineNumber) {
		String loginfo = new String();
		// Placeholders {0} to {3} take the id, filename, line and expr in that order.
		loginfo = "<" + Thread.currentThread().getStackTrace()[2].getFileName() + "> [{0}] {1} {2}: assert failed ({3})";
		myprintf(loginfo, m_Id, filename, lineNumber, expr);
	}

	public final void mytrace(String expr, String filename, int lineNumber) {
		String loginfo = new String();
		loginfo = "<" + Thread.currentThread().getStackTrace()[2].getFileName() + "> [{0}] {1} {2}: ({3})";
		myprintf(loginfo, m_Id, filename, lineNumber, expr);
	}

	public final void myprintf(String format, Object... args) {
	}
}
