package net.melvorix.kagetaka.awt;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.StringTokenizer;

import net.melvorix.kagetaka.Resource;

/**
 * ボタンの列を持つダイアログボックス。
 * <p>
 * Subclasses lay their contents out in mainPanel. The type picks the buttons: its low byte names
 * a button set in the resources ("dialogbox.buttons.N", e.g. 0 OK, 1 OK and Cancel, 6 Close), and
 * the result is the index of the button that closed the dialog. Enter presses the first button
 * (or the focused one) unless the type has NO_DEFAULT; Escape and the window's close box give the
 * last button, so for OK and Cancel they cancel.
 */
public class DialogBox extends Dialog {

	private static final String RESOURCE = "net.melvorix.kagetaka.awt.Resources";
	private static final int MARGIN = 6;

	/* Enter では最初のボタンを押さない */
	private static final int NO_DEFAULT = 0x100;

	/**
	 * 内容を置くパネル。
	 */
	protected Panel mainPanel;

	private Button[] buttons;
	private int type;
	private int result;
	private KeyListener keyListener;

	/**
	 * @param owner 親のフレーム
	 * @param type ボタンの組と動作の指定
	 */
	public DialogBox(Frame owner, int type) {
		super(owner);
		this.type = type;

		keyListener = new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				int result = -1;
				if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
					result = buttons.length - 1;
				} else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					for (int i = 0; i < buttons.length; i++) {
						if (buttons[i] == e.getSource()) {
							result = i;
						}
					}
					if (result == -1 && (DialogBox.this.type & NO_DEFAULT) == 0) {
						result = 0;
					}
				}
				if (result != -1) {
					e.consume();
					close(result);
				}
			}
		};

		add(mainPanel = new Panel(), BorderLayout.CENTER);

		ActionListener buttonListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				close(Integer.parseInt(e.getActionCommand()));
			}
		};
		Panel panel = new Panel(new FlowLayout(FlowLayout.RIGHT, MARGIN, MARGIN));
		StringTokenizer st = new StringTokenizer(
				Resource.getMessage(RESOURCE, "dialogbox.buttons." + (type & 0xFF), null), ",");
		buttons = new Button[st.countTokens()];
		for (int i = 0; i < buttons.length; i++) {
			panel.add(buttons[i] = new Button(
					Resource.getMessage(RESOURCE, "dialogbox.button." + st.nextToken().trim(), null)));
			buttons[i].setActionCommand(String.valueOf(i));
			buttons[i].addActionListener(buttonListener);
			buttons[i].addKeyListener(keyListener);
		}
		add(panel, BorderLayout.SOUTH);

		// Until a button closes the dialog, the result is the one the close box gives.
		result = buttons.length - 1;

		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				close(buttons.length - 1);
			}
		});
	}

	/**
	 * mainPanel にコンポーネントを追加する。
	 * 
	 * @see LayoutUtils#addGridBag
	 */
	protected void addToPanel(Component c, GridBagLayout gbl, int x, int y, int width, int height,
			double weightX, double weightY, int fill, int anchor, Insets insets) {
		LayoutUtils.addGridBag(mainPanel, c, gbl, x, y, width, height, weightX, weightY, fill, anchor, insets);
		c.addKeyListener(keyListener);
	}

	/**
	 * ボタンのラベルを変更する。
	 * 
	 * @param index ボタンの番号 (結果の値)
	 * @param label ラベル
	 */
	public void setButtonLabel(int index, String label) {
		buttons[index].setLabel(label);
	}

	/**
	 * ダイアログを閉じたボタンの番号を取得する。
	 * 
	 * @return 結果
	 */
	public int getResult() {
		return result;
	}

	/**
	 * ダイアログを閉じる前に呼ばれる。
	 * 
	 * @param result 閉じようとしているボタンの番号
	 * @return 閉じてよい場合は true。false の場合、ダイアログは開いたままになる。
	 */
	protected boolean dialogClosing(int result) {
		return true;
	}

	/**
	 * 内容に合わせ、指定した大きさ以上に縮める。
	 * 
	 * @param width 最小の幅
	 * @param height 最小の高さ
	 */
	public void pack(int width, int height) {
		pack();
		Dimension size = getSize();
		setSize(Math.max(width, size.width), Math.max(height, size.height));
	}

	/**
	 * The dialog opens centred over its owner, or over the screen when the owner is not showing.
	 */
	public void show() {
		Dimension size = getSize();
		Window owner = getOwner();
		Rectangle r = owner != null && owner.isShowing() ? owner.getBounds()
				: new Rectangle(getToolkit().getScreenSize());
		setLocation(r.x + (r.width - size.width) / 2, r.y + (r.height - size.height) / 2);
		super.show();
	}

	private void close(int result) {
		if (!dialogClosing(result)) {
			return;
		}
		this.result = result;
		dispose();
	}
}
