package net.melvorix.kagetaka.awt.tate;

/**
 * ラジオボタンのグループ。同時にオンになるのは、グループ内の 1 つだけ。
 */
public class CheckboxGroup {

	private Checkbox selected;

	public CheckboxGroup() {
	}

	synchronized Checkbox getSelectedCheckbox() {
		return selected;
	}

	/**
	 * Turns the given box on and the one that was on off. null leaves every box off.
	 */
	synchronized void setSelectedCheckbox(Checkbox box) {
		Checkbox old = selected;
		selected = box;
		if (old != null && old != box) {
			old.setChecked(false);
		}
		if (box != null) {
			box.setChecked(true);
		}
	}
}
