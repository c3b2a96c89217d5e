/*
 * Base for one form control placed on the rendered page: it joins a type code, a name and a
 * default value to an AWT component and answers the renderer's FormItem questions about size,
 * position and background. show records the position and then hands the item to the form's
 * context, so getPosition is null until show runs. The size is read from the component's preferred
 * size on first request and then kept. Subclasses supply the value, snapshot and reset behaviour;
 * the defaults here report a single value, no value, no background image and nothing to dispose.
 */
package net.melvorix.kagetaka.addin.form;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;

import net.melvorix.kagetaka.rendering.FormItem;
import net.melvorix.kagetaka.rendering.Status;

/**
 * FORMの入力項目を表す
 */
abstract class Item implements FormItem {

    // 種類
    static final int TEXT     = 1;
    static final int PASSWORD = 2;
    static final int CHECKBOX = 3;
    static final int RADIO    = 4;
    static final int SUBMIT   = 5;
    static final int RESET    = 6;
    static final int FILE     = 7;
    static final int HIDDEN   = 8;
    static final int IMAGE    = 9;
    static final int LIST     = 10;
    static final int CHOICE   = 11;
    static final int TEXTAREA = 12;
    static final int BUTTON   = 13;

    // リソース
    final Form      form;
    final int       type;
    final String    name;
    final String    defaultValue;

    final Component component;
    private Dimension size;
    private Point     position;
    private boolean   visible = true;

    // Constructor
    Item( Form form, int type, Status status, String name, String value, Component c ) {
	this.form         = form;
	this.type         = type;
	this.name         = name;
	this.defaultValue = value;
	this.component    = c;
	// With no component the item starts hidden and the font step is skipped.
	if( c == null ) visible = false;
	// The control is drawn in the font of the element it stands in.
	else if( status != null && status.font != null ) c.setFont( status.font );
    }

    /**
     * 利用するコンポーネントを返す
     */
    public Component getComponent() {
	return component;
    }

    /**
     * コンポーネントの大きさを返す
     */
    public synchronized Dimension getSize() {
	// Needs a component; the first preferred size is kept, so later changes to the component are
	// not seen.
	if( size == null ) {
	    size = component.getPreferredSize();
	}
	return size;
    }

    /**
     * コンポーネントを表示する
     */
    public void show(int x, int y) {
	this.position = new Point( x, y );
	form.context.addFormItem( this );
    }

    /**
     * 表示位置を返す
     */
    public Point getPosition() {
	return position;
    }

    /**
     * 背景画像を必要とするか
     * @return 必要とする場合はtrue
     */
    public boolean isNeedBackImage() {
	return false;
    }

    /**
     * 背景画像を設定する
     */
    public void  setBackImage(Image image) {
    }

    /**
     * 画面から外されるときに呼ばれる。背景画像を持つ項目が解放する。
     */
    public void dispose() {
    }

    // ● 視覚的変化
    /**
     * 表示するかチェックする
     */
    boolean isVisible() {
	return visible;
    }
    /**
     * 表示するかを変更する
     */
    void setVisible( boolean b ) {
	this.visible = b;
    }

    // ● 値変化
    /**
     * 複数の値を持つかチェックする。
     */
    boolean getMultipleMode() {
	return false;
    }
    /**
     * 使用可能かを返す
     */
    boolean isEnabled() {
	// An item with no component counts as enabled.
	if( component != null )
	    return component.isEnabled();
	else
	    return true;
    }
    /**
     * 内部に保持する値を取得する。
     */
    String getValue() {
	return null;
    }
    /**
     * ｍｕｌｔｉｐｌｅモード時の値を全て取得する
     */
    String[] getValues() {
	return null;
    }
    /**
     * 戻る・進むのために保存する入力状態を返す。null なら保存しない。
     */
    abstract Object getSnapshot();
    /**
     * 内部に保持する値をリセットする。
     */
    abstract void reset();
}
