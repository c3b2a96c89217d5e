/*
 * Lays out a container's components in one row or column at their preferred sizes. Only the run
 * that fits, starting from a chosen first index, is shown; the rest are hidden. Components are
 * kept in this layout's own vector, ordered by the Integer position given when each is added. The
 * methods first, next, previous, last and show move that first index, or record a target, and mark
 * the container invalid. layoutContainer then fixes the visible range from top up to last, which
 * the navigation methods and getStatus read back.
 */
package net.melvorix.kagetaka.awt;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.Point;
import java.io.Serializable;
import java.util.Vector;

/**
 * <code>AlignLayout</code>は、コンポーネントを<code>HORIZONTAL</code>か<code>VERTICAL</code>の
 * どちらかの指定されたsenseに従って一列に配置するLayoutです。
 * 最初に表示する<code>Component</code>から何枚表示できるかを<code>AlignLayout</code>が決めます。<p>
 * 一度に表示しきれないコンポーネントは表示されず、オーバーフローしたコンポーネントを
 * 表示させるには<code>show</code>や<code>first</code>などの、管理されたcontainer経由で
 * Layoutのメソッドを呼び出します。<p>
 *
 * <code>AlignLayout</code>はコンポーネント間に縦方向と横方向の境界を配置します。
 * 水平方向と垂直方向のデフォルトの境界は<code>0</code>です。
 * <em>横方向の境界</em>は各コンポーネントの左右に配置されます。
 * <em>縦方向の境界</em>も同様に配置されます。
 *
 * @see	java.awt.GridLayout
 * @see	java.awt.CardLayout
 *
 */
public class AlignLayout implements LayoutManager2, Serializable
{
	/** コンポーネントの配置を指定します。 */	
	public static final int HORIZONTAL = 1;
	/** 同上。 */
	public static final int VERTICAL = 2;

	/**
	 * HORIZONTAL lays components left to right. Every branch that tests this field treats any
	 * other value as vertical.
	 */
	private int sense;

	/**
	 * First visible index from the most recent layout. It is -1 before any layout and after laying
	 * out an empty container.
	 */
	private int nowtop = -1;
	/**
	 * Requested first visible index. Navigation methods set it, and layoutContainer may move it
	 * back so the tail fills the space.
	 */
	private int top;
	/**
	 * Pending target from show, or -1 when there is none. layoutContainer consumes it and resets
	 * it to -1.
	 */
	private int show = -1;
	/**
	 * After a layout, this is one past the index of the last visible component, so the visible
	 * range is top up to last, exclusive.
	 */
	private int last;

	private int hgap;
	private int vgap;
	/**
	 * Layout order of the managed components. It can differ from the container's own child order
	 * because insertion uses the constraint index.
	 */
	private Vector components = new Vector();

	/**
	 * 指定されたsenseで新規に<code>AlignLayout</code>を生成します。
	 */
	public AlignLayout(int sense)
	{
		this.sense = sense;
	}
	
	/**
	 * 指定されたsenseの<code>AlignLayout</code>を生成します。
	 * また、容器の境界も設定します。境界はPixel単位です。
	 * @param sense Layoutの方向を指定します。
	 * @param hgap 水平方向に何Pixel境界を挿入するか指定します。
	 * @param vgap 縦方向に何Pixel境界を挿入するか指定します。
	 */
	public AlignLayout(int sense, int hgap, int vgap)
	{
		this.sense = sense;
		this.hgap = hgap;
		this.vgap = vgap;
	}

	/**
	 * ComponentとComponentの間に挿入する水平方向の境界の幅を返します。
	 */
	public int getHgap()
	{
		return hgap;
	}

	/**
	 * ComponentとComponentの間に水平方向の境界の幅を設定します。
	 */
	public void setHgap(int hgap)
	{
		this.hgap = hgap;
	}

	/**
	 * ComponentとComponentの間に挿入する垂直方向の境界の幅を返します。
	 */
	public int getVgap()
	{
		return vgap;
	}

	/**
	 * ComponentとComponentの間に垂直方向の境界の幅を設定します。
	 */
	public void setVgap(int vgap)
	{
		this.vgap = vgap;
	}

