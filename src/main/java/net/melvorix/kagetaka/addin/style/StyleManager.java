/*
 * Keeps the screen rules of one document's style sheets and applies the matching ones to each
 * start token. addStyle feeds parsed rules into two lists in source order: the normal declarations
 * and their !important parts. changeStatus later runs both lists, together with the token's style
 * attribute, against the same Status in cascade order.
 */
package net.melvorix.kagetaka.addin.style;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import net.melvorix.kagetaka.rendering.Content;
import net.melvorix.kagetaka.rendering.Document;
import net.melvorix.kagetaka.rendering.Reporter;
import net.melvorix.kagetaka.rendering.Status;
import net.melvorix.kagetaka.token.Attribute;
import net.melvorix.kagetaka.token.StartToken;
import net.melvorix.kagetaka.token.TokenTypes;

/**
 * 1 ドキュメントのスタイルシートを保持し、スタートトークンに適用する。
 */
class StyleManager extends net.melvorix.kagetaka.addin.StyleManager {

	/** 画面のメディア */
	private static final int MEDIA_SCREEN = 0x80;

	/** レポート先 */
	private Reporter reporter;
	/** 規則 (出現順) */
	private Vector rules = new Vector();
	/** 規則の !important の宣言 (出現順) */
	private Vector importantRules = new Vector();

	StyleManager(Reporter reporter) {
		this.reporter = reporter;
	}

	public void addStyle(Content content, InputStream is, String encode)
		throws IOException
	{
		// The parser is closed even when reading fails, and the IOException still reaches the
		// caller.
		CSSParser parser = new CSSParser(reporter, content, is, encode);
		try {
			add(parser);
		} finally {
			parser.close();
		}
	}

	public void addStyle(Content content, String doc) {
		try {
			add(new CSSParser(reporter, content, doc));
		} catch (IOException e) {
			// a string is read whole
		}
	}

	private void add(CSSParser parser) throws IOException {
		Style style;
		while ((style = parser.next()) != null) {
			// @page, rules without a selector and rules of other media take no part in the layout
			if (style.isPage() || style.getSelector() == null
					|| (style.getMedia() & MEDIA_SCREEN) == 0) {
				continue;
			}
			// A rule's !important declarations go into a second list in step with the rule, so
			// both lists keep the same source order.
			rules.addElement(style);
			if (style.next != null) {
				importantRules.addElement(style.next);
			}
		}
	}

	public void changeStatus(Document doc, StartToken start, Status status) {
		boolean block = TokenTypes.isBlockEx(start.getType());
		Attribute attribute = start.getAttribute();
		Style inline = null;
		if (attribute != null && attribute.getBaseStyle() != null) {
			// The style attribute is parsed anew on every call, with the document's content as the
			// context for reports.
			inline = CSSParser.valueOf(reporter, doc.content, attribute.getBaseStyle());
		}
		apply(rules, start, block, status);
		if (inline != null) {
			inline.changeStatus(block, status);
		}
		apply(importantRules, start, block, status);
		if (inline != null && inline.next != null) {
			inline.next.changeStatus(block, status);
		}
	}

	/**
	 * 一致するスタイルを詳細度の低い順、同じなら出現順に適用する。
	 */
	private void apply(Vector list, StartToken start, boolean block, Status status) {
		int size = list.size();
		// The arrays are sized for the case where every rule matches; only the first n entries are
		// filled and used.
		Style[] matched = new Style[size];
		int[] keys = new int[size];
		int n = 0;
		for (int i = 0; i < size; i++) {
			Style style = (Style) list.elementAt(i);
			// A negative key means no match. Example: keys A=10, B=1, C=10 in source order sort to
			// B, A, C, because C stops behind A on the equal key.
			int key = style.getSelector().match(start);
			if (key < 0) {
				continue;
			}
			// insertion sort that keeps the source order of equal keys
			int j = n++;
			for (; j > 0 && keys[j - 1] > key; j--) {
				matched[j] = matched[j - 1];
				keys[j] = keys[j - 1];
			}
			matched[j] = style;
			keys[j] = key;
		}
		for (int i = 0; i < n; i++) {
			matched[i].changeStatus(block, status);
		}
	}
}
