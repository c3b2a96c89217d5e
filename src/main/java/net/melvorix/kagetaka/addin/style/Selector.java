/*
 * Parses a selector string into linked Operator objects and tests StartTokens against them. The
 * constructor scans the text once and splits it at delimiters. Each ',' closes one alternative,
 * which is appended to the nextOperator list that starts at operator and ends at lastOperator.
 * Each '>', '+' or blank wraps the simple selector built so far as the nestedOperator of a new
 * one, so each list entry is the rightmost simple selector and its chain runs leftward. match
 * tries every alternative; each Operator checks its own type, classes and IDs, then hands the
 * parent or earlier sibling token to its nested Operator.
 */
package net.melvorix.kagetaka.addin.style;

import java.text.ParseException;

import net.melvorix.kagetaka.Resource;
import net.melvorix.kagetaka.token.Attribute;
import net.melvorix.kagetaka.token.StartToken;
import net.melvorix.kagetaka.token.TokenTypes;

/**
 * セレクタ。"," で区切った選択肢を、右端の単純セレクタから順に照合する。
 */
class Selector{

	/**
	 * Bundle name passed to Resource.getMessage for the ParseException messages.
	 */
	private static final String RESOURCE = "net.melvorix.kagetaka.addin.style.Resources";

	/** このセレクタを持つスタイル */
	Style style;

	/**
	 * Head of the alternatives list; it stays null when the selector text is null, empty or all
	 * blanks, and then match returns 0.
	 */
	private Operator operator=null;
	/**
	 * Tail of the same list, kept so each new alternative is appended without walking the list.
	 */
	private Operator lastOperator=null;

	private Selector(){
	}

	/**
	 * 同じ選択肢を持つ別のセレクタ (!important の宣言を持つ別のスタイル用)
	 */
	Selector copy(){
		Selector selector=new Selector();
		selector.operator=operator;
		selector.lastOperator=lastOperator;
		return selector;
	}

