package net.melvorix.kagetaka.protocol.about;

/**
 * about: {@link java.net.URLStreamHandler URLStreamHandler}<br>
 * タグ定数定義クラス。
 */
public final class About
{
	/////////////////////////////////////////////////////////////
	private About() {}

	/////////////////////////////////////////////////////////////
	/** URL 文字列接頭語 */
	public static final String ABOUT = "about:";
	/** about:blank */
	public static final String BLANK = ABOUT + "blank";
	/** about:crash-report */
	public static final String CRASH_REPORT = ABOUT + "crash-report";
}
