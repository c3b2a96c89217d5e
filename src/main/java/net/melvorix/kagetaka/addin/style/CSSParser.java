/*
 * Turns CSS text into Style objects one rule block at a time, and stays tolerant of broken input
 * by reporting a warning and skipping to the next ";" or the end of the block. The outer class
 * chooses the input encoding, handles the @charset, @media, @page and unknown at-rules, and
 * assembles selector text. The nested CSSReader wraps a StreamTokenizer, sorts tokens into words,
 * strings and delimiters, and reads declaration blocks. Callers build a parser, call next() until
 * it returns null, and then call close(). The private EOFException carries end of input out of any
 * depth of reading, and next() turns it into null.
 */
package net.melvorix.kagetaka.addin.style;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.Vector;

import net.melvorix.kagetaka.Resource;
import net.melvorix.kagetaka.rendering.Content;
import net.melvorix.kagetaka.rendering.Reporter;
import net.melvorix.kagetaka.util.Charset;

/**
 * 外部 CSS ファイルのパーサ.
 * 問題のある CSS ファイル (syntax エラーを含む etc.)に対して堅牢で、
 * 内容を間違えずに抽出しなければならない。
 */
class CSSParser {

	/**
	 * Bundle name passed to Resource.getMessage for every warning and info message this class
	 * emits.
	 */
	private static final String RESOURCE = "net.melvorix.kagetaka.addin.style.Resources";

	/** 4096 byte を BufferedReader に割り当て. */
	private static final int INPUT_BUFFER = 4096;

	// token type 宣言
	private static final int TT_NOTHING = 0x00;
	/**
	 * Values stored in CSSReader.lastTokenType: TT_EOF at end of input, TT_STRINGS for quoted or
	 * parenthesised text, TT_KEYWORD for a word run, TT_SYNTAX for a single delimiter character.
	 */
	private static final int TT_EOF = 0x01;
	private static final int TT_STRINGS = 0x02;
	private static final int TT_KEYWORD = 0x03;
	private static final int TT_SYNTAX = 0x04;

	// 構文チェック用の区切り記号.
	private static final String[] START_BLOCK = {"{"};
	/**
	 * Each array is passed to isSyntax, which accepts the next token if it equals any element;
	 * END_STYLE lets a declaration end with either ";" or "}".
	 */
	private static final String[] END_BLOCK = {"}"};
	private static final String[] END_PROPERTY = {":"};
	private static final String[] END_LINE = {";"};
	private static final String[] END_STYLE = {"}", ";"};

	/** InputStream. */
	private InputStream is = null;

	/**
	 * @charset による読み直しのために mark しておくストリーム.
	 */
	private BufferedInputStream bis = null;

	/** 現在のエンコーディング. */
	private String encoding = null;

	private CSSReader reader = null;

	/** エラーのレポート先. */
	private Reporter reporter = null;

	/** CSS を含む Content (報告先と URL の基準). */
	private Content content = null;

	/**
	 * エンコーディングが確定したかどうか.
	 */
	private boolean commitEncoding = false;

	// 現在の @media の範囲
	private int media = 0;

	private Style style = null;

	/**
	 * 今処理をしている token。
	 */
	private String token = null;
	/**
	 * Lower-cased copy used to match at-rule names without regard to case, while token keeps the
	 * original text for messages.
	 */
	private String tokenLC = null;

	/**
	 * セレクタを組み立てるためのバッファ。
	 */
	private StringBuffer sb = new StringBuffer();

	/**
	 * These flags decide where spaces go while a selector is rebuilt: a space is added only
	 * between two non-delimiter tokens, so "div","p" becomes "div p" and "div",">","p" becomes
	 * "div>p".
	 */
	private boolean beforeSyntax = false;
	private boolean nowSyntax = false;

	/**
	 * セレクタを一時的に保持。
	 */
	private Selector selector = null;

	/**
	 * コンストラクタ.
	 * @param data CSS source
	 */
	public CSSParser(Reporter reporter, Content content, String data) {
		this.reporter = reporter;
		this.content = content;
		// @charset は意味無し
		this.reader = new CSSReader(reporter, content,
				new BufferedReader(
				new StringReader(data)));
		// A String source has no byte encoding, so any @charset rule is ignored from the start.
		this.commitEncoding = true;
	}

