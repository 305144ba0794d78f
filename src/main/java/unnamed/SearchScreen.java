/*
 * Shows a search field and opens the result in the browser. The field is static, so typed text
 * survives between openings. Search appends the field's UTF-8 bytes, each percent-encoded, to the
 * translated "SearchEngine" string and passes the URL to DeviceHelper.openUrl. onShow rebuilds the
 * form each time, calling reset before adding it.
 */
package unnamed;

import javax.microedition.lcdui.Command;

/*
 * 搜索栏窗口类
 */
public final class SearchScreen extends Panel
{
	/**
	 * Shared by every SearchScreen instance.
	 */
	private static TextField2 searchField = new TextField2();

	public SearchScreen() {
		setTitle(Localizer.translate("Search"));
		commandListener = this;
		this.setCommand(new Command(Localizer.translate("Close"), Command.EXIT, 1));
		this.rebuildMenu();
	}

	public final void onAttach() {
	}

	public final void onShow() {
		super.onShow();
		// Rebuilding on each show refreshes the field icon and the translated texts.
		this.rebuildMenu();
		this.layout();
		return;
	}

	private void rebuildMenu() {
		this.reset();
		searchField.icon = FileManager.txtIcon;

		Form2 form = new Form2();
		form.addItem(new Separator());
		form.addItem(searchField);
		form.addItem(new TextItem(Localizer.translate("Search"), Localizer.translate("Search")));
		form.addItem(new Separator(1, new Integer(Theme.borderColor), 1));
		form.addItem(new Separator(10));
		form.addItem(new TextItem(Localizer.translate("voyager_ad"), "voyager_ad"));

		form.addItem(new Separator(0));
		this.addItem(form);
	}

	public final void handleCommand(Command command, Component item) {
		String label = command.getLabel();

		if(label.equals(Localizer.translate("Close"))) {
			display.popScreen();
		} else if(label.equals(Localizer.translate("Search"))) {
			StringBuffer sb = new StringBuffer();

			sb.append(Localizer.translate("SearchEngine"));

			// 搜索词按 UTF-8 字节做百分号编码
			String search = searchField.text;
			try {
                byte[]  bytes = search.getBytes("UTF-8");
                // A space, byte 0x20, becomes "%20"; the mask reads each signed byte as 0 to 255.
                for (int i = 0; i < bytes.length; i++) {
                    // Each byte is percent-encoded as two hex digits, e.g. "%0a".
                    sb.append('%').append((bytes[i] & 0xff) < 0x10 ? "0" : "").append(Integer.toHexString(bytes[i] & 0xff));
                }
            } catch (Throwable ex) {
            }
			DeviceHelper.openUrl(sb.toString());
		} else if(label.equals("voyager_ad")) {
		DeviceHelper.openUrl("http://v.partner-portal.example/?from=anyview&back=");
		}
	}
}