	/**
	 * 指定されたコンポーネントをlayoutに追加します。<br>
	 * 実際には<code>add</code>メソッドから自動的に呼び出されます。<br>
	 * 使い方は以下の通りです。
	 * <blockquote><pre>
	 * Panel panel, panel2;
	 * Panel p = new Panel();
	 * p.setLayout(new AlignLayout(AlignLayout.HORIZONTAL));
	 *
	 * p.add(panel, new Integer(-1)); // 負の値だと末尾に追加される。
	 *
	 * p.add(panel2, new Integer(0)); // 番号を指定して挿入する。
	 * </pre></blockquote>
	 * @param comp 追加するコンポーネント。
	 * @param constraints <code>Component</code>の順番を表す<code>Integer</code>。
	 * 0からスタートし、負の値で末尾。
	 * @exception IllegalArgumentException <code>constraints</code>が<code>Integer</code>でない場合に発生します。
	 */
	public void addLayoutComponent(Component comp, Object constraints)
	{
		synchronized(comp.getTreeLock())
		{
			// A null constraint fails this test, so adding a component without a constraint is
			// rejected.
			if(!(constraints instanceof Integer))
			{
				throw new IllegalArgumentException("cannot add to layout: constraint must be a Integer");
			}
			// A negative index appends. An index from zero up to the current size inserts before
			// that position, and a larger one makes Vector.insertElementAt throw
			// ArrayIndexOutOfBoundsException.
			int index = ((Integer) constraints).intValue();
			if(index < 0)
			{
				components.addElement(comp);
			}
			else
			{
				components.insertElementAt(comp, index);
			}			
		}
	}
	
	/**
	 * 指定されたコンポーネントをlayoutに追加します。<br>
	 * 実際には<code>add</code>メソッドから自動的に呼び出されます。<br>
	 * 使い方は以下の通りです。
	 * <blockquote><pre>
	 * Panel panel, panel2;
	 * Panel p = new Panel();
	 * p.setLayout(new AlignLayout(AlignLayout.HORIZONTAL));
	 *
	 * p.add("1", panel);   // 番号を指定して挿入する。
	 * // p.add(panel, new Integer(1)); と同じ事
	 *
	 * p.add("-1", panel2); // 負の値で末尾に追加します。
	 * // p.add(panel2, new Integer(-1)); と同じ事
	 * </pre></blockquote>
	 * @param name String表現された<code>Component</code>の順番を表す番号。
	 * 0からスタートし、負の値で末尾。
	 * @param comp 追加するコンポーネント。
	 * @exception IllegalArgumentException <code>name</code>に数字以外が指定された場合に発生します。
	 */
	public void addLayoutComponent(String name, Component comp)
	{
		synchronized(comp.getTreeLock())
		{
			try
			{
				// The name is parsed as a decimal integer, so "-1" appends and "0" inserts at the
				// front.
				addLayoutComponent(comp, new Integer(name));
			}
			catch(NumberFormatException e)
			{
				throw new IllegalArgumentException("cannot add to layout: constraint must be a string");
			}
		}
	}
	
	/**
	 * 指定されたコンポーネントをlayoutから削除します。<br>
	 * 実際には<code>remove</code>メソッドから自動的に呼び出されます。
	 * @param comp 削除するコンポーネント。
	 */
	public void removeLayoutComponent(Component comp)
	{
		synchronized(comp.getTreeLock())
		{
			// Only this layout's vector changes. A component that was never added leaves it
			// unchanged.
			components.removeElement(comp);
		}
	}

	/**
	 * <code>preferredLayoutSize</code>メソッドは<code>AlignLayout</code>が環境内で
	 * 最適な表示となる大きさを返します。<br>
	 * 実際にはこのメソッドはコンポーネントとコンポーネントの間の境界やコンテナの境界まで
	 * 計算します。
	 * @param parent 配置されるコンテナ。
	 * @return 最適な大きさ。
	 */
	public Dimension preferredLayoutSize(Container parent)
	{
		synchronized(parent.getTreeLock())
		{
			Insets insets = parent.getInsets();
			int ncomponents = components.size();
			int w = 0, h = 0;
			for(int i=0; i<ncomponents; i++)
			{
				Component com = (Component) components.elementAt(i);
				Dimension dim = com.getPreferredSize();
				// Preferred lengths are summed along the sense axis, and the largest one is kept
				// across it.
				if(sense == HORIZONTAL)
				{
					w += dim.width; h = Math.max(h, dim.height);
				}
				else
				{
					w = Math.max(w, dim.width); h += dim.height;
				}
			}
			// One gap per component plus one; for example, 3 components and hgap 4 give 4 gaps,
			// 16 pixels. Gaps are added on both axes whatever the sense.
			return new Dimension(insets.left + insets.right + w + hgap*(ncomponents + 1),
						insets.top + insets.bottom + h + vgap*(ncomponents + 1));
		}
	}