	/**
	 * コンストラクタ.
	 * @param is  InputStream
	 * @param encoding  記録されたエンコーディング
	 */
	public CSSParser(Reporter reporter, Content content, InputStream is, String encoding) {
		this.reporter = reporter;
		this.content = content;
		this.is = is;
		this.encoding = encoding;
		BufferedReader br = null;
		// A given encoding is used only if a reader can be built from it; when it is null or
		// unsupported (createBufferedReader has already warned), the code falls back to the marked
		// stream.
		if (encoding != null
		&& (br = createBufferedReader(is, encoding)) != null) {
			this.commitEncoding = true;
		} else {
			// @charset で読み直せるように mark しておく
			// @charset が存在しない場合はデフォルトのエンコーディング
			this.bis = new BufferedInputStream(is, INPUT_BUFFER);
			// The mark covers 4 * 4096 = 16384 bytes, so resetEncoding can rewind only while the
			// reader has consumed no more than that; past that point reset fails and resetEncoding
			// reports it.
			bis.mark(INPUT_BUFFER * 4);
			br = createBufferedReader(bis, Charset.getDefaultEncoding());
		}
		// 以降は Reader だけで作業
		this.reader = new CSSReader(reporter, content, br);
	}

	private BufferedReader createBufferedReader(InputStream is, String encoding) {
		if (encoding != null) {
			try {
				return new BufferedReader(
						new InputStreamReader(is, encoding),
						INPUT_BUFFER);
			} catch (UnsupportedEncodingException e) {
				addWarning("charset.warning.invalid",
						new String[]{encoding}, 0);
				return null;
			}
		} else {
			// "Platform default encoding" を使う
			return new BufferedReader(
					new InputStreamReader(is),
					INPUT_BUFFER);
		}
	}

	/**
	 * 文字列からスタイルを生成する.
	 * !important の宣言は next のスタイルにも入る。
	 * @param text style を構成する文字列
	 * @return 生成したスタイル、失敗した場合は null
	 */
	public static Style valueOf(Reporter reporter, Content content, String text) {
		// The braces make a bare declaration list readable as one block, so "color:red" becomes
		// "{color:red}" for readStyle.
		text = "{" + text + "}";
		CSSReader reader = new CSSReader(reporter, content,
				new BufferedReader(new StringReader(text)));
		// No selector and media 0, so readStyle substitutes its catch-all media value; an end of
		// input inside the block ends in the EOF catch and gives null.
		try {
			// selector も media も無し
			return reader.readStyle(0, null, false);
		} catch (CSSParser.EOFException ee) {
			// nop
		} catch (IOException e) {
			// nop
		}
		return null;
	}

