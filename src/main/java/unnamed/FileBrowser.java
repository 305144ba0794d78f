/*
 * Lets the user step through the files of a list that carry one of the given extensions, starting
 * after the file now open, and hands the chosen path to the owning panel. The constructor filters
 * the list, picks the first name and anchors the screen at the bottom; handleCommand moves through
 * the names with next and previous, rewriting nameField. On Open, or activation of a non-empty
 * name field, the screen is popped first and the parent's onItemCommandWithArgs then gets dirPath
 * + "/" + name as the only argument.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public final class FileBrowser extends BaseScreen {
    public ScrollingTextItem nameField = new ScrollingTextItem("");
    /**
     * Position in the filtered files of the name shown; -1 until the constructor picks one.
     */
    public int index = -1;
    public String dirPath = null;
    public FileList files = null;
    private String[] extensions = null;

    public FileBrowser(Panel owner, FileList files, int idx, String[] extensions) {
        super(owner);
        this.extensions = extensions;
        Form2 form;
        (form = new Form2()).addItem(this.nameField);
        form.addItem(new Separator());
        // A list with one name or none is not filtered at all, so files stays null.
        if (files != null && files.count > 1) {
            this.files = new FileList();
            for (int i = 0; i < files.count; i++) {
                String item = (String) files.get(i);
                if (this.accepts(item))
                    this.files.add(item);
                // idx becomes the place in the filtered list of the open file, or of the last
                // kept name before it.
                if (i == idx)
                    idx = this.files.count - 1;
            }
        }
        // With no name kept either, the same empty line and Close are shown.
        if (this.files != null && this.files.count > 0) {
            form.addItem(new TextItem(Localizer.translate("Next"), "next"));
            form.addItem(new TextItem(Localizer.translate("Previous"), "previous"));
            // Starts at the name after the open file, wrapping: with three kept names and idx 2
            // the index would be 3 and becomes 0; with idx -1 (no kept name at or before the open
            // file) it is 0.
            this.index = idx + 1;
            if (this.index > this.files.count - 1)
                this.index = 0;
            String f = (String) this.files.get(this.index);
            // Each kept name must contain '/': dirPath, used as the title, is what comes before
            // the last one, and nameField gets what follows.
            this.dirPath = f.substring(0, f.lastIndexOf('/'));
            this.setTitle(this.dirPath);
            this.nameField.text = f.substring(f.lastIndexOf('/') + 1);
            this.setCommand(new Command(Localizer.translate("Open"), Command.OK, 1));
        } else {
            form.addItem(new TextItem(""));
        }
        this.addItem(form);
        // layout() sets the height that absY is derived from, so it must come first.
        this.maxHeight = 100;
        this.layout();
        // 放在屏幕底部
        this.absY = display.getScreenHeight() - this.height;
        this.setCommand(new Command(Localizer.translate("Close"), Command.EXIT, 1));
    }

    public final void handleCommand(Command command, Component source) {
        String label = command.getLabel();
        if (label.equals(Localizer.translate("Close"))) {
            display.popScreen();
        } else if (label.equals(Localizer.translate("Open"))) {
            if (this.parent == null)
                return;
            // This screen is removed before the parent receives the command.
            display.popScreen();
            this.parent.onItemCommandWithArgs(this, new Command(Localizer.translate("Open"), Command.OK, 1), new Object[] {
                    this.dirPath + "/" + this.nameField.text
            });
        } else {
            if (label.equals("next")) {
                this.index++;
                if (this.index > this.files.count - 1)
                    this.index = 0;
                String f = (String) this.files.get(this.index);
                this.nameField.text = f.substring(f.lastIndexOf('/') + 1);
                this.repaintDisplay();
                return;
            }
            if (label.equals("previous")) {
                this.index--;
                if (this.index < 0)
                    this.index = this.files.count - 1;
                String f = (String) this.files.get(this.index);
                this.nameField.text = f.substring(f.lastIndexOf('/') + 1);
                this.repaintDisplay();
                return;
            }
        }
        // The name field acts as an Open button; an empty name, as shown when no file was kept,
        // does nothing.
        if (source instanceof ScrollingTextItem) {
            if ("".equals(((ScrollingTextItem) source).text))
                return;
            if (this.parent == null)
                return;
            display.popScreen();
            this.parent.onItemCommandWithArgs(this, new Command(Localizer.translate("Open"), Command.OK, 1), new Object[] {
                    this.dirPath + "/" + this.nameField.text
            });
        }
    }

    private boolean accepts(String s) {
        String ext = Util.extensionOf(s);
        // Matching is exact String.equals on the extension, so a null extensions array accepts no
        // name.
        for (int i = 0; this.extensions != null && i < this.extensions.length; i++) {
            if (this.extensions[i].equals(ext)) {
                return true;
            }
        }
        return false;
    }
}
