/*
 * Start token for the table-related types 3401, 3403, 3411–3415, 3421, 3431 and 3433: it decides
 * which children each type may hold, which parent to synthesize when one is missing, and how it
 * sets up the renderer's Status. Attributes go into a type-specific Attribute subclass chosen on
 * the first key, and renderImple casts it back by the same type, so the two switches must stay in
 * step. includeTokenImple passes the enclosing 3401 token down the tree for cells to read. End
 * tokens use the start type plus one.
 */
package net.melvorix.kagetaka.token.table;

import java.awt.Color;

import net.melvorix.kagetaka.rendering.Background;
import net.melvorix.kagetaka.rendering.Content;
import net.melvorix.kagetaka.rendering.Render;
import net.melvorix.kagetaka.rendering.Reporter;
import net.melvorix.kagetaka.rendering.Status;
import net.melvorix.kagetaka.token.Attribute;
import net.melvorix.kagetaka.token.EndToken;
import net.melvorix.kagetaka.token.StartToken;
import net.melvorix.kagetaka.token.Token;
import net.melvorix.kagetaka.token.TokenTypes;
import net.melvorix.kagetaka.token.Value;

public class TableStartToken extends StartToken {
	/**
	 * Nearest enclosing type-3401 token, assigned by the parent's includeTokenImple; cell
	 * rendering reads its attribute, so includeTokenImple must have run on a cell before it
	 * renders.
	 */
	private TableStartToken tableToken = null;

	public TableStartToken(Content content, int line, int column, Reporter reporter, int type, boolean complete) {
		super(content, line, column, reporter, type, complete);
	}

	/**
	 * On the first key the attribute class is picked by type, with the base Attribute for types
	 * that have no dedicated class; later keys reuse that object.
	 */
	protected boolean setAttributeImple(String key, String value) throws IllegalArgumentException {
		if(attribute == null){
			switch(type){
				case 3401:
					attribute = new TableAttribute(content, lineNumber, columnNumber, reporter);
					break;
				case 3403:
					attribute = new CaptionAttribute(content, lineNumber, columnNumber, reporter);
					break;
				case 3411:
				case 3413:
				case 3415:
					attribute = new TbodyAttribute(content, lineNumber, columnNumber, reporter);
					break;
				case 3421:
					attribute = new TrAttribute(content, lineNumber, columnNumber, reporter);
					break;
				case 3431:
				case 3433:
					attribute = new TdAttribute(content, lineNumber, columnNumber, reporter);
					break;
				default:
					attribute = new Attribute(content, lineNumber, columnNumber, reporter);
					break;
			}
		}

		return attribute.setAttribute(key, value);
	}

	/**
	 * Supplies the wrapper to create when this token lacks its expected parent: 3401 gets a plain
	 * StartToken of 3001, 3403, 3411–3415 and 3421 get a TableStartToken of 3401, 3431 and 3433
	 * get one of 3421, anything else gets null.
	 */
	protected StartToken getDefaultParentTokenImple(){
		int tokenType = -1;
		switch(type){
			case 3401:
				return new StartToken(content, lineNumber, columnNumber, reporter, 3001, true);

			case 3403:
				tokenType = 3401;
				break;

			case 3411:
				tokenType = 3401;
				break;

			case 3413:
				tokenType = 3401;
				break;

			case 3415:
				tokenType = 3401;
				break;

			case 3421:
				tokenType = 3401;
				break;

			case 3431:
				tokenType = 3421;
				break;

			case 3433:
				tokenType = 3421;
				break;

			default:
				return null;
		}

		return new TableStartToken(content, lineNumber, columnNumber, reporter, tokenType, true);
	}

	protected EndToken getEndTokenImpl(Token current){
		if(current == null){
			return new TableEndToken(content, 0, 0, reporter, getType() + 1, true);
		}else{
			return new TableEndToken(content, current.getLineNumber(), current.getColumnNumber(), reporter, getType() + 1, true);
		}
	}

	/**
	 * 3401, the 3411–3415 group and 3421 exclude 3401 from their block case, so none of them
	 * directly holds a 3401; 3403, 3431 and 3433 accept any block or inline child.
	 */
	protected boolean isContentsImple(int childToken){
		switch(type){
			case 3401:
				switch(childToken){
					case 3403:
					case 3411:
					case 3413:
					case 3415:
					case 3421:
						return true;
					default:
						return 3401 != childToken && TokenTypes.isBlock(childToken);
				}

			case 3403:
				return TokenTypes.isBlock(childToken) || TokenTypes.isInline(childToken);

			case 3411:
			case 3413:
			case 3415:
				return (childToken == 3421)
					|| (3401 != childToken && TokenTypes.isBlock(childToken));

			case 3421:
				return (childToken == 3431)
					|| (childToken == 3433)
					|| (3401 != childToken && TokenTypes.isBlock(childToken));

			case 3431:
			case 3433:
				return (TokenTypes.isBlock(childToken) || TokenTypes.isInline(childToken));

			default:
				return false;
		}
	}

	/**
	 * A 3401 hands itself to the child; any other type forwards its own tableToken, so the
	 * reference travels down through nested TableStartTokens.
	 */
	protected void includeTokenImple(Token token){
		if(token instanceof TableStartToken){
			((TableStartToken) token).tableToken = type == 3401 ? this : tableToken;
		}
	}