	/**
	 * Scans character by character; lastCh holds the delimiter that opened the current fragment (0
	 * for the element-name part) and lastIndex holds where it starts, so each fragment is stored
	 * when the next delimiter arrives. Example 'div.a > p': 'div' is set at the '.', class 'a' at
	 * the blank, then '>' makes div.a the nested PARENT part of a new Operator that receives 'p'.
	 */
	Selector(String selectorText) throws ParseException{
		if (selectorText==null) return;
		int len=selectorText.length();
		if (len==0) return;

		int i=0;
		char ch;

		// Skips leading blanks; an all-blank selector returns here.
		while (selectorText.charAt(i)==' '){
			if (++i>=len) return;
		}

		// 各フラグメント解析
		Operator op=new Operator(null);
		char lastCh=0;
		int lastIndex=i;
		LOOP:
		for (; i<=len; i++){
			// 現在の文字
			if (i<len) ch=selectorText.charAt(i);
			else ch=' ';	// 最後だけ半角スペース

			switch (ch){
			case ' ':	// Blank
			case '.':	// Class
			case ':':	// Pseudo-Class
			case '#':	// ID
			case '[':	// Attribute
			case '>':	// 子
			case '+':	// 兄
			case ',':	// 並列
				switch (lastCh){
				case 0:
					// An empty name, as in '.a' or '#b', means any element type.
					if (lastIndex==i) op.targetType=Operator.ALL;
					else{
						// 名前単体解析
						String name=selectorText.substring(lastIndex, i);
						if (name.compareTo("*")==0) op.targetType=Operator.ALL;
						else{
							// Element names are looked up as NAME+"_START" (TagParser upper-cases). -1
							// means unknown, and the error offset is the delimiter position.
							op.targetType=TokenTypes.getType(name.toUpperCase()+"_START");
							if (op.targetType==-1) throw new ParseException(Resource.getMessage(RESOURCE, "selector.error.unknowntarget", new String[]{name}), i);
						}
					}
					break;
				case '.':
					op.addClass(selectorText.substring(lastIndex, i));
					break;
				case ':':
					String pseudo=selectorText.substring(lastIndex, i);
					if (pseudo.compareTo("first-child")==0) op.pseudoClasses |= Operator.FIRST_CHILD;
					else if (pseudo.compareTo("link")==0) op.pseudoClasses |= Operator.LINK;
					else if (pseudo.compareTo("visited")==0) op.pseudoClasses |= Operator.VISITED;
					else if (pseudo.compareTo("hover")==0) op.pseudoClasses |= Operator.HOVER;
					else if (pseudo.compareTo("active")==0) op.pseudoClasses |= Operator.ACTIVE;
					else if (pseudo.compareTo("focus")==0) op.pseudoClasses |= Operator.FOCUS;
					else if (pseudo.startsWith("lang(") && pseudo.endsWith(")")){
						op.pseudoClasses |= Operator.LANG;
						// Keeps the text inside the parentheses: 'lang(en)' stores 'en'.
						op.pseudoLang = pseudo.substring(5, pseudo.length()-1);
					}
					else if (pseudo.compareTo("first-line")==0) op.pseudoElements |= Operator.FIRST_LINE;
					else if (pseudo.compareTo("first-letter")==0) op.pseudoElements |= Operator.FIRST_LETTER;
					else if (pseudo.compareTo("before")==0) op.pseudoElements |= Operator.BEFORE;
					else if (pseudo.compareTo("after")==0) op.pseudoElements |= Operator.AFTER;
					else throw new ParseException(Resource.getMessage(RESOURCE, "selector.error.invalidpseudo", new String[]{selectorText,pseudo}), i);
					break;
				case '#':
					op.addId(selectorText.substring(lastIndex, i));
					break;
				case '[':
					op.addAttribute(null, null, 0);
					break;
				}
				// The delimiter just seen opens the next fragment, which starts one character past
				// it.
				lastCh=ch;
				lastIndex=i+1;
				switch (ch){
				case '.':
				case ':':
				case '#':
				case '[':
					// '.', ':', '#' and '[' continue the same simple selector, so no new Operator
					// is made.
					continue;
				default:
					// A blank may be followed by more blanks or by a combinator; trailing blanks
					// end the scan here.
					while (ch==' '){
						if (++i>=len) break;
						ch=selectorText.charAt(i);
					}
					if (i>=len) break LOOP;
				}
				lastCh=ch;
				switch (lastCh){
				case '>':	// 子
				case '+':	// 兄
				case ',':	// 並列
					// After '>', '+' or ',' a non-blank character must follow, else
					// ParseException; 'a >' fails at offset 3, the text length.
					i++;
					while (true){
						if (i>=len) throw new ParseException(Resource.getMessage(RESOURCE, "selector.error.nosimpleselector", new String[]{selectorText, String.valueOf(lastCh)}), i);
						ch=selectorText.charAt(i);
						if (ch==' ') i++;
						else break;
					}
				}
				switch (lastCh){
				// A comma ends this alternative: op is appended to the list and a fresh Operator
				// starts.
				case ',':
					if (operator==null){
						operator=op;
						lastOperator=op;
					}
					else lastOperator=lastOperator.nextOperator=op;
					op=new Operator(null);
					lastCh=0;
					break;
				case '+':	// 兄
					// The combinator is stored on the left-hand Operator, which becomes
					// nestedOperator of the new right-hand one; isInnerMatch reads it to choose
					// the sibling or parent walk.
					op.combinator=Operator.PREDECESSOR;
					op=new Operator(op);
					lastCh=0;
					break;
				case '>':	// 子
					op.combinator=Operator.PARENT;
					op=new Operator(op);
					lastCh=0;
					break;
				// Any other character means the blank itself was the combinator, i.e. descendant.
				default:	// 親
					op.combinator=Operator.ANCESTOR;
					op=new Operator(op);
					lastCh=0;
				}
				// 次の単純セレクタはスキップ後の位置から始まる。その文字 (".x" の "." など)
				// も区切りとして調べ直す
				lastIndex=i;
				i--;
				break;
			}
		}

		// Stores the simple selector reached at the end of the text as the final alternative.
		if (operator==null){
			operator=op;
			lastOperator=op;
		}
		else lastOperator=lastOperator.nextOperator=op;
	}

	/**
	 * 対象Tokenと一致する選択肢の最大の詳細度、一致しなければ -1
	 */
	int match(StartToken token){
		// A selector with no alternatives matches any token with specificity 0.
		if (operator==null) return 0;
		Operator op=operator;
		int result=-1;
		// Every alternative is tried; the most specific match counts.
		do{
			if (op.isMatch(token)) result=Math.max(result, op.getSpecificity());
		}
		while ((op=op.nextOperator)!=null);
		return result;
	}

	/**
	 * Lists the alternatives in parentheses, separated by ', '.
	 */
	public String toString(){
		StringBuffer sb=new StringBuffer();
		sb.append('(');
		if (operator!=null){
			Operator op=operator;
			sb.append(op.toString());
			while ((op=op.nextOperator)!=null){
				sb.append(", ");
				sb.append(op.toString());
			}
		}
		sb.append(')');
		return sb.toString();
	}

