/*
 * Fills a Choice with the names of the themes the theme manager returns, in the same order as the
 * themes array, so a selected index maps straight to its theme. Selecting an item stages that
 * theme's key through the Setter. initialize sets every field and must run before reload or reset.
 * reset shows the key remembered at initialize, and reload shows the property now in force; both
 * then drop the staged change.
 */
package net.melvorix.kagetaka.viewer.option;

import java.awt.Choice;
import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import net.melvorix.kagetaka.Debug;
import net.melvorix.kagetaka.viewer.theme.Theme;

/**
 * テーマを選ぶためのコンポーネント
 * <p>
 * 一覧はテーママネージャが知っているテーマの名前で、キーを設定します。
 */
class OptionComponentTheme implements OptionComponent {

    private Choice choice = new Choice();
    private Theme[] themes;
    private ViewerOption option;
    private Setter setter;
    private String key;
    /** The key of the theme when the page was built. */
    private String opened;

    // implements OptionComponent

    public void initialize(ViewerOption option, final Setter setter, final String key) {
        this.themes = option.getThemeManager().getThemes();
        this.option = option;
        this.setter = setter;
        this.key = key;
        opened = option.getPropertyString(key);
        for (int i = 0; i < themes.length; i++) {
            choice.add(themes[i].getName());
        }
        // When no theme has the stored key, the Choice keeps its own selection.
        show(opened);
        choice.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                int index = choice.getSelectedIndex();
                if (index < 0) {
                    return;
                }
                try {
                    // Stages the theme's key, not the name shown in the list.
                    setter.putPropertyString(key, themes[index].getKey());
                } catch (InvalidValueException ex) {
                    Debug.out.println(ex);
                }
            }
        });
    }

    public Component getComponent() {
        return choice;
    }

    public void reload() {
        show(option.getPropertyString(key));
        setter.rollback(key);
    }

    public void reset() {
        show(opened);
        setter.rollback(key);
    }

    public void dispose() {
    }

    private void show(String themeKey) {
        for (int i = 0; i < themes.length; i++) {
            // No break, so if two themes share a key the last one stays selected; a null key
            // matches none.
            if (themes[i].getKey().equals(themeKey)) {
                choice.select(i);
            }
        }
    }

}
