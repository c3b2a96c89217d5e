/*
 * Collects the controls of one FORM element while the page is parsed and turns their values into a
 * request. addItem, addTextarea and the beginSelect, addOption, endSelect sequence each build a
 * widget and its Item and append it to items in document order; a select waits in the select field
 * between its start and end tags, so options only count between those calls. Radio buttons with
 * the same name share one CheckboxGroup kept in radios. submit walks items to build a GET query, a
 * URL-encoded POST body or multipart parts and opens it through the context, and reset resets
 * every item.
 */
package net.melvorix.kagetaka.form;

import java.awt.Cursor;
import java.awt.Image;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import net.melvorix.kagetaka.Resource;
import net.melvorix.kagetaka.awt.ImageButton;
import net.melvorix.kagetaka.awt.image.RotateFilter;
import net.melvorix.kagetaka.awt.tate.Button;
import net.melvorix.kagetaka.awt.tate.Checkbox;
import net.melvorix.kagetaka.awt.tate.CheckboxGroup;
import net.melvorix.kagetaka.awt.tate.Choice;
import net.melvorix.kagetaka.awt.tate.FileField;
import net.melvorix.kagetaka.awt.tate.List;
import net.melvorix.kagetaka.awt.tate.TextArea;
import net.melvorix.kagetaka.awt.tate.TextField;
import net.melvorix.kagetaka.rendering.Document;
import net.melvorix.kagetaka.rendering.HawkContext;
import net.melvorix.kagetaka.rendering.Option;
import net.melvorix.kagetaka.rendering.Request;
import net.melvorix.kagetaka.token.StartToken;
import net.melvorix.kagetaka.token.form.FormAttribute;
import net.melvorix.kagetaka.token.form.InputAttribute;
import net.melvorix.kagetaka.token.form.OptionAttribute;
import net.melvorix.kagetaka.token.form.SelectAttribute;
import net.melvorix.kagetaka.token.form.TextareaAttribute;
import net.melvorix.kagetaka.util.Charset;
import net.melvorix.kagetaka.net.URLEncoder;

/**
 * FORMタグの単位のクラス
 */
class Form {

    static private final String RESOURCE = "net.melvorix.kagetaka.form.Resource";
    // 画像のタイプ
    static private final int TYPE_UNKNOWN    = 0;
    static private final int TYPE_GIF        = 1;
    static private final int TYPE_JPEG       = 2;

    // リソース
    final HawkContext context;
    final Document document;
    final Option option;

    // <FORM></FORM>の属性
    private StartToken token;

    // ドキュメント中の入力項目------------------------------
    // List
    private Vector items = new Vector();

    // ラジオボタンここから--------------------
    // CheckboxGroup リスト
    private Hashtable radios;
    // ----------------------ここまで

    // セレクトリスト------------------------
    // 一時リスト
    private ItemSelect select;
    // ----------------------ここまで

    // Constructor
    Form( HawkContext context, Document document, StartToken token ) {
	this.context  = context;
	this.document = document;
	this.option   = context.getOption();

	this.token = token;
    }

