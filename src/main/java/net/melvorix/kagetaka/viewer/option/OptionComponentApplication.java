/*
 * Builds the options page that lists external applications and lets the user reorder, add, edit
 * and delete them, staging every change through the Setter instead of changing ViewerOption
 * directly. initialize must run first: it fills apps from the option and keeps a separate copy in
 * opened for reset. One ActionListener handles all buttons, changing apps in place or through the
 * Detail dialog and mirroring each change in the AWT List. putAppsList stages the id order under
 * "app.list", and each entry's name, path, option and online values go under keys built as prefix
 * + id + suffix. reload and reset both go through show, which rolls those keys back and redraws
 * the list with nothing selected.
 */
package net.melvorix.kagetaka.viewer.option;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.List;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;

import net.melvorix.kagetaka.Debug;
import net.melvorix.kagetaka.Resource;
import net.melvorix.kagetaka.awt.BrowseButton;
import net.melvorix.kagetaka.awt.DialogBox;
import net.melvorix.kagetaka.awt.LayoutUtils;
import net.melvorix.kagetaka.awt.MessageBox;
import net.melvorix.kagetaka.awt.ToolTip;
import net.melvorix.kagetaka.viewer.option.ViewerOption.Application;

/**
 * アプリケーション管理のためのコンポーネント
 */
class OptionComponentApplication extends Container implements OptionComponent {

    // resource

    private static final String RESOURCE = "net.melvorix.kagetaka.viewer.option.Resources";

    /**
     * Gap in pixels used for the bottom and right insets on this page and for all four insets in
     * the Detail dialog.
     */
    private static final int MARGIN = 3;

    // constants

    private static final String COMMAND_UP = "up";
    /**
     * Action commands set on the buttons; the shared ActionListener tells the five buttons apart
     * only by these strings.
     */
    private static final String COMMAND_DOWN = "down";
    private static final String COMMAND_ADD = "add";
    private static final String COMMAND_EDIT = "edit";
    private static final String COMMAND_DELETE = "delete";

    // fields

    private ViewerOption.Application[] apps;
    /** The entries when the page was built, in their order. */
    private ViewerOption.Application[] opened;

    /**
     * Row i shows apps[i].getName(); every handler keeps the rows in the same order as apps,
     * because they index both with the same number.
     */
    private List list;
    private Button up;
    private Button down;
    private Button add;
    private Button edit;
    private Button delete;
    /**
     * name and path show the selected entry's name and path; show and the deletion of the last
     * entry clear them to empty text.
     */
    private Label name;
    private Label path;
    /**
     * option and setter come from initialize; every edit on this page is staged through setter.
     */
    private ViewerOption option;
    private Setter setter;
    private String key;
    /**
     * May be null; Detail attaches and detaches tips only when it is set.
     */
    private ToolTip toolTip;
    /**
     * Entry whose details the labels show; select compares against it by reference to skip a
     * redundant refresh, and show resets it to null.
     */
    private ViewerOption.Application selectedApp;

    // constructor

