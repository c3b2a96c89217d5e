/*
 * Restricts TextComponent input to int, long, float or double text in two stages. keyPressed
 * consumes key events for non-digit keys and for text already past the type's length limit.
 * textValueChanged then parses the whole new text. If parsing or the length check fails, it
 * rewrites the component to its last accepted value, or to empty text. oldValueTable both marks
 * which components are attached and holds each one's last accepted text.
 */
package net.melvorix.kagetaka.awt.event;

import java.awt.TextComponent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.util.Hashtable;

/**
 * テキスト要素を監視して入力内容のフィルタリングを行う。
 * <p>
 * プログラミング上、入力内容が直接的に数値へ変換される場合、数値として不正な値を入力されると Exception
 * が発生する。本クラスは、指定されたフィルタタイプに従い、不正な文字入力を抑止する。
 */
public class KeyFilter {

	/* フィルタタイプ */
	public static final int INT = 4;
	public static final int LONG = 5;
	public static final int FLOAT = 6;
	public static final int DOUBLE = 7;

	/* フィルタタイプから設定する最大桁数値 */
	private static final int INT_LEN = 9 /* 4byte */;
	/**
	 * These limits keep accepted text inside range: any 9 digits fit an int and any 18 digits fit
	 * a long.
	 */
	private static final int LONG_LEN = 18 /* 8byte */;
	private static final int FLOAT_LEN = 7 /* 4byte */;
	private static final int DOUBLE_LEN = 14 /* 8byte */;

	/**
	 * A type value other than the four constants matches no case below, so keys and text then pass
	 * unchecked.
	 */
	private int type;
	private Listener listener = new Listener(this);
	private Hashtable oldValueTable = new Hashtable();

	/**
	 * デフォルトのコンストラクタ
	 */
	public KeyFilter() {
		type = INT;
	}

	/**
	 * コンストラクタ
	 */
	public KeyFilter(int type) {
		this.type = type;
	}

	/**
	 * 監視対象を追加する。
	 * 
	 * @param c 追加する対象のテキストコンポーネント
	 */
	public void attach(TextComponent c) {
		// Records the current text as the last accepted value. This entry is also what marks the
		// component as filtered.
		oldValueTable.put(c, c.getText());
		c.addKeyListener(listener);
		c.addTextListener(listener);
	}

	/**
	 * 監視中の対象を削除する。
	 * 
	 * @param c 削除する対象のテキストコンポーネント
	 */
	public void detach(TextComponent c) {
		oldValueTable.remove(c);
		c.removeKeyListener(listener);
		c.removeTextListener(listener);
	}

