/*
 * Draws a window's status line as a lightweight container: a text component in the center and a
 * right-aligned row of icon components on the east side. setText stores the text and repaints only
 * the text part, while setIcons replaces the whole icon row and lays it out again. The colors and
 * font come from a theme, with system colors when the theme has none. The container paints its own
 * background and the top border itself, then the children on top.
 */
package net.melvorix.kagetaka.viewer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.SystemColor;

import net.melvorix.kagetaka.awt.ColorConverter;
import net.melvorix.kagetaka.awt.StatusBarIcon;
import net.melvorix.kagetaka.viewer.theme.Theme;

/**
 * The status line at the foot of the window: the status text on the left and the icons of the
 * page (the SSL key...) on the right, each icon taking its own mouse listener.
 */
class ViewerStatusBar extends Container
{
    /**
     * Read by Text.paint; null shows no text.
     */
    private String text;
    private Container iconPanel;
    private Component textPanel;

    /**
     * The center part takes all width not used by the icons on the east side.
     */
    ViewerStatusBar(Theme theme)
    {
        setLayout(new BorderLayout(2, 0));
        add(textPanel = new Text(), BorderLayout.CENTER);
        add(iconPanel = new Container(), BorderLayout.EAST);
        iconPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 2, 1));
        setTheme(theme);
    }

    void setTheme(Theme theme)
    {
        Color c;
        // A color the theme does not define falls back to the system control colors.
        setBackground((c = theme.getColor("browser.statusbar.background")) != null ? c : SystemColor.control);
        setForeground((c = theme.getColor("browser.statusbar.foreground")) != null ? c : SystemColor.controlText);
        setFont(theme.getFont("browser.statusbar.font"));
        repaint();
    }

    void setText(String text)
    {
        this.text = text;
        // Only the text part repaints; the icons stay as they are.
        textPanel.repaint();
    }

    void setIcons(StatusBarIcon[] icons)
    {
        iconPanel.removeAll();
        for (int i = 0; i < icons.length; i++) iconPanel.add(new Icon(icons[i]));
        // validate is needed so the new icons are laid out before they are drawn.
        validate();
        repaint();
    }

    public void update(Graphics g)
    {
        // Calls paint without clearing first; paint fills the background itself.
        paint(g);
    }

    public void paint(Graphics g)
    {
        // A lightweight container paints its own background and the separator line on top.
        Dimension size = getSize();
        g.setColor(getBackground());
        g.fillRect(0, 0, size.width, size.height);
        g.setColor(ColorConverter.getDarker(getBackground()));
        g.drawLine(0, 0, size.width - 1, 0);
        super.paint(g);
    }

    private final class Text extends Component
    {
        public Dimension getPreferredSize()
        {
            Font font = getFont();
            // The width is 0 because the center part is stretched anyway. With no font, 18 pixels
            // is used as the height.
            return new Dimension(0, font != null ? getFontMetrics(font).getHeight() + 4 : 18);
        }
        public void paint(Graphics g)
        {
            if (text == null || getFont() == null) return;
            FontMetrics fm = getFontMetrics(getFont());
            g.setColor(getForeground());
            // The text is centered vertically: a height of 20 with a font height of 14 and an
            // ascent of 11 puts the baseline at 3 + 11 = 14.
            g.drawString(text, 2, (getSize().height - fm.getHeight()) / 2 + fm.getAscent());
        }
    }

    private static final class Icon extends Component
    {
        private final StatusBarIcon icon;
        private Icon(StatusBarIcon icon)
        {
            this.icon = icon;
            // Clicks on the icon go to the listener the icon brings with it, if it has one.
            if (icon.getMouseListener() != null) addMouseListener(icon.getMouseListener());
        }
        public Dimension getPreferredSize()
        {
            Image image = icon.getIcon();
            // An image still loading reports -1; 16 x 16 holds its place until it is known.
            if (image == null || image.getWidth(this) < 0) return new Dimension(16, 16);
            return new Dimension(image.getWidth(this), image.getHeight(this));
        }
        public void paint(Graphics g)
        {
            Image image = icon.getIcon();
            // The component is the image observer, so an image that is still loading gets drawn
            // again once more of it arrives.
            if (image != null) g.drawImage(image, 0, 0, this);
        }
    }
}