	/**
	 * 単一セレクタ
	 */
	private class Operator{

		/**
		 * targetType value for '*' or an omitted name, skipped by the type test.
		 */
		private static final int ALL=-20;

		/**
		 * Combinator kinds; OWN is the default zero, left on each alternative's rightmost
		 * Operator.
		 */
		private static final int OWN=0;
		private static final int ANCESTOR=1;
		private static final int PARENT=2;
		private static final int PREDECESSOR=3;

		/**
		 * Bit flags OR-ed into pseudoClasses.
		 */
		private static final int FIRST_CHILD=1;
		private static final int LINK=1<<1;
		private static final int VISITED=1<<2;
		private static final int HOVER=1<<3;
		private static final int ACTIVE=1<<4;
		private static final int FOCUS=1<<5;
		private static final int LANG=1<<6;

		/**
		 * Bit flags for pseudoElements, kept apart from the pseudo-class bits so the values may
		 * overlap.
		 */
		private static final int FIRST_LINE=1;
		private static final int FIRST_LETTER=1<<1;
		private static final int BEFORE=1<<2;
		private static final int AFTER=1<<3;

		private Operator nextOperator;
		private Operator nestedOperator;
		private int combinator;

		private int targetType;
		private AttributeChain targetAttribute;
		private StringChain targetClass;
		private StringChain targetId;
		private int pseudoClasses;
		private int pseudoElements;
		private String pseudoLang;

		/**
		 * Scratch values written by isInnerMatch for the token under test; they persist on the
		 * Operator between calls.
		 */
		private String[] tokenClass;
		private String tokenId;
		private Attribute tokenAttribute;

		private Operator(Operator nest){
			nestedOperator=nest;
		}

		private void addAttribute(String name, String value, int match){
			if (targetAttribute==null) targetAttribute=new AttributeChain(name, value, match);
			else targetAttribute.add(name, value, match);
		}

		private void addClass(String class_){
			if (targetClass==null) targetClass=new StringChain(class_);
			else targetClass.add(class_);
		}

		private void addId(String id){
			if (targetId==null) targetId=new StringChain(id);
			else targetId.add(id);
		}

		/**
		 * 詳細度: ID 0x10000、クラス・属性 0x100、要素名 1 の合計 (擬似クラスは一致しない)
		 */
		private int getSpecificity(){
			int result=(nestedOperator!=null) ? nestedOperator.getSpecificity() : 0;
			if (targetType!=ALL) result+=1;
			// Example 'div.a #b': the nested div.a gives 1+0x100=0x101, and '#b' (type ALL) adds
			// 0x10000, for 0x10101.
			for (AttributeChain ac=targetAttribute; ac!=null; ac=ac.next) result+=0x100;
			for (StringChain sc=targetClass; sc!=null; sc=sc.next) result+=0x100;
			for (StringChain sc=targetId; sc!=null; sc=sc.next) result+=0x10000;
			return result;
		}

		/**
		 * このセレクタが対象Tokenと一致するか
		 */
		private boolean isMatch(StartToken token){
			// For ANCESTOR, each failing token is replaced by its nearest parent whose
			// getCompleteToken() is false, until one matches or no parent is left.
			switch (combinator){
			case OWN:
			case PARENT:
			case PREDECESSOR:
				return isInnerMatch(token);
			case ANCESTOR:
				while (true){
					if (isInnerMatch(token)) return true;
					do{
						if ((token=token.getParent())==null) return false;
					}
					while (token.getCompleteToken());
				}
			}
			return false;
		}

