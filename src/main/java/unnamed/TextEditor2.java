/*
 * A text box of at most 2048 characters whose commands are told apart by translated label in
 * commandAction. OK returns the text to the panel it came from, Send SMS opens an SMS form on it,
 * Estreat appends a timestamped copy to a .txt file on a background thread, and any other label
 * goes back to the panel. Apart from Estreat and an OK with no panel, each path ends by activating
 * MainCanvas.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class TextEditor2 extends TextBox implements CommandListener {

    // 编辑文本功能

    private String text = null;
    /**
     * The panel returned to and given the edited text; may be null.
     */
    private Panel navigator = null;

    public TextEditor2(Panel from, String text) {
        super(Localizer.translate("Text Editor"), text, 2048, TextField.ANY);
        navigator = from;

        Command commandOk = null;
        Command cmdSms = new Command(Localizer.translate("Send SMS"), Command.OK, 2);
        Command commandCancel = null;
        // On platform 2 OK is a BACK command; since commandAction compares labels only, the type
        // changes where the device places it, not what it does.
        if (DeviceHelper.platformId == 2) {
            commandOk = new Command(Localizer.translate("OK"), Command.BACK, 1);
            commandCancel = new Command(Localizer.translate("Cancel"), Command.BACK, 1);
        } else {
            commandOk = new Command(Localizer.translate("OK"), Command.OK, 1);
            commandCancel = new Command(Localizer.translate("Cancel"), Command.BACK, 1);
        }
        this.addCommand(commandOk);
        this.addCommand(commandCancel);
        this.addCommand(cmdSms);
        this.addCommand(new Command(Localizer.translate("Estreat"), Command.OK, 1));
        this.setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable other) {
        System.out.println("from = " + this.navigator);
        if (command.getLabel().equals(Localizer.translate("OK"))) {
            if (this.navigator == null) {
                return;
            }
            // The text goes back as the only argument of a command labelled "Text Editor", then
            // navigator becomes the screen again.
            navigator.onItemCommandWithArgs(navigator, new Command(Localizer.translate("Text Editor"), Command.BACK, 1), new Object[]{this.getString()});
            MainCanvas.getInstance().setScreen(navigator);
        } else {
            if (command.getLabel().equals(Localizer.translate("Send SMS"))) {
                // 发信息
                SmsForm form = new SmsForm(this, this.getString());
                MainCanvas.getInstance().setScreen(form);
            } else if (command.getLabel().equals(Localizer.translate("Estreat"))) {
                // 写入文件
                this.text = ColorUtil.getTimestamp() + "\r\n\r\n" + this.getString() + "\r\n\r\n";

                new Thread() {
                    public final TextEditor2 editor;

                    public void run() {
                        try {
                            // In the System Path as it is now (ReaderCanvas.defaultFile keeps the one at start).
                            final String path = SettingsStore.systemPath + FileStore.fileName() + ".txt";
                            // Stays true for an existing file; a new file takes create()'s result
                            // and first gets the UTF-8 byte order mark EF BB BF.
                            boolean exists = true;
                            // 创建路径
                            FileFacade file = new FileFacade(path, true);
                            if (!file.exists()) {
                                exists = file.create();
                                file.openOutputStream().write(new byte[] { (byte) 0xef, (byte) 0xbb, (byte) 0xbf });
                            }
                            file.close();
                            if (!exists) {
                                DeviceHelper.getDisplay().setCurrent(new Alert("Error", "create file error!", null, AlertType.ERROR));
                                return;
                            }

                            byte[] bytes = TextEditor2.getText(this.editor).getBytes("UTF-8");

                            System.out.println(TextEditor2.getText(this.editor));
                            if (!FileFacade.writeFile(path, bytes)) {
                                DeviceHelper.getDisplay().setCurrent(new Alert("Error", "write file error!", null, AlertType.ERROR));
                                return;
                            }
                            DeviceHelper.getDisplay().setCurrent(new Alert("Success", "Success!", null, AlertType.INFO));
                        } catch (Exception e) {
                            DeviceHelper.getDisplay().setCurrent(new Alert("Error", e.toString(), null, AlertType.ERROR));
                        }

                    }

                    {
                        // Instance initializer, run as the thread object is built, binding editor
                        // to the enclosing TextEditor2.
                        this.editor = TextEditor2.this;
                    }
                }.start();
                // Returns without activate(), leaving the editor current while the thread works;
                // its outcome is shown as an Alert.
                return;
            } else {
                System.out.println(navigator);
                if (navigator != null) {
                    MainCanvas.getInstance().setScreen(navigator);
                }
            }
        }

        MainCanvas.getInstance().activate();
    }

    /**
     * Static accessor the anonymous thread uses to read the private text field.
     */
    public static String getText(TextEditor2 editor) {
        return editor.text;
    }
}