	private final static class Listener extends KeyAdapter implements
			TextListener {

		private final KeyFilter filter;

		/**
		 * コンストラクタ
		 * 
		 * @param filter 所属するフィルタ
		 */
		private Listener(KeyFilter filter) {
			super();
			this.filter = filter;
		}

		public void keyPressed(KeyEvent e) {

			if (!filter.oldValueTable.containsKey(e.getSource())) {
				/* 対象外であれば無視 */
				return;
			}

			// A key pressed with any modifier held passes unchecked.
			if (e.getModifiers() != 0) {
				return;
			}

			int code = e.getKeyCode();

			// Key codes in the excluded ranges pass unchecked; only other codes reach the type
			// check.
			if (!(code < 0x20 || ((0x21 <= code && code <= 0x28)
					|| (0x70 <= code && code <= 0x7F) || code == 0x90
					/* NUMLOCK */|| code == 0x91 /* SCRLOCK */
					|| (0x9A <= code && code <= 0x9D))

			) ) {
				/* 特殊性の無いキーコード */

				TextComponent text = (TextComponent) e.getSource();
				// The selection length raises the limit because typing replaces the selected text.
				// With INT, 9 characters and no selection, 9 > 9 is false, so a tenth digit passes
				// here. The length check in textValueChanged then rejects it.
				int select = Math.abs(text.getSelectionStart()
						- text.getSelectionEnd());
				String value = text.getText();
				switch (filter.type) {

				case INT:
					if (!isNumber(code) || value.length() > INT_LEN
					/* 整数部 */+ select /* 変更部分 */) {
						e.consume();
					}
					break;

				case LONG:
					if (!isNumber(code) || value.length() > LONG_LEN
					/* 整数部 */+ select /* 変更部分 */) {
						e.consume();
					}
					break;

				case FLOAT:
					// A period is allowed only while the text contains none yet.
					if ((!isNumber(code) && !isPeriod(code, value))
							|| value.length() > FLOAT_LEN
							/* 整数部 */+ select /* 変更部分 */) {
						e.consume();
					}
					break;

				case DOUBLE:
					if ((!isNumber(code) && !isPeriod(code, value))
							|| value.length() > DOUBLE_LEN
							/* 整数部 */+ select /* 変更部分 */) {
						e.consume();
					}
					break;

				}

			}
		}

		public void textValueChanged(TextEvent e) {

			Object source = e.getSource();

			String oldValue = (String) filter.oldValueTable.get(source);
			if (oldValue == null) {
				/* 対象外のため無視する */
				return;
			}

			TextComponent text = (TextComponent) source;
			String newValue = text.getText();

			if (oldValue.compareTo(newValue) == 0) {
				/* 変更されていない */
				return;
			}

			/* 変更されたので、正当性をチェックして可否を決める */
			int times = 0;
			// Makes at most two passes: first the new text, then the previous accepted text if
			// that fails, and empty text if both fail. times ends as the number of failed passes.
			for (; times < 2; ++times) {

				try {
					// Empty text skips parsing and is always accepted, which guarantees the
					// fallback ends the loop.
					if (newValue.length() > 0) {

						switch (filter.type) {

						case INT:
							/* int に変換可能か調べる */
							/* NumberFormatException IF OBJECT */String.valueOf(Integer
									.parseInt(newValue));
							if (newValue.length() > INT_LEN) {
								throw new NumberFormatException();
							}
							break;

						case LONG:
							/* long に変換可能か調べる */
							/* NumberFormatException IF OBJECT */String.valueOf(Long
									.parseLong(newValue));
							if (newValue.length() > LONG_LEN) {
								throw new NumberFormatException();
							}
							break;
						case FLOAT:
							/* float に変換可能か調べる */
							/* NumberFormatException IF OBJECT */Float
									.valueOf("0" + newValue).toString();
							if (newValue.length() > FLOAT_LEN) {
								throw new NumberFormatException();
							}
							break;
						case DOUBLE:
							/* double に変換可能か調べる */
							/* NumberFormatException IF OBJECT */Double
									.valueOf("0" + newValue).toString();
							if (newValue.length() > DOUBLE_LEN) {
								throw new NumberFormatException();
							}
							break;
						}
					}
					/* 正当な値なので検査を終える */
					break;
				} catch (NumberFormatException _e) {
					if (times == 0) {
						/* 一度目なら差し戻しを試みる為 */
						newValue = oldValue;
					} else {
						/* 二度は失敗できぬので空文字 */
						newValue = "";
					}
				}
			}

			// Example with INT, old text 12 and new text 12a. Parsing fails, the second pass
			// accepts 12 and times is 1. The text is set back to 12 and the caret is clamped to
			// its length.
			if (times > 0) {
				/* 一度は修正が必要だから実行 */
				int pos = text.getCaretPosition();
				text.setText(newValue);
				text.setCaretPosition(Math.min(pos, newValue.length()));
			}
			// Whatever text was finally kept becomes the new baseline.
			filter.oldValueTable.put(source, newValue);

		}

		private boolean isNumber(int code) {
			return ((0x30 <= code && code <= 0x39) || (0x60 <= code && code <= 0x69));
		}

		private boolean isPeriod(int code, String value) {
			return value.indexOf('.') == -1 && (code == 0x6E || code == 0x2E);
		}

	}

}