	/**
	 * 次の style を取得する.
	 * ファイルの終わりに達した場合は null を返す。
	 */
	public synchronized Style next() throws IOException {
		// Reads top-level tokens until one rule yields a Style; every path that finds no style
		// loops again, and only end of input leaves the loop.
		try {
		for (;;) {
			if ((this.token = this.reader.readToken(true, true))
					== null)
			{
				// With keyword=true the only null result is a string token, which readToken has
				// already reported and skipped past.
				continue;
			}
			this.tokenLC = this.token.toLowerCase();
			// The charset name is read with keyword=false, so either a quoted string or a bare
			// word is accepted; a delimiter there is reported and skipped.
			if (tokenLC.compareTo("@charset") == 0)
			{
				// エンコーディングが未確定の場合のみ反映する
				if ((this.token = this.reader.readToken(false, true))
						!= null)
				{
					// isSyntax consumes the ";"; the encoding changes only if nothing other than
					// @charset has been seen yet.
					if (this.reader.isSyntax(END_LINE)
							&& this.commitEncoding == false)
					{
						this.resetEncoding(this.token);
					}
				}
			} else {
				// 以降 @charset は無効
				if (this.commitEncoding == false) {
					// The first token that is not @charset fixes the encoding, so a later @charset
					// is read but never applied.
					this.commitEncoding = true;
				}

				if (tokenLC.compareTo("@media") == 0)
				{
					// A non-zero media means an @media block is already open; nested ones are
					// discarded whole with a warning.
					if (this.media != 0) {
						// @media のネストは読み飛ばす
						this.reader.skipNextBlock(
								"cssparser.warning.nestedmedia", null);
					} else {
						// Reads a comma-separated name list, for example "screen, print {" gives
						// {"screen","print"} with "{" pushed back, lowercases it and converts it;
						// a result of 0 means no usable media.
						if ((this.media = Style.convertMedia(
							toLowerCase(reader.getList(true, true)))) == 0) {
							// 不正な media
							reader.skipNextBlock(
								"cssparser.warning.invalidmedia", null);
						} else {
							// The list must be followed by "{"; media then stays set until the
							// matching top-level "}" clears it.
							if ((this.token = this.reader.readToken(true, true))
							== null) {
								this.media = 0;
							} else if (token.compareTo("{") != 0) {
								// ブロックを読み飛ばす
								reader.skipNextBlock(
									"cssparser.warning.invalidposition",
									reader.lastToken);
								// media の範囲から抜ける
								this.media = 0;
							}
						}
					}
				} else if (tokenLC.compareTo("@import") == 0) {
					if ((this.token = this.reader.readToken(false, true))
							!= null)
					{
						if (this.reader.isSyntax(END_LINE)) {
							this.importStyle(this.token);
						}
					}
				} else if (this.tokenLC.compareTo("@page") == 0) {
					// @page takes no selector; readStyle returns null if "{" does not follow, and
					// the loop goes on.
					if ((this.style = reader.readStyle(
							this.media, null, true)) != null) {
						return this.style;
					}
				} else if (tokenLC.startsWith("@")) {
					// 未知の @ ルールは読み飛ばす
					this.reader.skipNextBlock(
							"cssparser.warning.unknown", this.token);
				} else if (tokenLC.compareTo("}") == 0) {
					// At top level a "}" can only close an @media block; outside one it is
					// reported and skipped.
					if (this.media == 0) {
						// media が設定されていない
						this.reader.moveNextLine(
								"cssparser.warning.invalidposition",
								this.token);
					} else {
						this.media = 0;
					}
				} else {
					// A delimiter where a selector should start is pushed back so skipNextBlock
					// sees it, and then everything through the next {...} block is discarded.
					if (this.reader.lastTokenType == TT_SYNTAX) {
						// 変な token が出現したらブロックごと無視。
						reader.pushBack();
						this.reader.skipNextBlock("cssparser.warning.invalidposition",
								this.reader.lastToken);
					} else {
						// "{" までをセレクタとして組み立てる。
						this.reader.pushBack();
						// Starts as true so that no space is put before the first selector token.
						this.beforeSyntax = true;
						for (;;) {
							// Strings come back as null here, but their text remains in lastToken,
							// and that field is what gets appended below.
							this.token = this.reader.readToken(true, false);
							if (this.token != null
							&& this.token.compareTo("{") == 0) {
								break;
							}
							// String tokens count as non-delimiters, so they get a space before
							// them like words do.
							this.nowSyntax = this.reader.lastTokenType == TT_SYNTAX;
							if (this.beforeSyntax == false
							&& this.nowSyntax == false) {
								this.sb.append(' ');
							}
							this.sb.append(this.reader.lastToken);
							this.beforeSyntax = this.nowSyntax;
						}
						// "{" は readStyle で読む
						reader.pushBack();
						// An empty buffer produces a style without a selector.
						if (this.sb.length() > 0) {
							this.token = this.sb.toString();
							// The buffer is cleared before parsing so that a failed selector
							// leaves nothing behind for the next rule.
							this.sb.setLength(0);
							try {
								this.selector = new Selector(this.token);
							} catch (ParseException e) {
								// The parse message is reported with the reader's current line,
								// and the rule's block is then dropped with no further warning.
								report(this.reporter, this.content, 7, e.getMessage(),
										this.reader.lineNumber);
								reader.skipNextBlock(null, null);
								continue;
							}
						} else {
							this.selector = null;
						}
						// readStyle reads the "{" that was pushed back above; a null result sends
						// the loop on to the next rule.
						if ((this.style = reader.readStyle(
								this.media, this.selector, false)) != null) {
							return this.style;
						} 
					}
				}
			}
		} // end for token loop
		} catch (CSSParser.EOFException ee) {
			// 終わりは null で表される。
			return null;
		}
	} // end method next