	/**
	 * コンポーネントの最小サイズを返します。
	 * <code>preferredLayoutSize</code>と同じ値です。
	 */
	public Dimension minimumLayoutSize(Container parent)
	{
		return preferredLayoutSize(parent);
	}

	/**
	 * Returns the size that fits the single largest component on each axis, using minimum sizes,
	 * plus one gap on each side and the insets. For example, minimum sizes 30x10 and 50x8 with
	 * hgap 2 and vgap 1 give 54 by 12 before insets.
	 */
	public Dimension realMinimumLayoutSize(Container parent)
	{
		synchronized(parent.getTreeLock())
		{
			Insets insets = parent.getInsets();
			int ncomponents = components.size();
			int w = 0, h = 0;
			for(int i=0; i<ncomponents; i++)
			{			
				Component com = (Component) components.elementAt(i);
				Dimension dim = com.getMinimumSize();
				w = Math.max(w, dim.width);
				h = Math.max(h, dim.height);
			}
			return new Dimension(insets.left + insets.right + w + hgap*2, insets.top + insets.bottom + h + vgap*2);
		}
	}

	public Dimension maximumLayoutSize(Container target)
	{
		return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	public float getLayoutAlignmentX(Container parent)
	{
		return 0.5f;
	}

	public float getLayoutAlignmentY(Container parent)
	{
		return 0.5f;
	}

	public void invalidateLayout(Container target)
	{
		;
	}
	
	/**
	 * <code>layoutContainer</code>は、指定されたコンテナに対してこのレイアウトマネージャ
	 * を適用します。引数として渡された<code>parent</code>の持つ<code>Component</code>の
	 * <code>setBounds</code>を呼び出すことで各<code>Component</code>の位置を設定します。
	 * sense（VERTICALかHORIZONTAL）の方向に従って、指定されたコンポーネントを配置します。<p>
	 *
	 * コンポーネントの大きさはコンポーネントの<code>getPreferredSize</code>で得られた値、
	 * 最初に表示されるコンポーネントは<code>top</code>で指定された値になります。
	 * 表示しきれないコンポーネントは表示されません。配置を前後させるには<code>show</code>、
	 * <code>first</code>などのメソッドを使います。
	 * @param parent 指定されたコンテナ。
	 */
	public void layoutContainer(Container parent)
	{
		synchronized(parent.getTreeLock())
		{
			Insets insets = parent.getInsets();
			// The inner area is the container size minus its insets. Gaps are not subtracted, so
			// fitting below compares preferred lengths alone against this area.
			Dimension mdim = parent.getSize();
			mdim.width -= (insets.left + insets.right);
			mdim.height -= (insets.top + insets.bottom);
			Dimension dim = new Dimension(0, 0);

			int ncomponents = components.size();
			// With no components the range is reset to empty, and a pending show target is left in
			// place.
			if(ncomponents == 0)
			{
				last = -1;
				nowtop = -1;
				return;
			}

			// A pending target becomes the new top. If it lies before the old range, it simply
			// becomes the first component shown.
			if(show >= 0)
			{
				top = show; show = -1;
				// If the target is at or past the old end, the loop walks back from it. Each
				// preferred length is subtracted from the available length, and top is lowered
				// while the total still fits, so the target ends as the last visible component.
				// Example: width 100, lengths 30 each and target 5 give top 5, then 4, then 3 (10
				// left); it stops at 2 (-20), so components 3 to 5 show.
				if(top >= last)
				{
					int w = (sense == HORIZONTAL) ? mdim.width : mdim.height;
					for(int i=top; i>=0; i--)
					{
						Dimension d = ((Component) components.elementAt(i)).getPreferredSize();
						w -= (sense == HORIZONTAL) ? d.width : d.height;
						if(w < 0)
						{
							break;
						}
						top = i;
					}
				}
			}

			// last starts at the final index. Each component from top onward that fits sets last
			// to its own index, and dim collects the summed length and the largest cross size.
			last = ncomponents - 1;
			// Clamping keeps top a valid index when it exceeds the count, for example after
			// components were removed.
			top = Math.min(top, last);
			int i = top;
			// Example, horizontal with inner width 100 and preferred widths of 40: component 0
			// fits (40) and component 1 fits (80). Component 2 would make 120 and stops the loop,
			// so last is 1.
			while(i<ncomponents)
			{
				Component com = (Component) components.elementAt(i);
				if(countSize(mdim, com.getPreferredSize(), dim))
				{
					last = i;
				}
				else
				{
					break;
				}
				i++;
			}
			// 末尾まで収まった場合は、残りの領域に前方のコンポーネントを詰める
			if(i >= ncomponents)
			{
				// When everything from top fits, earlier components are added while they still
				// fit, lowering top. Example: three components of 40, inner width 100 and top 2.
				// The forward pass fits 2 (40), this pass adds 1 (80) and rejects 0 (120), so
				// components 1 and 2 show.
				i = top - 1;
				while(i >= 0)
				{
					Component com = (Component) components.elementAt(i);
					if(countSize(mdim, com.getPreferredSize(), dim))
					{
						top = i;
					}
					else
					{
						break;
					}
					i--;
				}
			}
			// Turns last from the index of the last fitting component into an exclusive end.
			last++;
			if(top >= last)
			{
				last = top+1;
			}

			for(i=0; i<top; i++)
			{
				((Component) components.elementAt(i)).setVisible(false);
			}
			
			// Placement starts one gap inside the insets. Each component then advances the
			// position by its own length plus one gap.
			Point pos = new Point( hgap + insets.left, vgap + insets.top);
			for(i=top; i<last; i++)
			{
				Component com = (Component) components.elementAt(i);
				com.setVisible(true);
				Dimension dim2 = com.getPreferredSize();

				if(sense == HORIZONTAL)
				{
					// In a row, each component gets its own preferred width and the largest
					// preferred height among the fitted components, so the row shares one height.
					// A column shares one width in the same way.
					com.setBounds(pos.x, pos.y, dim2.width, dim.height);
					pos.x += dim2.width + hgap;
				}
				else
				{
					com.setBounds(pos.x, pos.y, dim.width, dim2.height);
					pos.y += dim2.height + vgap;
				}
			}
			for(i=last; i<ncomponents; i++)
			{
				((Component) components.elementAt(i)).setVisible(false);
			}
			// Recorded so that getStatus reports the top actually used, not the requested one.
			nowtop = top;
		}
	}

	/**
	 * 現在表示中の<code>Component</code>の状態を返します。
	 */
	public Status getStatus()
	{
		// last-1 turns the exclusive end into the index of the last visible component.
		return new Status(nowtop, last-1, components.size());
	}
	
	/**
	 * 指定したコンポーネントを含むようになるまで移動し、再描画を要求します。
	 * @param parent <code>AlignLayout</code>を管理する<code>Component</code>。
	 * @param index Layout内のコンポーネント番号。
	 */
	public void show(Container parent, int index)
	{
		synchronized(parent.getTreeLock())
		{
			checkLayout(parent);
			// An index already in the visible range changes nothing. Otherwise the container is
			// only invalidated, so the move takes effect at its next validation. first, next,
			// previous and last, by contrast, validate at once.
			if((top <= index) && (index < last)) return;
			show = index;
			parent.invalidate();
		}
	}

	/**
	 * LayoutのcontainerがLayoutを管理しない場合に<code>IllegalArgumentException</code>を
	 * throwするように、Layoutは自身の状態をcheckします。
	 * @param parent <code>AlignLayout</code>を管理する<code>Component</code>。
	 */
	private void checkLayout(Container parent)
	{
		// The comparison is by identity, so another AlignLayout with the same settings is still
		// rejected.
		if(parent.getLayout() != this)
		{
			throw new IllegalArgumentException("wrong parent for AlignLayout");
		}
	}

	/**
	 * 次々にコンポーネントを追加する場合、1つのコンポーネント分だけ追加するとして、
	 * Layoutがこの先サイズを超えるかどうかを判定します。
	 * 超えない場合は集計データに加算して<code>true</code>を返します。
	 * @param parent 配置できる領域の大きさ。
	 * @param child 追加する<code>Component</code>の大きさ。
	 * @param dim 現在までの<code>Component</code>の集計データ。
	 */
	private boolean countSize(Dimension parent, Dimension child, Dimension dim)
	{
		// Only the sense axis is checked against the limit, while the cross size just tracks the
		// largest seen. A child that fails leaves dim unchanged. For example, limit 100, dim width
		// 80 and child 30 give 110, so false is returned.
		if(sense == HORIZONTAL)
		{
			if(dim.width + child.width > parent.width) return false;
			dim.width += child.width; dim.height = Math.max(dim.height, child.height);
		}
		else
		{
			if(dim.height + child.height > parent.height) return false;
			dim.width = Math.max(dim.width, child.width); dim.height += child.height;
		}
		return true;
	}

	/**
	 * container中のコンポーネントを<code>first</code>に切り替えて再描画を要求します。
	 * すでに先頭から表示している場合、このメソッドは効果がありません。
	 * @param parent <code>AlignLayout</code>を管理する<code>Component</code>。
	 */
	public void first(Container parent)
	{
		synchronized(parent.getTreeLock())
		{
			checkLayout(parent);
			if(top == 0) return;
			top = 0;
			parent.invalidate();
			// validate right after invalidate runs layoutContainer immediately with the new top.
			parent.validate();
		}
	}

	/**
	 * container中のコンポーネントを次のコンポーネントに切り替えて再描画を要求します。
	 * 末尾まで表示している場合、このメソッドは効果がありません。
	 * @param parent <code>AlignLayout</code>を管理する<code>Component</code>。
	 */
	public void next(Container parent)
	{
		synchronized(parent.getTreeLock())
		{
			checkLayout(parent);
			// If last is at or past the count, the final component is already visible and there is
			// nothing further to scroll to.
			if(last >= components.size()) return;
			top++;
			parent.invalidate();
			parent.validate();
		}
	}

	/**
	 * container中のコンポーネントを前のコンポーネントに切り替えて再描画を要求します。
	 * すでに先頭から表示している場合、このメソッドは効果がありません。
	 * @param parent <code>AlignLayout</code>を管理する<code>Component</code>。
	 */
	public void previous(Container parent)
	{
		synchronized(parent.getTreeLock())
		{
			checkLayout(parent);
			if(top == 0) return;
			// top moves back by one, and layoutContainer refits the range from there.
			top--;
			parent.invalidate();
			parent.validate();
		}
	}
	
	/**
	 * container中のコンポーネントを<code>last</code>に切り替えて再描画を要求します。
	 * 末尾まで表示している場合、このメソッドは効果がありません。
	 * @param parent <code>AlignLayout</code>を管理する<code>Component</code>。
	 */
	public void last(Container parent)
	{
		synchronized(parent.getTreeLock())
		{
			checkLayout(parent);
			if(last >= components.size()) return;
			// With top at the final index, layoutContainer fits that component and then backfills
			// earlier ones. The tail is therefore shown as fully as the space allows.
			top = components.size() - 1;
			parent.invalidate();
			parent.validate();
		}
	}

	/**
	 * 文字列表現にして返します。<br>
	 * この文字列はデバッグ用です。
	 */
	public String toString()
	{
		return getClass().getName() + "[hgap=" + hgap + ",vgap=" + vgap + "]";
	}

	/**
	 * <code>AlignLayout</code>の状態クラスです。
	 */
	public final class Status
	{
		/**
		 * A fixed snapshot of one layout, in which last is an inclusive index.
		 */
		private final int top;
		private final int last;
		private final int total;

		/**
		 * The constructor is private, so outside code gets a Status only through getStatus.
		 */
		private Status(int top, int last, int total)
		{
			this.total = total; this.top = top; this.last = last;
		}

		public String toString()
		{
			return getClass().getName() + "[top=" + top + ",last=" + last + ",total=" + total + "]";
		}

		public int getTop()
		{
			return top;
		}

		public int getLast()
		{
			return last;
		}

		public int getTotal()
		{
			return total;
		}
	}
}
