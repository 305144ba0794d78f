package unnamed;

import javax.microedition.lcdui.Command;

/**
 * Group of check boxes; in single-select mode checking one option clears all the others.
 */
public final class RadioGroup extends Form2 {
	private boolean singleSelect = false;
	public ItemListener listener = null;
	/** The command of the option last activated. */
	public Command currentCommand = null;
	
	public RadioGroup(){
		singleSelect = false;
	}
	
	public RadioGroup(final boolean singleSelect){
		this.singleSelect = singleSelect;
	}	
	
	public final void addOption(final CheckBoxItem op){
		// The command label is the option's index in the group, which onSelect parses back to find
		// the option.
		op.setCommand(new Command("" + children.size(), Command.OK, 1));
		op.radio = singleSelect;
		op.group = this;
		super.addItem(op);
	}
	
	public final int getSelectedIndex(){
		for (int i=0; i < children.size(); i++){
			final CheckBoxItem mi = (CheckBoxItem)children.elementAt(i);
			if (mi.checked) return i;
		}
		// Returns -1 when nothing is checked, and getSelected then returns null.
		return -1;
	}
	
	public final void selectIndex(final int index){
		// Out-of-range indexes are ignored, and so is the index that is already selected.
		if (index < 0 || index > children.size() - 1) {
			return;
		}
		
		final int old = getSelectedIndex();
		if (old == index) return;
		
		if (old >= 0) {
			final CheckBoxItem oc = (CheckBoxItem)children.elementAt(old);
			oc.checked = false;
			children.setElementAt(oc, old);
		}
		final CheckBoxItem mi = (CheckBoxItem)children.elementAt(index);
		mi.checked = true;
		children.setElementAt(mi, index);
	}
	
	public final CheckBoxItem getSelected(){
		CheckBoxItem mi;
		for (int i=0; i < children.size(); i++){
			mi = (CheckBoxItem)children.elementAt(i);
			if (mi.checked) return mi;
		}
		return null;
	}

	public final boolean onSelect() {
		final int i = Integer.parseInt(currentCommand.getLabel());
		final CheckBoxItem mi;
		boolean select;
		// Single-select always checks the tapped option, so it cannot be unchecked by tapping it
		// again.
		if(singleSelect) {
			/**
			 * Single Select
			 */
			for (int j=0; j < children.size(); j++){
				((CheckBoxItem)children.elementAt(j)).checked = false;
			}
			mi = (CheckBoxItem)children.elementAt(i);
			select = true;
		} else {
			/**
			 * Multiple Select
			 */
			mi = (CheckBoxItem)children.elementAt(i);
			if (mi.checked) {
				select = false;
			} else {
				select = true;
			}
		}
		mi.checked = select;
		// The listener is told after the checked state changes, so it reads the new selection.
		if (listener != null) listener.accept(this);
		return true;
	}
}
