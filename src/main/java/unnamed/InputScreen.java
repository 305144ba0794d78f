/*
 * Shows a one-field form preset to the file name from a path and returns the edited text to the
 * parent. OK pops this screen, then calls the parent's onItemCommandWithArgs with a translated
 * "Input" command and the text as argv[0]. Close only pops.
 */
package unnamed;

import javax.microedition.lcdui.Command;

/*
 * 获取输入的字符串
 */
public final class InputScreen extends BaseScreen
{
	/**
	 * 用于获取输入的TextField类
	 */
   public TextField2 field = new TextField2();
   
   /**
    * 得到输入的构造函数
    * @param parent 接收输入结果的窗口
    * @param path 文件路径，输入框初始为其中的文件名
    */
   public InputScreen(Panel parent, String path) {
		super(parent);
		
		this.setTitle(Localizer.translate("Input"));
		
		// Only the file name after the last '/' goes into the field.
		path = path.substring(path.lastIndexOf('/') + 1);
		Form2 form = new Form2();
		form.addItem(new Separator());
		this.field.text = path;
		form.addItem(this.field);
		this.addItem(form);
		// The form is laid out at a height limit of 100 before the viewport is sized to the screen
		// below the title.
		this.maxHeight = 100;
		this.layout();
		this.viewportHeight = display.getScreenHeight() - this.getTitleHeight();
		this.setCommand(new Command(Localizer.translate("OK"), Command.OK, 1));
		this.setCommand(new Command(Localizer.translate("Close"), Command.EXIT, 1));
	}

	public final void handleCommand(Command command, Component item) {
		String label = command.getLabel();
		if(label.equals(Localizer.translate("Close"))) {
			display.popScreen();
		} else if(label.equals(Localizer.translate("OK"))) {
			// Popped before the parent is notified, so the parent is on top again when it handles
			// the text.
			display.popScreen();
			this.parent.onItemCommandWithArgs(this, new Command(Localizer.translate("Input"), Command.OK, 1), new Object[] {this.field.text});
		}
	}
}
