/*
 * Adapts a ViewerOption to the rendering Option type used by the renderer. The parser names, fonts
 * and font scale, anti-aliasing, the character sets used for rotating glyphs and for line-start
 * and line-end breaking rules, the decoration side and the per-type image settings are all
 * forwarded to the wrapped ViewerOption on every call, nothing being cached here. The load-image
 * flag and the spin-image settings, by contrast, are handed to the base Option's setters once,
 * when the object is built.
 */
package net.melvorix.kagetaka.viewer;

import java.awt.Font;
import java.util.Enumeration;

import net.melvorix.kagetaka.rendering.Option;
import net.melvorix.kagetaka.util.CharList;
import net.melvorix.kagetaka.viewer.option.ViewerOption;

//-----------------------------------------------------------------------------
/// ビューアのオプションをレンダリング用オプションとして提供する.
//-----------------------------------------------------------------------------
class LocalizedOption extends Option {

	/**
	 * Wrapped settings; each getter below reads from it at call time, so later changes made to it
	 * show up through this object.
	 */
	private ViewerOption option;

	//-----------------------------------------------------------------------
	/// コンストラクタ.
	//-----------------------------------------------------------------------
	LocalizedOption(ViewerOption option) {
		this.option = option;
		// The load-image and general spin-image values go to the base Option's setters here
		// instead of being forwarded per call like the getters below, so they reflect the
		// ViewerOption as it was at construction.
		setLoadImage(option.getLoadImage());
		setSpinImage(option.getSpinImage());
		// Every type named by getSpinImageKeys is copied into the base Option as well;
		// getSpinImage(String) below still forwards, so reads by type come straight from the
		// ViewerOption.
		for (Enumeration e = option.getSpinImageKeys(); e.hasMoreElements(); ) {
			String type = (String)e.nextElement();
			setSpinImage(type, option.getSpinImage(type));
		}
	}

	//-----------------------------------------------------------------------
	/// 入力ストリームのパーサ.
	//-----------------------------------------------------------------------
	public String getInputStreamParser() { return option.getInputStreamParser(); }

	//-----------------------------------------------------------------------
	/// フィルタのパーサ.
	//-----------------------------------------------------------------------
	public String[] getFilterParsers() { return option.getFilterParsers(); }

	//-----------------------------------------------------------------------
	/// フォントスタイルを取得する.
	//-----------------------------------------------------------------------
	public String getFontStyle() { return option.getFontStyle(); }

	//-----------------------------------------------------------------------
	/// セリフ体フォントを取得する.
	//-----------------------------------------------------------------------
	public Font getFontSerif() { return option.getFontSerif(); }

	//-----------------------------------------------------------------------
	/// サンセリフ体フォントを取得する.
	//-----------------------------------------------------------------------
	public Font getFontSansSerif() { return option.getFontSansSerif(); }

	//-----------------------------------------------------------------------
	/// 筆記体フォントを取得する.
	//-----------------------------------------------------------------------
	public Font getFontCursive() { return option.getFontCursive(); }

	//-----------------------------------------------------------------------
	/// 装飾書体フォントを取得する.
	//-----------------------------------------------------------------------
	public Font getFontFantasy() { return option.getFontFantasy(); }

	//-----------------------------------------------------------------------
	/// 等幅フォントを取得する.
	//-----------------------------------------------------------------------
	public Font getFontMonospace() { return option.getFontMonospace(); }

	//-----------------------------------------------------------------------
	/// フォントの拡大率を取得する.
	//-----------------------------------------------------------------------
	public double getFontScale() { return option.getFontScale(); }

	//-----------------------------------------------------------------------
	/// アンチエイリアシングを行うか否か.
	//-----------------------------------------------------------------------
	public boolean getAntiAliasing() { return option.getAntiAliasing(); }

	//-----------------------------------------------------------------------
	/// 右に90度回転する文字.
	//-----------------------------------------------------------------------
	public CharList getCharsSpinRight() { return option.getCharsSpinRight(); }

	//-----------------------------------------------------------------------
	/// 左右上下反転する文字.
	//-----------------------------------------------------------------------
	public CharList getCharsSpinLtrb() { return option.getCharsSpinLtrb(); }

	//-----------------------------------------------------------------------
	/// 行頭禁則文字集合.
	//-----------------------------------------------------------------------
	public CharList getCharsKinsokuHead() { return option.getCharsKinsokuHead(); }

	//-----------------------------------------------------------------------
	/// 行末禁則文字集合.
	//-----------------------------------------------------------------------
	public CharList getCharsKinsokuTail() { return option.getCharsKinsokuTail(); }

	//-----------------------------------------------------------------------
	/// 傍点／傍線を逆側に表示するか否か.
	//-----------------------------------------------------------------------
	public boolean getSwapDecoration() { return option.getSwapDecoration(); }

	//-----------------------------------------------------------------------
	/// 画像表示
	//-----------------------------------------------------------------------
	public boolean getSpinImage(String type) { return option.getSpinImage(type); }

	//-----------------------------------------------------------------------
	/// 画像調整
	//-----------------------------------------------------------------------
	public double getSpinAspectRatio(String type) { return option.getSpinAspectRatio(type); }

	//-----------------------------------------------------------------------
	/// 画像幅調整
	//-----------------------------------------------------------------------
	public int getSpinMinWidth(String type) { return option.getSpinMinWidth(type); }

}