	protected void renderImple(Render render) {
		Status status = render.getStatus();
		TableAttribute attr;
		switch(type){
			case 3401:
				if(attribute != null){
					attr = (TableAttribute) attribute;
					// A border of 0 or less adds no table border; a value like 2 becomes width
					// Value(2, 3) with style 19 and gray on 15.
					if(attr.getBorder() != null && attr.getBorder().intValue() > 0){
						status.setBorderWidth(15, new Value(attr.getBorder().intValue(), 3));
						status.setBorderStyle(15, new Value(19));
						status.setBorderColor(15, Color.gray);
					}
					status.borderVerticalSpacing = status.borderHorizontalSpacing = attr.getCellspacing();
					status.height = attr.getWidth();
					if(attr.getHspace() != null){
						status.setMargin(5, new Value(attr.getHspace().intValue(), 3));
					}
					if(attr.getVspace() != null){
						status.setMargin(10, new Value(attr.getVspace().intValue(), 3));
					}
					// Align codes 31 and 32 become the float type; any other code, including the
					// unset 1, gives 3.
					switch(attr.getAlign()){
						case 31:
							status.floatType = 31;
							break;
						case 32:
							status.floatType = 32;
							break;
						default:
							status.floatType = 3;
							break;
					}
					if(attr.getBgcolor() != null){
						status.setBackground(attr.getBgcolor());
					}
				}

				status.setFontWeight(new Value(3));
				status.whiteSpace = 2;
				status.align = 3;
				status.valign = 46;
				status.display = 147;
				break;

			case 3403:
				status.setFontWeight(new Value(2));
				status.align = 33;
				status.valign = 41;
				status.display = 156;
				status.captionSide = 44;

				if(attribute != null){
					CaptionAttribute attr2 = (CaptionAttribute) attribute;
					// Example: align="bottom" stores 47, which replaces the default side 44 and,
					// in the switch below, puts the 0.5 padding on target 2.
					if(attr2.getAlign() != 1){
						status.captionSide = attr2.getAlign();
					}
				}

				// padding goes on the side facing the table
				int target;
				switch(status.captionSide){
					case 31:
						target = 4;
						break;

					case 32:
						target = 1;
						break;

					case 47:
						target = 2;
						break;

					default:
						target = 8;
						break;
				}
				status.setPadding(target, new Value(0.5, 1));
				break;

			case 3411:
			case 3413:
			case 3415:
				// Types 3411–3415, 3421, 3431 and 3433 start from the parent's valign and a clone
				// of its background, or null when it has none, before their own attributes
				// override them.
				Status parent = status.getParent();
				status.valign = parent.valign;
				status.background = (parent.background != null) ? (Background) parent.background.clone() : null;

				if(attribute != null){
					TbodyAttribute attr2 = (TbodyAttribute) attribute;
					if(attr2.getAlign() != 1){
						status.align = attr2.getAlign();
					}
					if(attr2.getVAlign() != 1){
						status.valign = attr2.getVAlign();
					}
				}
				break;

			case 3421:
				parent = status.getParent();
				status.valign = parent.valign;
				status.background = (parent.background != null) ? (Background) parent.background.clone() : null;

				if(attribute != null){
					TrAttribute attr2 = (TrAttribute) attribute;
					if(attr2.getAlign() != 1){
						status.align = attr2.getAlign();
					}
					if(attr2.getVAlign() != 1){
						status.valign = attr2.getVAlign();
					}
					if(attr2.getBgcolor() != null){
						status.setBackground(attr2.getBgcolor());
					}
				}
				break;

			case 3431:
			case 3433:
				int border = 0;
				Value padding = new Value(1L, 3);

				parent = status.getParent();
				status.valign = parent.valign;
				status.background = (parent.background != null) ? (Background) parent.background.clone() : null;

				if(type == 3431){
					status.setFontWeight(new Value(85));
				}
				// Align is replaced only while it still holds 3: 33 for 3431 and 31 for 3433; an
				// explicit align attribute then wins below.
				if(status.align == 3){
					status.align = (type == 3431 ? 33 : 31);
				}

				if(attribute != null){
					TdAttribute attr2 = (TdAttribute) attribute;
					if(attr2.getAlign() != 1){
						status.align = attr2.getAlign();
					}
					if(attr2.getVAlign() != 1){
						status.valign = attr2.getVAlign();
					}
					if(attr2.getNowrap()){
						status.whiteSpace = 52;
					}
					if(attr2.getColspan() != null){
						status.colSpan = attr2.getColspan();
					}
					if(attr2.getRowspan() != null){
						status.rowSpan = attr2.getRowspan();
					}
					if(attr2.getWidth() != null){
						status.height = attr2.getWidth();
					}
					if(attr2.getHeight() != null){
						status.width = attr2.getHeight();
					}
					if(attr2.getBgcolor() != null){
						status.setBackground(attr2.getBgcolor());
					}
				}

				// Border and padding come from the enclosing 3401's attribute: any positive table
				// border gives the cell a 1-unit gray border of style 18, and cellpadding, when
				// given, replaces the default Value(1L, 3) on 15.
				if(tableToken.attribute != null){
					TableAttribute tableAttr = (TableAttribute) tableToken.attribute;
					if(tableAttr.getBorder() != null){
						border = tableAttr.getBorder().intValue();
					}
					if(tableAttr.getCellpadding() != null){
						padding = tableAttr.getCellpadding();
					}
				}

				if(border > 0){
					status.setBorderWidth(15, new Value(1L, 3));
					status.setBorderStyle(15, new Value(18));
					status.setBorderColor(15, Color.gray);
				}
				status.setPadding(15, padding);

				status.display = 155;
				break;
		}
	}
}
