/*
 * Holds CheckBoxItem options, either as radio buttons where picking one unchecks the rest, or as
 * independent toggles. addOption gives each option a command labelled with its index; onSelect
 * parses currentCommand's label back to that index, updates the checked flags and notifies
 * listener.
 */
package unnamed;

import javax.microedition.lcdui.Command;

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
	
	public final void addOption(final CheckBoxItem option){
		// The label is the index the option is about to take, e.g. "2" for the third option.
		option.setCommand(new Command("" + children.size(), Command.OK, 1));
		option.radio = singleSelect;
		option.group = this;
		super.addItem(option);
	}
	
	/**
	 * Returns the first checked index, or -1 when none is checked.
	 */
	public final int getSelectedIndex(){
		for (int i=0; i < children.size(); i++){
			final CheckBoxItem option = (CheckBoxItem)children.elementAt(i);
			if (option.checked) return i;
		}
		return -1;
	}
	
	public final void selectIndex(final int index){
		// Out-of-range indexes are ignored; unlike onSelect, this never notifies listener.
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
		final CheckBoxItem option = (CheckBoxItem)children.elementAt(index);
		option.checked = true;
		children.setElementAt(option, index);
	}
	
	public final CheckBoxItem getSelected(){
		CheckBoxItem option;
		for (int i=0; i < children.size(); i++){
			option = (CheckBoxItem)children.elementAt(i);
			if (option.checked) return option;
		}
		return null;
	}

	public final boolean onSelect() {
		// currentCommand must be set before this call; a null command throws.
		final int i = Integer.parseInt(currentCommand.getLabel());
		final CheckBoxItem option;
		boolean select;
		if(singleSelect) {
			/**
			 * Single Select
			 */
			for (int j=0; j < children.size(); j++){
				((CheckBoxItem)children.elementAt(j)).checked = false;
			}
			option = (CheckBoxItem)children.elementAt(i);
			select = true;
		} else {
			/**
			 * Multiple Select
			 */
			option = (CheckBoxItem)children.elementAt(i);
			if (option.checked) {
				select = false;
			} else {
				select = true;
			}
		}
		option.checked = select;
		if (listener != null) listener.accept(this);
		return true;
	}
}
