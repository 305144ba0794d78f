/*
 * Asks for the name of a new item, whether it is a folder, and an encoding for a new file. The
 * whole form is built once in the constructor. On OK the screen closes and hands the parent a
 * "New" command with {name, Boolean folder, Integer type}.
 */
package unnamed;

import javax.microedition.lcdui.Command;

/*
 * 新建文件或文件夹
 */
public final class NewItemScreen extends BaseScreen
{
   /**
    * 新文件(夹)的名字
    */
   public TextField2 field = new TextField2();
   public CheckBoxItem folderBox = new CheckBoxItem(Localizer.translate("Folder"), false);
   /**
    * 新文件的编码, 按 TextEditor 的顺序: GBK, UTF-16LE, UTF-8 (类型 1, 2, 3)
    */
   public RadioGroup typeGroup = new RadioGroup(true);

   /**
    * @param parent 接收结果的窗口, 得到 "New" 命令和 {名字, Boolean 是否文件夹, Integer 类型}
    */
   public NewItemScreen(Panel parent) {
      super(parent);

      this.setTitle(Localizer.translate("New"));

      Form2 form = new Form2();
      form.addItem(new Separator());
      form.addItem(new TextItem(Localizer.translate("Name")));
      form.addItem(this.field);
      this.addItem(form);
      RadioGroup folderGroup = new RadioGroup(false);
      folderGroup.addOption(this.folderBox);
      this.addItem(folderGroup);
      // GBK starts out checked, so an untouched group reports index 0 and the parent gets type 1.
      this.typeGroup.addOption(new CheckBoxItem(Localizer.translate("GBK"), true));
      this.typeGroup.addOption(new CheckBoxItem(Localizer.translate("UNICODE"), false));
      this.typeGroup.addOption(new CheckBoxItem(Localizer.translate("UTF-8"), false));
      this.addItem(this.typeGroup);
      this.maxHeight = 100;
      // Layout has to run before the next line, because the height read there comes from it.
      this.layout();
      // 放在屏幕底部
      this.absY = display.getScreenHeight() - this.height;
      this.setCommand(new Command(Localizer.translate("OK"), Command.OK, 1));
      this.setCommand(new Command(Localizer.translate("Close"), Command.EXIT, 1));
   }

   public final void handleCommand(Command command, Component item) {
      String label = command.getLabel();
      // Commands are matched by their translated labels, so these lookups must use the same keys
      // as the setCommand calls above.
      if (label.equals(Localizer.translate("Close"))) {
         display.popScreen();
      } else if (label.equals(Localizer.translate("OK"))) {
         // The screen is popped before the parent is notified, so anything the parent pushes in
         // response lands above the parent and not beneath this screen.
         display.popScreen();
         // The selected index is shifted by one, so UNICODE at index 1 becomes type 2 and UTF-8 at
         // index 2 becomes type 3.
         this.parent.onItemCommandWithArgs(this, new Command(Localizer.translate("New"), Command.OK, 1),
            new Object[] {this.field.text, new Boolean(this.folderBox.checked),
               new Integer(this.typeGroup.getSelectedIndex() + 1)});
      }
   }
}