		private boolean isInnerMatch(StartToken token){
			// Class and ID come from the token's attribute; without one, any class or ID
			// requirement fails.
			tokenAttribute=token.getAttribute();
			if (tokenAttribute!=null){
				tokenClass=tokenAttribute.getBaseClass();
				tokenId=tokenAttribute.getBaseId();
			}
			else{
				tokenClass=null;
				tokenId=null;
			}

			if (targetType!=ALL){
				if (targetType!=token.getType()) return false;
			}
			if (targetAttribute!=null){
				if (tokenAttribute==null || !targetAttribute.isMatch(tokenAttribute)) return false;
			}
			if (targetClass!=null){
				if (tokenClass==null || !targetClass.isMatch(tokenClass)) return false;
			}
			if (targetId!=null){
				if (tokenId==null || !targetId.isMatch(tokenId)) return false;
			}

			if (pseudoClasses!=0){
				// TODO Make Pseudo Class Parser.
				return false;
			}
			if (pseudoElements!=0){
				// TODO Make Pseudo Element Parser.
				return false;
			}

			// The token moves to its earlier sibling for '+' or to its parent otherwise, skipping
			// tokens whose getCompleteToken() is true, and the left part is then tested there.
			if (nestedOperator!=null){
				if (nestedOperator.combinator==PREDECESSOR){
					while (true){
						if ((token=token.getBeforeStartToken())==null) break;
						if (!token.getCompleteToken()) break;
					}
				}
				else{
					while (true){
						if ((token=token.getParent())==null) break;
						if (!token.getCompleteToken()) break;
					}
				}
				// With no such sibling or parent, the left part cannot match.
				if (token==null) return false;
				return nestedOperator.isMatch(token);
			}

			return true;
		}

		public String toString(){
			StringBuffer sb=new StringBuffer();
			if (nestedOperator!=null){
				sb.append(nestedOperator.toString());
				sb.append(' ');
			}
			if (targetType==ALL) sb.append('*');
			else sb.append(TokenTypes.getName(targetType));
			if (targetAttribute!=null){
				AttributeChain ac=targetAttribute;
				do{
					sb.append(ac.toString());
				}
				while ((ac=ac.next)!=null);
			}
			if (targetClass!=null){
				StringChain sc=targetClass;
				do{
					sb.append('.');
					sb.append(sc.value);
				}
				while ((sc=sc.next)!=null);
			}
			if (targetId!=null){
				StringChain sc=targetId;
				do{
					sb.append('#');
					sb.append(sc.value);
				}
				while ((sc=sc.next)!=null);
			}
			if (pseudoClasses!=0){
				if ((pseudoClasses & FIRST_CHILD)!=0) sb.append(":first-child");
				if ((pseudoClasses & LINK)!=0) sb.append(":link");
				if ((pseudoClasses & VISITED)!=0) sb.append(":visited");
				if ((pseudoClasses & HOVER)!=0) sb.append(":hover");
				if ((pseudoClasses & ACTIVE)!=0) sb.append(":active");
				if ((pseudoClasses & FOCUS)!=0) sb.append(":focus");
				if ((pseudoClasses & LANG)!=0){
					sb.append(":lang(");
					sb.append(pseudoLang);
					sb.append(')');
				}
			}
			if (pseudoElements!=0){
				if ((pseudoElements & FIRST_LINE)!=0) sb.append(":first-line");
				if ((pseudoElements & FIRST_LETTER)!=0) sb.append(":first-letter");
				if ((pseudoElements & BEFORE)!=0) sb.append(":before");
				if ((pseudoElements & AFTER)!=0) sb.append(":after");
			}
			// Only '>' and '+' are printed; a descendant blank comes from the space the outer
			// Operator adds after this text.
			switch (combinator){
			case PARENT:
				sb.append(" >");
				break;
			case PREDECESSOR:
				sb.append(" +");
				break;
			}
			return sb.toString();
		}
	}

	private class AttributeChain{

		private AttributeChain next;

		private AttributeChain(String name, String value, int match){
			
		}

		private void add(String name, String value, int match){
			
		}

		private boolean isMatch(Attribute target){
			return false;
		}

		public String toString(){
			return "[]";
		}

	}

	private class StringChain{

		private String value;
		private StringChain next;
		private StringChain last;

		/**
		 * Singly linked list of values; last is kept only on the head and points at the tail.
		 */
		private StringChain(String value){
			this.value=value;
		}

		private void add(String value){
			StringChain chain=new StringChain(value);
			// The first add links from the head itself, since last is still null.
			if (last==null) next=chain;
			else last.next=chain;
			last=chain;
		}

		/**
		 * A single string matches only a one-element chain with an equal value, so '#a#b' never
		 * matches.
		 */
		private boolean isMatch(String target){
			if (target.compareTo(value)!=0) return false;
			return (next==null);
		}

		private boolean isMatch(String[] target){
			// Every chain value must appear somewhere in target, in any order; each is searched
			// from index 0. Example: chain a,b against {"b","a"} finds a at 1 and b at 0, giving
			// true; an empty target gives false.
			StringChain chain=this;
			LOOP1:
			while (true){
				for (int i=0; i<target.length; i++){
					if (target[i].compareTo(chain.value)==0){
						if ((chain=chain.next)==null) return true;
						continue LOOP1;
					}
				}
				return false;
			}
		}
	}

}