	/**
	 * @charset で指定されたエンコーディングでストリームを読み直す.
	 * @throws IOException
	 */
	private void resetEncoding(String charset)
		throws IOException
	{
		if (charset == null) {return;}
		// The line is taken before the reader is replaced, because the new reader's line count
		// starts over.
		int lineno = this.reader.lineno();
		String encoding = Charset.toEncoding(charset);
		// Charset.toEncoding returning null means the @charset name is not recognised, and the
		// current reader is kept.
		if (encoding == null) {
			addWarning("charset.warning.invalid",
					new String[] {charset}, lineno);
			return;
		}
		try {
			// Reached only while commitEncoding is false, which happens only on the marked-stream
			// path, so bis is set here.
			this.bis.reset();
			// The new reader starts from the beginning of the stream; next() keeps looping on it
			// and reads the @charset rule again, and that rule is now ignored.
			this.reader = new CSSReader(
				this.reporter,
				this.content,
				createBufferedReader(this.bis, encoding));
		} catch (IOException e) {
			addWarning("charset.warning.reset",
					new String[] {charset}, lineno);
			return;
		}
		// The encoding fields change only after the rewind has succeeded, so a failed reset leaves
		// the old encoding in use.
		this.encoding = encoding;
		this.commitEncoding = true;
		report(this.reporter, this.content, 3,
				Resource.getMessage(RESOURCE, "charset.info.encoding", new String[]{encoding}),
				lineno);
	}

	private void importStyle(String url) {
		// @import は未対応
	}

	/**
	 * 現在のエンコーディングを取得する.
	 */
	public String getEncoding() {
		return this.encoding;
	}

	/**
	 * 入力ストリームを閉じる.
	 */
	public void close() {
		// Each close has its own try so that a failure on bis still lets is be closed; both
		// failures go through addWarning.
		try {
		if (this.bis != null) {
			this.bis.close();
		}
		} catch (IOException ee) {
			addWarning("cssparser.warning.stream.close",
					new String[] {ee.toString()}, 0);
		}
		try {
		if (this.is != null) {
			this.is.close();
		}
		} catch (IOException e) {
			addWarning("cssparser.warning.stream.close",
					new String[] {e.toString()}, 0);
		}
	} // end method close

	/**
	 * Looks up the message for key with args in RESOURCE and reports it at level 7.
	 */
	private void addWarning(String key, String[] args, int lineNumber) {
		report(this.reporter, this.content, 7,
				Resource.getMessage(RESOURCE, key, args), lineNumber);
	}

	/**
	 * 報告する. reporter が null なら何もしない.
	 */
	private static void report(Reporter reporter, Content content, int level,
			String message, int lineNumber) {
		// Every message from this class goes out with the fixed code 501 and the source name
		// "CSSParser".
		if (reporter != null) {
			reporter.report(501, level, 0, content, lineNumber, 0, "CSSParser", message);
		}
	}

	/**
	 * Lowercases the array in place and returns the same array; a null list, which getList gives
	 * for an empty list, passes through unchanged.
	 */
	private static String[] toLowerCase(String[] list) {
		if (list != null) {
			for (int i = 0; i < list.length; i++) {
				list[i] = list[i].toLowerCase();
			}
		}
		return list;
	}

