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

    // implements OptionComponent

    public void initialize(ViewerOption option, final Setter setter, final String key) {
        this.themes = option.getThemeManager().getThemes();
        String current = option.getPropertyString(key);
        for (int i = 0; i < themes.length; i++) {
            choice.add(themes[i].getName());
            if (themes[i].getKey().equals(current)) {
                choice.select(i);
            }
        }
        choice.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                int index = choice.getSelectedIndex();
                if (index < 0) {
                    return;
                }
                try {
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
    }

    public void reset() {
    }

    public void dispose() {
    }

}