    /**
     * コンストラクタ
     */
    OptionComponentApplication() {

        // Grid: the list covers columns 0-3 and rows 1-3, with up and down in column 4, add, edit
        // and delete on row 4, and the name and path labels across all five columns on rows 5 and
        // 6.
        GridBagLayout gbl = new GridBagLayout();
        setLayout(gbl);
        Insets insets = new Insets(0, 0, MARGIN, MARGIN);

        // components

        this.list = new List(5);
        LayoutUtils.addGridBag(
                this, list, gbl, 0, 1, 4, 3, 1d, 0d,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, insets);

        insets.right = 0;
        this.up = new Button(getMessage("button.up"));
        LayoutUtils.addGridBag(
                this, up, gbl, 4, 1, 1, 1, 0d, 0d,
                GridBagConstraints.NONE, GridBagConstraints.WEST, insets);

        this.down = new Button(getMessage("button.down"));
        LayoutUtils.addGridBag(
                this, down, gbl, 4, 2, 1, 1, 0d, 0d,
                GridBagConstraints.NONE, GridBagConstraints.WEST, insets);

        insets.right = MARGIN;
        this.add = new Button(getMessage("button.add"));
        LayoutUtils.addGridBag(
                this, add, gbl, 0, 4, 1, 1, 0d, 0d,
                GridBagConstraints.NONE, GridBagConstraints.WEST, insets);

        this.edit = new Button(getMessage("button.edit"));
        LayoutUtils.addGridBag(
                this, edit, gbl, 1, 4, 1, 1, 0d, 0d,
                GridBagConstraints.NONE, GridBagConstraints.WEST, insets);

        this.delete = new Button(getMessage("button.delete"));
        LayoutUtils.addGridBag(
                this, delete, gbl, 2, 4, 1, 1, 0d, 0d,
                GridBagConstraints.NONE, GridBagConstraints.WEST, insets);

        insets.right = 0;
        this.name = new Label();
        LayoutUtils.addGridBag(
                this, name, gbl, 0, 5, 5, 1, 1d, 0d,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, insets);

        insets.bottom = 0;
        this.path = new Label();
        LayoutUtils.addGridBag(
                this, path, gbl, 0, 6, 5, 1, 1d, 0d,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, insets);

        // set events

        this.up.setActionCommand(COMMAND_UP);
        this.down.setActionCommand(COMMAND_DOWN);
        this.add.setActionCommand(COMMAND_ADD);
        this.edit.setActionCommand(COMMAND_EDIT);
        this.delete.setActionCommand(COMMAND_DELETE);

        // A click on a row refreshes labels and buttons without force, so clicking the entry
        // already shown does nothing; the bounds test covers a deselect or a row past the end of
        // apps.
        list.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                int index = list.getSelectedIndex();
                if (index == -1 || index >= apps.length) {
                    up.setEnabled(false);
                    down.setEnabled(false);
                } else {
                    // move is false because the user has already selected this row in the list.
                    select(index, false, false);
                }
            }
        });

        // Add needs no selection; every other command returns early when no row is selected.
        ActionListener al = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String command = e.getActionCommand();
                if (command.compareTo(COMMAND_ADD) == 0) {
                    showDetail(-1);
                } else {
                    int index = list.getSelectedIndex();
                    if (index == -1 || index >= apps.length) {
                        return;
                    }
                    if (command.compareTo(COMMAND_UP) == 0) {
                        // The first row cannot move up; select also disables the up button there.
                        if (index < 1) {
                            return;
                        }
                        // Swap the entry with the one above, so index 2 moves to 1, relabel both
                        // rows, then reselect the moved entry with force so the buttons match its
                        // new position.
                        Application app = apps[index];
                        apps[index] = apps[index - 1];
                        apps[index - 1] = app;
                        list.replaceItem(apps[index].getName(), index);
                        list.replaceItem(app.getName(), index - 1);
                        select(index - 1, true, true);
                        try {
                            // Only the id order changed, so only "app.list" is staged again; a
                            // rejected value is printed to Debug.out.
                            putAppsList();
                        } catch (InvalidValueException ex) {
                            Debug.out.println(ex);
                        }
                    } else if (command.compareTo(COMMAND_DOWN) == 0) {
                        // The last row cannot move down.
                        if (index >= list.getItemCount() - 1) {
                            return;
                        }
                        Application app = apps[index];
                        apps[index] = apps[index + 1];
                        apps[index + 1] = app;
                        list.replaceItem(apps[index].getName(), index);
                        list.replaceItem(app.getName(), index + 1);
                        select(index + 1, true, true);
                        try {
                            putAppsList();
                        } catch (InvalidValueException ex) {
                            Debug.out.println(ex);
                        }
                    } else if (command.compareTo(COMMAND_EDIT) == 0) {
                        showDetail(index);
                    } else if (command.compareTo(COMMAND_DELETE) == 0) {
                        // Copy every entry except index into an array one shorter; the item count
                        // still includes the deleted row because delItem runs afterwards, so
                        // deleting index 1 of 3 copies apps[2] to newApps[1].
                        ViewerOption.Application app = apps[index];
                        String id = app.getId();
                        Application[] newApps =
                                new Application[apps.length - 1];
                        if (index > 0) {
                            System.arraycopy(apps, 0, newApps, 0, index);
                        }
                        if (index < list.getItemCount() - 1) {
                            System.arraycopy(
                                    apps, index + 1, newApps, index,
                                    apps.length - index - 1);
                        }
                        apps = newApps;
                        list.delItem(index);
                        try {
                            putAppsList();
                            // Besides the new id order, the deleted entry's four keys are staged
                            // as null.
                            setter.putPropertyString(
                                    ViewerOption.KEY_APP_NAME[0] + id + ViewerOption.KEY_APP_NAME[1],
                                    null);
                            setter.putPropertyFile(
                                    ViewerOption.KEY_APP_PATH[0] + id + ViewerOption.KEY_APP_PATH[1],
                                    null);
                            setter.putPropertyString(
                                    ViewerOption.KEY_APP_OPTION[0] + id + ViewerOption.KEY_APP_OPTION[1],
                                    null);
                            setter.putPropertyBoolean(
                                    ViewerOption.KEY_APP_ONLINE[0] + id + ViewerOption.KEY_APP_ONLINE[1],
                                    null);
                        } catch (InvalidValueException ex) {
                            Debug.out.println(ex);
                        }
                        // Select the entry above the deleted one, or the new first entry when row
                        // 0 was deleted: deleting index 0 of 3 gives -1, which is clamped to 0.
                        if (apps.length > 0) {
                            if (--index < 0) {
                                index = 0;
                            }
                            select(index, true, true);
                        } else {
                            up.setEnabled(false);
                            down.setEnabled(false);
                            edit.setEnabled(false);
                            delete.setEnabled(false);
                            name.setText("");
                            path.setText("");
                        }
                    }
                }
            }
        };

        up.addActionListener(al);
        down.addActionListener(al);
        add.addActionListener(al);
        edit.addActionListener(al);
        delete.addActionListener(al);

        // Nothing is selected at construction, so only add starts enabled.
        up.setEnabled(false);
        down.setEnabled(false);
        edit.setEnabled(false);
        delete.setEnabled(false);
    }

    // implements OptionComponent

    /**
     * 初期化を行います
     *
     * @param option
     *            ビューワのオプション
     * @param setter
     *            設定者
     * @param key
     *            キー
     */
    public void initialize(ViewerOption option, Setter setter, String key) {

        // Must be called before any button or list event, because the handlers read apps and
        // setter; the list is appended to here, not cleared first.
        this.option = option;
        this.setter = setter;
        this.key = key;

        this.toolTip = option.getToolTip();
        this.apps = option.getApplications();
        // opened needs its own array because up and down swap entries inside apps in place; an
        // array clone is shallow, so the Application objects are shared.
        this.opened = (Application[]) apps.clone();
        for (int i = 0; i < apps.length; i++) {
            this.list.addItem(apps[i].getName());
        }

    }

    /**
     * コンポーネントを取得します
     *
     * @return コンポーネント
     */
    public Component getComponent() {
        return this;
    }

    /**
     * コンポーネントの情報を再読み込みします
     */
    public void reload() {
        // Reads the applications from the option again and shows them, discarding staged edits
        // through show.
        show(option.getApplications());
    }

    /**
     * エディットされた情報を取り消します
     */
    public void reset() {
        // Cloned again so later swaps in apps cannot alter opened, which lets reset work more than
        // once.
        show((Application[]) opened.clone());
    }

    /**
     * 破棄します
     */
    public void dispose() {
    }

    // privates

    private String getMessage(String key) {
        // Keys are looked up with the prefix "page.application.", so "button.up" becomes
        // "page.application.button.up"; Detail uses this method for its texts too.
        return Resource.getMessage(RESOURCE, "page.application." + key, null);
    }

    /**
     * Shows the entries with none selected, and drops the staged changes of both those shown
     * before and these (an entry added or deleted has keys of its own).
     */
    private void show(Application[] entries) {
        Application[][] both = {apps, entries};
        for (int i = 0; i < both.length; i++) {
            for (int j = 0; j < both[i].length; j++) {
                String id = both[i][j].getId();
                setter.rollback(ViewerOption.KEY_APP_NAME[0] + id + ViewerOption.KEY_APP_NAME[1]);
                setter.rollback(ViewerOption.KEY_APP_PATH[0] + id + ViewerOption.KEY_APP_PATH[1]);
                setter.rollback(ViewerOption.KEY_APP_OPTION[0] + id + ViewerOption.KEY_APP_OPTION[1]);
                setter.rollback(ViewerOption.KEY_APP_ONLINE[0] + id + ViewerOption.KEY_APP_ONLINE[1]);
            }
        }
        // The staged id order is rolled back as well, so it no longer differs from the order being
        // shown.
        setter.rollback("app.list");
        apps = entries;
        list.removeAll();
        for (int i = 0; i < apps.length; i++) {
            list.addItem(apps[i].getName());
        }
        // Clearing selectedApp lets the next unforced select refresh the labels even when it picks
        // the same object.
        selectedApp = null;
        name.setText("");
        path.setText("");
        up.setEnabled(false);
        down.setEnabled(false);
        edit.setEnabled(false);
        delete.setEnabled(false);
    }

    /**
     * Shows apps[index] in the labels and enables up and down by position; move also selects the
     * row in the list, and force redraws even when this entry is already shown. index must lie
     * within apps.
     */
    private synchronized void select(int index, boolean force, boolean move) {
        if (move) {
            list.select(index);
        }
        Application app = apps[index];
        if (!force && app == selectedApp) {
            return;
        }
        name.setText(app.getName());
        path.setText(app.getPath().getPath());
        // Up is enabled except on the first row and down except on the last, so index 0 of 3
        // enables only down.
        up.setEnabled(index > 0);
        down.setEnabled(index < list.getItemCount() - 1);
        edit.setEnabled(true);
        delete.setEnabled(true);
        selectedApp = app;
    }

    /**
     * index -1 opens an empty dialog for a new entry; otherwise the entry at index is edited and
     * keeps its id. Nothing changes when no Frame contains this page or the dialog's result is not
     * 0.
     */
    private void showDetail(int index) {
        Application app = null;
        if (index >= 0) {
            app = apps[index];
        }
        Frame owner = LayoutUtils.getFrame(this);
        if (owner == null) {
            return;
        }
        Detail dialog = new Detail(this, owner, app);
        // The dialog is modal, so show returns only after it has closed.
        dialog.show();
        if (dialog.getResult() != 0) {
            return;
        }
        try {
            String id = dialog.id;
            String name = dialog.name.getText();
            // The field option converts the typed path here; the local String option declared
            // below shadows it only from that line on.
            File path = option.convertRelativeToCanonical(
                    new File(dialog.path.getText()));
            String option = dialog.option.getText();
            boolean online = dialog.online.getState();

            app = new Application(id, name, path, option, online);

            if (index >= 0) {
                list.replaceItem(app.getName(), index);
            } else {
                // A new entry goes just after the selected row, or at the end when none is
                // selected: with 3 rows and row 1 selected, index becomes 2, apps[0..1] stay put
                // and apps[2] moves to slot 3; with none selected, -1+1 is 0, so index becomes 3.
                if ((index = list.getSelectedIndex() + 1) == 0) {
                    index = list.getItemCount();
                }
                Application[] newApps =
                        new Application[apps.length + 1];
                if (index > 0) {
                    System.arraycopy(apps, 0, newApps, 0, index);
                }
                // The list still has its old item count here because addItem comes after.
                if (index < list.getItemCount()) {
                    System.arraycopy(
                            apps, index, newApps, index + 1,
                            apps.length - index);
                }
                apps = newApps;
                list.addItem(app.getName(), index);
            }
            // For an edit this replaces the object in place; for an add it fills the gap left
            // between the two copies.
            apps[index] = app;
            // The id list is staged even for an edit, followed by all four values under the
            // entry's id.
            putAppsList();
            setter.putPropertyString(
                    ViewerOption.KEY_APP_NAME[0] + id + ViewerOption.KEY_APP_NAME[1], name);
            setter.putPropertyFile(
                    ViewerOption.KEY_APP_PATH[0] + id + ViewerOption.KEY_APP_PATH[1], path);
            setter.putPropertyString(
                    ViewerOption.KEY_APP_OPTION[0] + id + ViewerOption.KEY_APP_OPTION[1], option);
            setter.putPropertyBoolean(
                    ViewerOption.KEY_APP_ONLINE[0] + id + ViewerOption.KEY_APP_ONLINE[1], online);

            select(index, true, true);
        } catch (InvalidValueException e) {
            Debug.out.println(e);
        }
    }

    /**
     * Stages the ids of apps, in display order, as the string array under "app.list"; every
     * reorder, add and delete calls it so the staged order matches the list, and an empty apps
     * stages an empty array.
     */
    private void putAppsList() throws InvalidValueException {
        String[] lists = new String[apps.length];
        for (int i = 0; i < lists.length; i++) {
            lists[i] = apps[i].getId();
        }
        setter.putPropertyStrings("app.list", lists);
    }

    /**
     * Modal, non-resizable editor for one entry's name, path, option and online flag; component
     * gives it the page's messages, tool tip, option and current apps for the id check.
     */
    private static final class Detail extends DialogBox {

        private Frame owner;
        /**
         * Null for a new entry until dialogClosing generates one; for an edit it keeps the
         * existing id, so the same keys are overwritten.
         */
        private String id;
        private Label namel;
        private TextField name;
        private Label pathl;
        private TextField path;
        private BrowseButton pathb;
        private Label optionl;
        private TextField option;
        private Checkbox online;

        private final OptionComponentApplication component;

        private Detail(
                OptionComponentApplication component, Frame owner,
                Application app) {
            super(owner, 1);
            this.component = component;
            setResizable(false);
            setModal(true);
            this.owner = owner;
            setTitle(component.getMessage(app != null ? "detail.edit" :
                    "detail.new"));

            if (app != null) {
                id = app.getId();
            }

            GridBagLayout gbl = new GridBagLayout();
            Insets insets = new Insets(MARGIN, MARGIN, MARGIN, MARGIN);
            mainPanel.setLayout(gbl);

            if (app != null) {
                id = app.getId();
            }

            namel = new Label(component.getMessage("name"));
            addToPanel(namel, gbl, 0, 0, 1, 1, 0d, 0d,
                    GridBagConstraints.HORIZONTAL,
                    GridBagConstraints.WEST, insets);
            name = new TextField(app != null ? app.getName() : "");
            addToPanel(name, gbl, 1, 0, 2, 1, 1d, 0d,
                    GridBagConstraints.HORIZONTAL,
                    GridBagConstraints.CENTER, insets);

            pathl = new Label(component.getMessage("path"));
            addToPanel(pathl, gbl, 0, 1, 1, 1, 0d, 0d,
                    GridBagConstraints.HORIZONTAL,
                    GridBagConstraints.WEST, insets);
            // The path field is 30 columns wide, with its browse button beside it in column 2.
            path = new TextField(app != null ? app.getPath().getPath() : "", 30);
            addToPanel(path, gbl, 1, 1, 1, 1, 1d, 0d,
                    GridBagConstraints.HORIZONTAL,
                    GridBagConstraints.CENTER, insets);
            pathb = new BrowseButton(2, path);
            addToPanel(pathb, gbl, 2, 1, 1, 1, 0d, 0d,
                    GridBagConstraints.HORIZONTAL,
                    GridBagConstraints.WEST, insets);

            optionl = new Label(component.getMessage("option"));
            addToPanel(optionl, gbl, 0, 2, 1, 1, 0d, 0d,
                    GridBagConstraints.HORIZONTAL,
                    GridBagConstraints.WEST, insets);
            option = new TextField(app != null ? app.getOption() : "");
            addToPanel(option, gbl, 1, 2, 2, 1, 1d, 0d,
                    GridBagConstraints.HORIZONTAL,
                    GridBagConstraints.CENTER, insets);

            // A new entry starts with online checked.
            online = new Checkbox(component.getMessage("online"),
                    app != null ? app.getOnline() : true);
            addToPanel(online, gbl, 0, 3, 3, 1, 1d, 0d,
                    GridBagConstraints.HORIZONTAL,
                    GridBagConstraints.CENTER, insets);

            pathb.setPathAbsoluter(component.option);

            pack();
        }

        /**
         * Tool tips are attached just before the dialog appears and removed again by
         * detachToolTips when it closes.
         */
        public void show() {
            if (component.toolTip != null) {
                component.toolTip.attachComponent(
                        namel, component.getMessage("name.tips"));
                component.toolTip.attachComponent(
                        name, component.getMessage("name.tips"));
                component.toolTip.attachComponent(
                        pathl, component.getMessage("path.tips"));
                component.toolTip.attachComponent(
                        path, component.getMessage("path.tips"));
                component.toolTip.attachComponent(
                        pathb, component.getMessage("path.tips"));
                component.toolTip.attachComponent(
                        optionl, component.getMessage("option.tips"));
                component.toolTip.attachComponent(
                        option, component.getMessage("option.tips"));
                component.toolTip.attachComponent(
                        online, component.getMessage("online.tips"));
            }
            super.show();
        }

        /**
         * Result 1 closes at once without checks. Any other result needs a non-empty name and
         * path; if either is empty, a message box is shown and false keeps the dialog open.
         */
        protected boolean dialogClosing(int result) {
            if (result == 1) {
                detachToolTips();
                return true;
            }
            if (name.getText().length() == 0 ||
                path.getText().length() == 0) {
                MessageBox.show(
                        owner,
                        component.getMessage("novalue.text"),
                        component.getMessage("novalue.title"),
                        65536);
                return false;
            }
            // Only a new entry needs an id: the hex form of the name field's hashCode() plus a
            // counter, raised until no entry in component.apps has that id; for a hash of 255 with
            // "ff" taken, "100" is tried next.
            if (id == null) {
                // 既存のものと重複しない ID を生成する
                int hash = name.hashCode();
                int fix = 0;
                search:
                while (true) {
                    id = Integer.toHexString(hash + fix);
                    for (int i = 0; i < component.apps.length; i++) {
                        if (component.apps[i].getId().compareTo(id) == 0) {
                            fix++;
                            continue search;
                        }
                    }
                    break;
                }
            }
            // Tips are detached only after validation passes, because a false return leaves the
            // dialog open with its fields still in use.
            detachToolTips();
            return true;
        }

        private void detachToolTips() {
            if (component.toolTip != null) {
                component.toolTip.detachComponent(namel);
                component.toolTip.detachComponent(name);
                component.toolTip.detachComponent(pathl);
                component.toolTip.detachComponent(path);
                component.toolTip.detachComponent(pathb);
                component.toolTip.detachComponent(optionl);
                component.toolTip.detachComponent(option);
                component.toolTip.detachComponent(online);
            }
        }

    }

}