	/**
	 * CSS のエスケープを展開する. "\41 " や "\41" は 'A'、"\;" は ';'.
	 * @param s 対象文字列
	 * @param start 開始位置
	 * @param end 終了位置
	 * @param string 引用符の中なら true (エスケープした改行を取り除く)
	 */
	static String unescape(String s, int start, int end, boolean string) {
		// Fast path: with no backslash from start onward, the range is returned unchanged.
		if (s.indexOf('\\', start) < 0) {
			return s.substring(start, end);
		}
		StringBuffer sb = new StringBuffer();
		for (int i = start; i < end; i++) {
			char ch = s.charAt(i);
			// A backslash in the last position has nothing to escape and is kept as it is.
			if (ch != '\\' || i + 1 >= end) {
				sb.append(ch);
				continue;
			}
			ch = s.charAt(++i);
			int j = i;
			// 1 to 6 hex digits and one optional white space
			while (j < end && j < i + 6 && Character.digit(s.charAt(j), 16) >= 0) {
				j++;
			}
			if (j > i) {
				sb.append((char) Integer.parseInt(s.substring(i, j), 16));
				if (j < end && Character.isWhitespace(s.charAt(j))) {
					j++;
				}
				// Set one less than j because the loop's i++ moves to the first character not
				// consumed.
				i = j - 1;
			} else if (ch == '\n' && string) {
				// 文字列の継続行
			} else {
				// A non-hex escaped character is kept literally, so "\;" becomes ";".
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * StreamTokenizer を使って CSS を token 単位で読み込む.
	 * 1 token だけ push-back できる。
	 */
	private static class CSSReader {
		private Reporter reporter = null;
		private Content content = null;
		/**
		 * Switched between two syntax tables: initTokenizerEndText outside strings, and
		 * initTokenizerStartText plus one ordinary terminator inside quotes or parentheses.
		 */
		private StreamTokenizer tokenizer = null;
		/**
		 * One-token replay flag: the next readToken returns lastToken again without touching the
		 * tokenizer, so a second pushBack before a read adds nothing.
		 */
		private boolean pushBack = false;
		private String lastToken = null;
		/**
		 * Not changed by a replay, so after pushBack it still describes the token being replayed.
		 */
		private int lastTokenType = TT_NOTHING;
		/**
		 * Line of the last token read, returned by lineno() for messages and for resetEncoding.
		 */
		private int lineNumber = 0;
		
		/**
		 * 作業用の token.
		 */
		private String token = null;


		/**
		 * コンストラクタ.
		 * @param reporter エラーのレポート先
		 * @param br 読み込み元
		 */
		private CSSReader(Reporter reporter, Content content, BufferedReader br) {
			this.reporter = reporter;
			this.content = content;
			this.tokenizer = new StreamTokenizer(br);
			// Every char starts as a word char, then the delimiters are marked. The quotes are
			// ordinary, so strings are assembled by hand in readToken.
			this.tokenizer.resetSyntax();
			this.tokenizer.wordChars(0, 65535);
			// Marks the delimiters, whitespace and quote characters on top of the all-word table.
			this.initTokenizerEndText();
			// Line ends come through as whitespace, not as tokens, while the tokenizer keeps
			// counting lines.
			this.tokenizer.eolIsSignificant(false);
			this.tokenizer.slashSlashComments(false);
		}

		/** 文字列の中では区切り記号と空白も文字として扱う. */
		private void initTokenizerStartText() {
			// Inside a string the delimiters and whitespace become word characters, so a whole run
			// such as "a b;c" arrives as one word token.
			this.tokenizer.wordChars((int) ';', (int) ';');
			this.tokenizer.wordChars((int) '{', (int) '{');
			this.tokenizer.wordChars((int) '}', (int) '}');
			this.tokenizer.wordChars((int) ',', (int) ',');
			this.tokenizer.wordChars((int) '/', (int) '/');
			this.tokenizer.wordChars((int) '(', (int) '(');
			this.tokenizer.wordChars((int) '>', (int) '>');
			this.tokenizer.wordChars((int) '+', (int) '+');
			// The same whitespace ranges that initTokenizerEndText makes whitespace, turned back
			// into word characters.
			this.tokenizer.wordChars((int) 0x09, (int) 0x10);
			this.tokenizer.wordChars((int) 0x12, (int) 0x13);
			this.tokenizer.wordChars((int) ' ', (int) ' ');
			this.tokenizer.wordChars((int) '"', (int) '"');
			this.tokenizer.wordChars((int) '\'', (int) '\'');
			this.tokenizer.slashStarComments(false);
		}

		/** 文字列の外の設定に戻す. */
		private void initTokenizerEndText() {
			this.tokenizer.ordinaryChar((int) ';');
			this.tokenizer.ordinaryChar((int) '{');
			this.tokenizer.ordinaryChar((int) '}');
			this.tokenizer.ordinaryChar((int) ',');
			this.tokenizer.ordinaryChar((int) '/');
			this.tokenizer.ordinaryChar((int) '(');
			this.tokenizer.ordinaryChar((int) '>');
			this.tokenizer.ordinaryChar((int) '+');
			this.tokenizer.whitespaceChars((int) 0x09, (int) 0x10);
			this.tokenizer.whitespaceChars((int) 0x12, (int) 0x13);
			this.tokenizer.whitespaceChars((int) ' ', (int) ' ');
			this.tokenizer.ordinaryChar((int) '"');
			this.tokenizer.ordinaryChar((int) '\'');
			// Outside parentheses ")" is a word character, so a stray ")" joins the neighbouring
			// word.
			this.tokenizer.wordChars((int) ')', (int) ')');
			// CSS comments outside strings are dropped by the tokenizer; "//" is not a comment.
			this.tokenizer.slashStarComments(true);
		}

		/**
		 * "{" から "}" までのスタイル定義を読み込む.
		 * "{" で始まらない場合は null を返す。
		 */
		private Style readStyle(
				int media,
				Selector selector,
				boolean page)
			throws IOException, CSSParser.EOFException
		{
			// The line where the block starts is passed to Style and to any !important twin.
			int toplineno = this.tokenizer.lineno();
			// ":" is ordinary only while a block is being read, so outside blocks "a:hover" stays
			// one word; it goes back to a word character on both return paths.
			this.tokenizer.ordinaryChar((int) ':');
			if (this.isSyntax(CSSParser.START_BLOCK) == false) {
				this.tokenizer.wordChars((int) ':', (int) ':');
				return null;
			}
			String name = null;
			String[] values = null;
			// A media of 0 is replaced by 0xFFFFFF for the style.
			Style style = new Style(
					this.reporter,
					this.content,
					toplineno,
					0,
					(media != 0) ?
							media : 0xFFFFFF,
					selector,
					page);
			for (;;) {
				// A null here is a string where a property name was expected; readToken has
				// already warned and skipped to ";".
				if ((this.token = this.readToken(true, true)) == null) {
					continue;
				}
				if (this.token.compareTo("}") == 0) {
					break;
				}
				// セミコロンを許容
				if (this.token.compareTo(";") == 0) {
					// Stray semicolons, as in "color:red;;", are passed over.
					continue;
				}
				// プロパティ名の位置に区切り記号が来た場合は読み飛ばす
				if (this.lastTokenType == TT_SYNTAX) {
					// moveNextLine consumes up to the next ";", or stops before a "}" so the loop
					// can close the block.
					this.moveNextLine("cssparser.warning.invalidposition", this.token);
					continue;
				}
				// property の場合、次に ":" があるか check
				name = this.token;
				// On failure isSyntax has already warned and skipped; if it stopped at "}", that
				// token is pushed back and the next read ends the block.
				if (this.isSyntax(END_PROPERTY) == false) {
					continue;
				}
				// Reads value tokens up to the first delimiter other than "," and pushes it back,
				// so "margin: 0 auto;" gives {"0","auto"} and isSyntax then sees ";".
				values = this.getList(false, false);
				if (this.isSyntax(END_STYLE) == false) {
					continue;
				}
				// null means an empty value such as "color: ;", and the property is dropped. An
				// !important declaration also goes to the block's important twin (style.next),
				// which the manager applies after the normal rules.
				if (values != null) {
					// stripImportant returning a different array means the declaration carried
					// !important.
					String[] v = Value.stripImportant(values);
					style.initProperties(name, v);
					if (v != values) {
						// The twin is made only once per block, on the first !important
						// declaration, and gets the same line, media and page flag plus a copy of
						// the selector.
						if (style.next == null) {
							style.next = new Style(this.reporter, this.content, toplineno, 0,
									style.getMedia(),
									(selector != null) ? selector.copy() : null, page);
						}
						style.next.initProperties(name, v);
					}
				}
				// this.token is now the delimiter isSyntax just matched, so a "}" ends the block
				// here.
				if (this.token.compareTo("}") == 0) {
					break;
				}
			}
			this.tokenizer.wordChars((int) ':', (int) ':');
			return style;
		}

		/**
		 * 次の token を取得。<br>
		 * @param keyword true なら区切り記号を返し、false なら文字列を返す
		 * @param error 返さない token が来た場合に警告して読み飛ばすかどうか
		 */
		private String readToken(boolean keyword, boolean error)
			throws IOException, CSSParser.EOFException
		{
			// A replay returns lastToken whatever its type, even where this call's keyword flag
			// would have filtered it.
			if (this.pushBack == true) {
				this.pushBack = false;
				return this.lastToken;
			}
			String returnToken = null;
			switch (this.tokenizer.nextToken()) {
			case StreamTokenizer.TT_WORD:
				returnToken = this.lastToken = this.tokenizer.sval;
				this.lastTokenType = TT_KEYWORD;
				this.lineNumber = this.tokenizer.lineno();
				break;
			// End of input always throws and never returns null, so callers can treat null as a
			// filtered token.
			case StreamTokenizer.TT_EOF:
				this.lastToken = null;
				this.lastTokenType = TT_EOF;
				this.lineNumber = this.tokenizer.lineno();
				throw new CSSParser.EOFException();
			default:
				// 0x22 '"' / 0x27 '\'' / 0x28 '('
				if (this.tokenizer.ttype == (int) '"'
				|| this.tokenizer.ttype == (int) '\''
				|| this.tokenizer.ttype == (int) '(') {
					this.lineNumber = this.tokenizer.lineno();
					StringBuffer sb = new StringBuffer();
					int start = this.tokenizer.ttype;
					boolean escape = false;
					int length = 0;
					// Inside, the quotes are word chars and only the terminator is ordinary: the
					// same quote, or ')' for '('. initTokenizerEndText swaps them back; outside
					// parentheses ')' is a word char.
					int end = (start == 0x28) ? ')' : start;
					this.initTokenizerStartText();
					this.tokenizer.ordinaryChar(end);
					if (start == 0x28) {
						// Parentheses are kept around the text, so "(a.png)" stays recognisable
						// for getList, while quotes are dropped: "'x'" gives x.
						sb.append('(');
					}
					for (;;) {
						switch (this.tokenizer.nextToken()) {
						case StreamTokenizer.TT_EOF:
							this.lastToken = null;
							this.lastTokenType = TT_EOF;
							this.lineNumber = this.tokenizer.lineno();
							throw new CSSParser.EOFException();
						case (int) '"':
						case (int) '\'':
						// Only the terminator set ordinary above arrives here, because the other
						// quote characters and ")" are word characters in string mode.
						case (int) ')':
							// エスケープされた終端文字は文字列に含める
							if (escape) {
								sb.append((char) this.tokenizer.ttype);
								escape = false;
								continue;
							}
							if (start == 0x28) {
								sb.append(')');
							}
							this.initTokenizerEndText();
							this.lastToken = sb.toString();
							this.lastTokenType = TT_STRINGS;
							// Callers that want strings get the text; callers that want delimiters
							// get null, after a warning and a skip when error is set, while
							// lastToken keeps the text for them.
							if (keyword == false) {
								returnToken = this.lastToken;
								return returnToken;
							}
							if (error == true) {
								this.moveNextLine(
									"cssparser.warning.invalidstrings",
									this.lastToken);
							}
							return returnToken;
						default:
							String value = this.tokenizer.sval;
							// ordinary char の場合 sval は取れない
							if (value == null) {
								// Ordinary characters such as ":", made ordinary by readStyle,
								// have no sval and are turned back into text here.
								value = String.valueOf((char) this.tokenizer.ttype);
							}
							length = value.length();
							// 末尾が '\' でエスケープ中かどうかを判定
							for (int i = 0; i < length; i++) {
								if (escape) {
									escape = false;
								} else if (value.charAt(i) == '\\') {
									escape = true;
								}
							}
							sb.append(value);
							break;
						}
					}
				} else {
					// Delimiters are returned only when keyword is true; otherwise they yield
					// null, with a warning and a skip to ";" when error is set.
					this.lastToken = String.valueOf((char) this.tokenizer.ttype);
					this.lastTokenType = TT_SYNTAX;
					this.lineNumber = this.tokenizer.lineno();
					if (keyword == true) {
						returnToken = this.lastToken;
					} else if (error == true) {
						this.moveNextLine(
								"cssparser.warning.invalidposition",
								this.lastToken);
					}
				}
			}
			return returnToken;
		} // end method readToken

		/**
		 * 最後の token を push-back.
		 * 1 回分のみ。
		 */
		private void pushBack() {
			this.pushBack = true;
		}
		private int lineno() {
			return this.lineNumber;
		}
	
		/**
		 * 次の token が指定された区切り記号のいずれかかどうかを返す。
		 * 違う場合は警告して読み飛ばす。
		 * @return 指定された区切り記号と同じか否か
		 * @param syntax 比較対象
		 */
		private boolean isSyntax(String[] syntax) throws IOException, CSSParser.EOFException {
			// A null token is a string that readToken has already reported and skipped past.
			if ((this.token = this.readToken(true, true)) == null) {
				return false;
			}
			if (this.lastTokenType == TT_SYNTAX) {
				for (int i = 0; i < syntax.length; i++) {
					if (syntax[i].compareTo(this.token) == 0) {
						return true;
					}
				}
			}
			// moveNextLine re-reads the pushed-back ";" or "}", so a ";" is consumed and a "}" is
			// left for the enclosing block.
			if (this.lastTokenType == TT_SYNTAX
			&& (this.token.compareTo(";") == 0 || this.token.compareTo("}") == 0)) {
				// The delimiter is read again by moveNextLine.
				this.pushBack();
			}
			this.moveNextLine("cssparser.warning.invalidposition",
					this.token);
			return false;
		}

		/**
		 * ";" か "}" か、ネストした {} の終わりまで読み捨てる。
		 * key が null の場合は出力なし
		 */
		private void moveNextLine(String key, String args)
			throws IOException, CSSParser.EOFException
		{
			if (key != null) {
			this.addWarning(key,
					(args != null) ? new String[] {args} : null,
					this.tokenizer.lineno());
			}
			for (;;) {
				// Strings come back as null and are passed over; only delimiters steer the skip.
				if ((this.token = this.readToken(true, false)) == null) {
					continue;
				}
				if (this.token.compareTo(";") == 0) {
					return;
				}
				if (this.token.compareTo("}") == 0) {
					// 外側のブロックの終わりとして残す
					this.pushBack();
					return;
				}
				if (this.token.compareTo("{") == 0) {
					// Counts nesting depth so that "{ a { } }" is discarded whole, returning after
					// the matching "}" has been consumed.
					int level = 1;
					for (;;) {
						if ((this.token = this.readToken(true, false)) == null) {
							continue;
						}
						if (this.token.compareTo("{") == 0) {
							level += 1;
						} else if (this.token.compareTo("}") == 0) {
							level -= 1;
							if (level == 0) {return;}
						}
					}
				}
			}
		} // end method moveNextLine

		/**
		 * 次の {} までを読み捨てる。
		 */
		private void skipNextBlock(String key, String args)
			throws IOException, CSSParser.EOFException 
		{
			if (key != null) {
			this.addWarning(key,
					(args != null) ? new String[] {args} : null,
					this.tokenizer.lineno());
			}
			// Everything before the next "{" is discarded, including any ";" or "}".
			for (;;) {
				if ((this.token = this.readToken(true, false)) == null) {
					continue;
				}
				if (this.token.compareTo("{") == 0) {
					break;
				}
			}
			// The "{" is pushed back so that moveNextLine enters its nested-block branch and
			// consumes the whole block.
			this.pushBack();
			this.moveNextLine(null, null);
		} // end method skipNextBlock

		/**
		 * token のリストを読み込む。
		 * @param commaSep カンマ区切りで扱うなら true
		 */
		private String[] getList(boolean commaSep, boolean rightAway)
			throws IOException, CSSParser.EOFException
		{
			Vector list = new Vector();
			boolean nowcomma = false;
			int beforeType = TT_NOTHING;
			search:
			for (;;) {
				// With rightAway every token is read as a keyword; in comma mode delimiters are
				// wanted only after an item; in value mode strings come through and delimiters
				// come back as null.
				this.token = this.readToken(
						rightAway == true ?
							true : commaSep == true ?
							nowcomma == true : false,
						false);
				if (this.token == null) {
					// In value mode a null is a delimiter still held in lastToken, and it is taken
					// as the token so the check below can stop on it.
					if (commaSep == false && rightAway == false) {
						this.token = this.lastToken;
					} else {
						break search;
					}
				}
				if (commaSep == true) {
					if (nowcomma == true) {
						if (this.token.compareTo(",") == 0) {
							// reset
							nowcomma = false;
							continue search;
						} else {
							break search;
						}
					}
					nowcomma = true;
				} else if (this.lastTokenType == TT_SYNTAX &&
						this.token.compareTo(",") != 0) {
					break search;
				}
				// "url" "(a.png)" and "rgb" "(0, 0, 0)" are one value
				if (this.lastTokenType == TT_STRINGS && beforeType == TT_KEYWORD
						&& this.token.startsWith("(")) {
					list.setElementAt(list.lastElement() + this.token, list.size() - 1);
				} else {
					list.addElement(this.token);
				}
				beforeType = this.lastTokenType;
			} // end loop
			// リストに含めなかった最後の token を戻す
			this.pushBack();
			if (list.size() == 0) {
				// Null signals an empty list, as in "color: ;", and readStyle then drops that
				// property.
				return null;
			}
			String[] values = new String[list.size()];
			list.copyInto(values);
			return values;
		} // end method getList

		private void addWarning(String key, String[] args, int lineNumber) {
			report(this.reporter, this.content, 7,
					Resource.getMessage(RESOURCE, key, args), lineNumber);
		}

	} // end internal class `CSSReader`.

	/**
	 * Checked exception used only to carry end of input up to next() and valueOf, which turn it
	 * into null.
	 */
	private static class EOFException extends Exception {
	}
} // end class