    /**
     * FORMタグ内の入力項目を追加
     *
     * @result 表示に使う項目
     */
    Item addItem( StartToken token ) {


	// パラメータ(解析処理が事前に済んでいるもの)
	Item item = null;
	// With no attribute object every parameter stays null or false, which gives a plain text field
	// 20 columns wide.
	InputAttribute attr = (InputAttribute)token.getAttribute();
	String  type     = null;
	String  name     = null;
	String  value    = null;
	boolean disabled = false;
	boolean readonly = false;
	if( attr != null ) {
	    type     = attr.getType();
	    name     = attr.getName();
	    value    = attr.getValue();
	    disabled = attr.getDisabled();
	    readonly = attr.getReadonly();
	}

	// アイテム作成
	if( type != null ) type = type.toLowerCase();
	// Type is compared after lowercasing; a missing type means text, and a type with no branch
	// here, such as button, leaves item null so nothing is registered and null is returned.
	if( type == null ||
	    type.compareTo( "text" ) == 0 ||
	    type.compareTo( "password" ) == 0 ) {

	    // テキストフィールド/パスワードフィールド
	    int kind = ( type != null && type.compareTo("password") == 0 )
		? Item.PASSWORD : Item.TEXT;
	    int size = (attr != null && attr.getSize() != null ) ? attr.getSize().intValue() : 20;
	    TextField c = new TextField( option, context , value, size );
	    if( disabled ) c.setEnabled(false);
	    if( readonly ) c.setLocked(true);
	    if( attr != null && attr.getMaxlength() != null )
		c.setMaxLength( attr.getMaxlength() );
	    if( kind == Item.PASSWORD ) c.setEchoChar( '*' );
	    item = new ItemText( this, kind, name, value, c );

	}
	else if( type.compareTo("checkbox") == 0 ) {

	    // チェックボックス
	    Checkbox c = new Checkbox( option, context, null,
				       (attr != null) ? attr.getChecked() : false );
	    if( disabled ) c.setEnabled(false);
	    item = new ItemCheckbox( this, Item.CHECKBOX, name, value, c );

	}
	else if( type.compareTo("radio") == 0 ) {

	    // ラジオボタン（同じnameのものは同じグループにする）
	    CheckboxGroup group = null;
	    // Groups are keyed by name and the table is made on the first named radio: of two radios
	    // named a, the first creates the table and a new group and the second finds that group. A
	    // radio with no name gets a group of its own, so it is not exclusive with any other radio.
	    if( name != null ) {
		if( radios == null ) {
		    radios = new Hashtable();
		} else {
		    group = (CheckboxGroup)radios.get( name );
		}
	    }
	    if( group == null ) {
		group = new CheckboxGroup();
		if( name != null ) radios.put( name, group );
	    }
	    Checkbox c = new Checkbox( option, context, null,
				       (attr != null) ? attr.getChecked() : false,
				       group );
	    if( disabled ) c.setEnabled(false);
	    item = new ItemCheckbox( this, Item.RADIO, name, value, c );

	}
	else if( type.compareTo("submit") == 0 ) {

	    // 送信ボタン
	    String str = value;
	    // The bundle default only labels the button; the item keeps the null value, so submit
	    // sends nothing for it.
	    if( str == null )
		str = Resource.getMessage( RESOURCE, "submit.default", null );
	    Button c = new Button( option, context, str );
	    if( disabled ) c.setEnabled(false);
	    item = new ItemButton( this, Item.SUBMIT, name, value, c );

	}
	else if( type.compareTo("reset") == 0 ) {

	    // リセットボタン
	    String str = value;
	    if( str == null )
		str = Resource.getMessage( RESOURCE, "reset.default", null );
	    Button c = new Button( option, context, str );
	    if( disabled ) c.setEnabled(false);
	    item = new ItemButton( this, Item.RESET, name, value, c );

	}
	else if( type.compareTo("file") == 0 ) {

	    // ファイル
	    // 送信するファイルは利用者が選択したものに限るため、value属性は初期値にしない
	    FileField c = new FileField( option, context, null );
	    if( disabled ) c.setEnabled(false);
	    item = new ItemFileField( this, Item.FILE, name, null, c );

	}
	else if( type.compareTo("hidden") == 0 ) {

	    // 非表示フィールド
	    item = new ItemHidden( this, Item.HIDDEN, name, value, !disabled );

	}
	else if( type.compareTo("image") == 0 ) {

	    // イメージボタン
	    String src = ( attr != null ) ? attr.getSrc() : null;
	    String alt = ( attr != null ) ? attr.getAlt() : null;

	    Image image = null;
	    try {
		if( src != null ) {
		    boolean spin = false;
		    // The image is fetched through the context and read with getContent; content that is
		    // not an ImageProducer leaves image null.
		    URLConnection c =
			context.getURLConnection( new Request( document.createURL( src ),
							       null, document.url, null,
							       false, false, 2 ) );
		    if( c != null ) {
			Object content = c.getContent();
			if( content instanceof ImageProducer ) {
			    image = context.createImage( (ImageProducer)content );
			    // 画像を回転させる
			    image = context.createImage( new FilteredImageSource( image.getSource(), new RotateFilter() ) );
			}
		    }
		}
	    } catch( SecurityException e ) {
		// Security and URL errors are printed and any other exception is dropped silently; either
		// way image stays null and the fallback below applies.
		System.out.println( ""+e + "[" + src + "]" );
	    } catch( MalformedURLException e ) {
		System.out.println( ""+e + "[" + src + "]" );
	    } catch( Exception e ){
	    }

	    // Falls back to the bundled not-found image; if even that is missing the input is dropped
	    // and never added to items.
	    if( image == null ) {
		image = Resource.getImageResource( "render.image.notfound",
						   context.getToolkit() );
		if( image == null )
		    return null;
	    }

	    ImageButton c = new ImageButton( false, image, image, image, image, null, null, null, null );
	    if( disabled ) c.setEnabled(false);
	    else c.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
	    item = new ItemImage( this, Item.IMAGE, name, value, c );
	}

	if( item == null ) return null;

	// アイテム追加
	items.addElement( item );

	// The item is registered before the visibility test, so one that is not visible still takes
	// part in submit and reset; the caller only gets items it must lay out.
	return item.isVisible() ? item : null;
    }

    /**
     * FORM内のセレクト開始タグ処理
     */
    void beginSelect( StartToken token ) {

	// パラメータ(解析処理が事前に済んでいるもの)
	SelectAttribute attr = (SelectAttribute)token.getAttribute();
	String  name     = null;
	Integer size     = null;
	boolean multiple = false;
	boolean disabled = false;
	if( attr != null ) {
	    name     = attr.getName();
	    size     = attr.getSize();
	    multiple = attr.getMultiple();
	    disabled = attr.getDisabled();
	}

	// SELECTアイテム作成
	if( size == null || size.intValue() == 1 ) {

	    // セレクトボックス
	    Choice c = new Choice( option, context );
	    if( disabled ) c.setEnabled(false);
	    c.select(0);
	    // The new select stays open in select until endSelect; starting another one first replaces
	    // it.
	    select = new ItemChoice( this, Item.CHOICE, name, c );

	}
	else {

	    // リストボックス
	    List c = new List( option, context, size.intValue(), multiple );
	    if( disabled ) c.setEnabled(false);
	    select = new ItemList( this, Item.LIST, name, c );

	}
    }

    /**
     * FORM内のセレクト終了タグ処理
     */
    Item endSelect() {
	// Registers the open select, clears the slot so stray options are ignored, and returns it;
	// with none open it returns null.
	if( select == null ) return null;
	items.addElement( select );
	Item item = select;
	select = null;
	return item;
    }

    /**
     * FORM内のセレクトオプション処理
     */
    void addOption( StartToken token ) {
	if( select == null ) return;

	// パラメータ(解析処理が事前に済んでいるもの)
	OptionAttribute attr = (OptionAttribute)token.getAttribute();
	String  value  = null;
	String  label  = null;
	// This local shadows the select field, which is why the call below goes through this.select.
	boolean select = false;
	if( attr != null ) {
	    value  = attr.getValue();
	    label  = attr.getLabel();
	    select = attr.getSelected();
	}
	// The label falls back to the tag content, then to an empty string, and the value falls back
	// to the label: an OPTION with content Red and no attributes sends Red.
	if( label == null )
	    if( ( label = token.getContent() ) == null )
		label = "";

	if( value == null ) value = label;
	this.select.addValue( value, label, select );
    }

    /**
     * FORM内の複数行テキストボックス
     *
     * @result 表示に使う項目
     */
    Item addTextarea( StartToken token ) {

	// パラメータ(解析処理が事前に済んでいるもの)
	TextareaAttribute attr = (TextareaAttribute)token.getAttribute();
	String  name     = null;
	String  wrap     = null;
	Integer rows     = null;
	Integer cols     = null;
	boolean disabled = false;
	boolean readonly = false;
	if( attr != null ) {
	    name     = attr.getName();
	    rows     = attr.getRows();
	    cols     = attr.getCols();
	    disabled = attr.getDisabled();
	    readonly = attr.getReadonly();
	    wrap     = attr.getWrap();
	}
	if( wrap != null ) wrap = wrap.toLowerCase();

	// <TEXTAREA></TEXTAREA>の内容をvalueとする
	//   ただし、先頭と最後の改行を取り除く
	String value = token.getContent();
	if( value != null ) {
	    // Drops one leading line break (CR LF, CR or LF) and one trailing one: content CR LF abc
	    // CR LF, seven chars, moves start to 2 and end to 4 and yields abc; a lone LF yields the
	    // empty string, and two leading LFs lose only the first.
	    int start  = 0;
	    int end    = value.length()-1;
	    if( end >= start ) if( value.charAt(start) == '\r' ) start++;
	    if( end >= start ) if( value.charAt(start) == '\n' ) start++;
	    if( end > start  ) if( value.charAt(end) == '\n' )   end--;
	    if( end > start  ) if( value.charAt(end) == '\r' )   end--;
	    if( start > 0 || end < value.length() - 1 )
		value = value.substring( start, end+1 );
	}

	// アイテム作成
	//   wrap属性が無いかoffの場合は折り返しなし
	//   rows、colsが無いか0以下の場合はそれぞれ2、30とする
	boolean wordwrap = (wrap != null && wrap.compareTo("off") != 0);
	// Any wrap value other than off, such as soft or hard, turns wrapping on with the same
	// settings.
	TextArea c = new TextArea( option, context, value,
				   (rows != null && rows.intValue() > 0) ? rows.intValue() :  2,
				   (cols != null && cols.intValue() > 0) ? cols.intValue() : 30,
				   ( wordwrap ) ? 2 : 0 );
	if( disabled ) c.setEnabled(false);
	if( readonly ) c.setLocked(true);
	if( wordwrap ) c.setWordwrap(true);

        // Text areas get type TEXTAREA, so close never picks one for Enter submission.
        Item item = new ItemText( this, Item.TEXTAREA, name, value, c );
	items.addElement( item );

	return item.isVisible() ? item : null;

    }

    /**
     * 一般的なFORMを閉じた場合の処理
     * 単一テキストフィールドの場合はリターンキー押下による送信
     */
    void close() {
	// Scans items from the end and stops at the second text or password field: with exactly one
	// such field it gets a submit action with itself as origin, with two or more none does. Text
	// areas and other types are not counted.
	ItemText it   = null;
	int      type = 0;
	for( int i = items.size()-1; i >= 0; --i ) {
	    type = ((Item)items.elementAt( i )).type;
	    if( type == Item.TEXT || type == Item.PASSWORD ) {
		if( it != null ) {
		    it = null;
		    break;
		}
		it = (ItemText)items.elementAt( i );
	    }
	}
	if( it != null ) {
	    it.addAction( new ActionSubmit( this, it, false ) );
	}
    }

    /**
     * FORMの入力項目を送信する。
     * ・対応属性：action,method,enctype,accept-charset
     */
    void submit(Item origin) {
	// With no click data an image origin sends 0 for x and y.
	submit(origin, 0, 0, false);
    }

    void submit( Item origin , int x, int y, boolean location ) {

	// 属性
	URL      actionUrl = document.getBaseURL();
	// Defaults are the base URL as target, GET, and the document encoding, each replaced by a FORM
	// attribute when present.
	boolean  methodGet = true;
	String   encoding  = document.getEncoding();
	String   boundary  = null;
	FormAttribute attr = (FormAttribute)token.getAttribute();
	if( attr != null ) {
	    String s = null;
	    if( (s = attr.getAction()) != null ) {
		try {
		    actionUrl = document.createURL( s );
		} catch( SecurityException e ) {
		    System.out.println( "" + e +"[" + actionUrl + "],[" + s + "]" );
		} catch( MalformedURLException e ) {
		    System.out.println( "" + e +"[" + actionUrl + "],[" + s + "]" );
		}
	    }
	    if( (s = attr.getMethod()) != null )
		methodGet = (s.toUpperCase().compareTo( "POST" ) != 0 );
	    if( !methodGet && (s = attr.getEnctype()) != null &&
		s.toLowerCase().compareTo( "multipart/form-data" ) == 0 ) {
		// boundaryを生成
		DecimalFormat df = new DecimalFormat( "00000000000000" );
		// The boundary is a fixed dash prefix followed by exactly 14 zero-padded random digits;
		// only the multipart enctype with POST sets it, otherwise the data is URL-encoded.
		df.setMaximumIntegerDigits( 14 );
		df.setMinimumIntegerDigits( 14 );
		boundary = "-----------------------------" + df.format( Math.random() * 100000000000000.0 );
	    } 
	    if( (s = attr.getAcceptCharset()) != null ) {
		// 最初に見つかったcharsetを適用する
		StringTokenizer st = new StringTokenizer( s , " " );
		while( st.hasMoreTokens() ) {
		    if( (s = Charset.toEncoding( st.nextToken() )) != null ) {
			encoding = s;
			break;
		    }
		}
	    }
	}

	// 送信する値をスキャンして取得する
	int    size    = items.size();
	String name    = null;
	String value   = null;
	String values[] = null;
	String v[]     = new String[1];
	PostData pd    = null;
	URL      url   = null;
	StringBuffer sb = new StringBuffer();
	boolean first   = true;
	int     nameLen = 0;
	// multipart/form-data用の送信項目
	Vector  bitems     = new Vector();
	// For a boundary of L chars, blen is L+2 and blength starts at L+4.
	int     blen       = ( boundary != null ) ? boundary.length() + 2 : 0;
	int     blength    = blen + 2; // 終端boundaryの分を先に加算しておく
	for( int i = 0; i < size; i++ ) {
	    Item item = (Item)items.elementAt(i);
	    // name属性が無いと送信されない
	    if( (item.name != null || item.type == Item.IMAGE) &&
		item.isEnabled() ) {
		// Reset buttons are never sent, and of the submit, plain and image buttons only the one
		// that started the submit is, so a form with two submit buttons sends just the clicked
		// one.
		if( item.type == Item.RESET ) {
		    // リセットボタンは送信しない
		    continue;
		} else if( item.type == Item.SUBMIT || item.type == Item.BUTTON ||
			   item.type == Item.IMAGE ) {
		    // 送信ボタン、ボタン、イメージの場合はそのボタンのみ送信する
		    if( item != origin ) continue;
		}
		if( item.type == Item.IMAGE ) {
		    // An image sends x, y and its value, named name.x, name.y and name; without a name
		    // they become x and y and the value is left out.
		    values = new String [] {
			String.valueOf(x), String.valueOf(y), item.getValue() };
		}
		else if( item.getMultipleMode() ) {
		    values = item.getValues();
		    if( values == null ) continue;
		} else {
		    value = item.getValue();
		    if( value == null ) continue;
		    v[0] = value;
		    values = v;
		}
		name = null;
		// The name is set once for the first non-null value and reused for the rest of a multiple
		// select, while an image sets it for every index.
		for( int j = 0; j < values.length; j++ ) {
		    value = values[j];
		    if( value == null ) continue;
		    if( name == null || item.type == Item.IMAGE ) {
			if( item.type == Item.IMAGE ) {
			    switch( j ) {
			    case 0:
				name = ( item.name != null ) ? item.name + ".x" : "x";
				break;
			    case 1:
				name = ( item.name != null ) ? item.name + ".y" : "y";
				break;
			    case 2:
				// 名前が無い場合は値を送信しない
				if( item.name == null ) continue;
				name = item.name;
				break;
			    }
			}else {
			    name = item.name;
			}
			// In URL-encoded mode the name is encoded once here; in multipart mode it stays raw
			// and only its byte length is kept.
			if( boundary == null )
			    name = URLEncoder.encode( name , encoding );
			else
			    nameLen = calculateLength( name, encoding );
		    }
		    if( boundary == null ) {
   		        // 通常
			if( !first ) sb.append('&');
			else first = false;
			sb.append( name );
			sb.append('=');
			sb.append( URLEncoder.encode( value , encoding ) );
		    } else {
		        // multipart/form-dataの場合
			blength += blen; // boundary
			blength += 45;   // Content-Dispositionの固定部分
			blength += nameLen;// 名前
			if( item instanceof ItemFileField ) {
			    // ファイルフィールドの場合
			    ItemFileField iff     = (ItemFileField)item;
			    String        type    = iff.getContentType();
			    // A file field's value is a local path: its base name and the file's current size
			    // are counted, and File.length gives 0 for a missing file.
			    File          file    = new File( value );
			    blength += 13;  // filenameの固定部分
			    blength += file.getName().length(); // ファイル名
			    blength += 16;  // Content-Typeの固定部分
			    blength += type.length(); // Content-Type
			    blength = (int)(blength + file.length());
			    bitems.addElement( new PostData.Item( name, value, type ) );
			} else {
			    // A text part counts the value's bytes in the submit encoding.
			    blength += calculateLength( value, encoding );
			    bitems.addElement( new PostData.Item( name, value, null ) );
			}
		    }
		}
	    }
	}

	// The query replaces any query or fragment of the action and is appended even when empty,
	// leaving a trailing '?'; if that URL cannot be built, the bare action URL is used.
	if( methodGet ) {
	    url = actionUrl;
	    String base = actionUrl.toExternalForm();
	    int p = base.indexOf( '#' );
	    if( p >= 0 ) base = base.substring( 0, p );
	    p = base.indexOf( '?' );
	    if( p >= 0 ) base = base.substring( 0, p );
	    try {
		url = new URL( base + "?" + sb.toString() );
	    } catch( MalformedURLException e ) {
		System.out.println( "" + e +
				    "[" + base + "?" + sb.toString() + "]" );
	    }
	} else {
	    url = actionUrl;
	    if( boundary == null ) {
		pd = new PostData( sb.toString() );
	    } else {
		pd = new PostData( bitems, boundary, blength, encoding );
	    }
	}
	// Opens the target through the context, passing the document URL along with the GET URL or
	// POST data.
	context.openHawk( new Request( url, pd, document.url, null,
				       false, false, 1 ));
    }

    /**
     * Byte length of value in encoding, or in the platform default when encoding is null; an
     * unsupported encoding counts as 0.
     */
    private int calculateLength( String value, String encoding ) {
	try {
	    if( encoding == null )
		return value.getBytes().length;
	    else
		return value.getBytes( encoding ).length;
	} catch( UnsupportedEncodingException e ) {
	    return 0;
	}
    }

    /**
     * 入力項目をリセットする
     */
    void reset() {
	for( int i = items.size()-1; i >= 0; i-- )
	    ((Item)items.elementAt(i)).reset();
    }
}
