/*
 * Builds the About panel and routes its commands. The constructor joins appVersion and the
 * SettingsStore counters into one text block, formatting seconds with formatDuration and bytes
 * with formatNumber. Separator-divided items for the update hint, a link and the statistics entry
 * follow. handleCommand compares labels with translated strings, so every language file must keep
 * those keys.
 */
package unnamed;

import javax.microedition.lcdui.Command;

/**
 * 关于窗口类
 */
public final class AboutScreen extends Panel {
	/**
	 * Public and static; the static block below appends the version number once, at class load.
	 */
	public static String appVersion = "Anyview ";
	static {
		appVersion += "3.2.24";
	}

	public AboutScreen() {

		this.setTitle(Localizer.translate("About"));
		StringBuffer sb = new StringBuffer();

		sb.append(appVersion).append('\n').append('\n');

		// sessionCount, booksRead and the other counters are read once here, so the text does not
		// change while the panel stays open.
		sb.append(Localizer.translate("Used Time:")).append(
				SettingsStore.sessionCount).append('\n');

		sb.append(Localizer.translate("Read Time:")).append(
				formatDuration(SettingsStore.usageSeconds)).append('\n');
		sb.append(Localizer.translate("Read Books:")).append(
				SettingsStore.booksRead).append('\n');
		sb.append(Localizer.translate("Total Bytes:")).append(
				formatNumber(SettingsStore.bytesRead)).append('\n');

		sb.append(" ");

		Form2 form = new Form2();
		form.addItem(new TextItem(sb.toString()));
		//形成分界线后，再加提示
		form.addItem(new Separator(1, new Integer(Theme.borderColor), 1));	
		form.addItem(new TextItem(Localizer.translate("Check Update")));	
		form.addItem(new Separator(1, new Integer(Theme.borderColor), 1));								 	
		form.addItem(new TextItem("http://www.reader-site.example", 	"http://www.reader-site.example/anyview.asp"));
		form.addItem(new Separator(1, new Integer(Theme.borderColor), 1));
		form.addItem(new TextItem(">> 参与Anyview用户统计 <<", "AnyviewID",true));

		this.addItem(form);

		setCommand(new Command(Localizer.translate("System Info"), Command.OK,1));

		setCommand(new Command(Localizer.translate("Close"), Command.EXIT, 1));

	}

	public final void handleCommand(Command command, Component item) {
		String label = command.getLabel();
		if (label.equals(Localizer.translate("Close"))) {
			display.popScreen();
			return;
		} else if (label.equals(Localizer.translate("System Info"))) {
			// 打开系统信息窗口
			display.popScreen();
			// The About panel is popped first, so SystemInfoScreen takes its place instead of
			// stacking on top of it.
			display.pushScreenWithTransition(new SystemInfoScreen(), 4);
			return;
		} else if(label.equals("AnyviewID")){
			display.pushScreenWithTransition(new FeedbackPlanForm(this), 4);
			return;
		}
		// 打开浏览器
		if (item instanceof TextItem) {
			// Any TextItem action not matched above opens that item's label as a URL.
			TextItem textItem = (TextItem)item;
			DeviceHelper.openUrl(textItem.label);
		}
	}

	/**
	 * Takes whole hours, then whole minutes from what is left, then the remaining seconds: 3725
	 * gives "1 HH 2 MM 5 SS".
	 */
	private static String formatDuration(long seconds) {
		long hours = seconds / 3600L;
		seconds -= 3600L * hours;
		long minutes = seconds / 60L;
		seconds -= 60L * minutes;
		return (new StringBuffer()).append(hours).append(" HH ").append(minutes)
				.append(" MM ").append(seconds).append(" SS").toString();
	}

	/**
	 * Builds comma groups from the right. For 1234567 the last group is "567", the loop adds
	 * "234,", and the leftover 1 gives "1,234,567". Values under 1000, negatives included, come
	 * back unchanged.
	 */
	private static String formatNumber(long value) {
		if (value < 1000L) {
			return (new StringBuffer()).append(value).toString();
		} else {
			StringBuffer sb = new StringBuffer();
			long rest = value / 1000L;
			sb.insert(0, threeDigits(value - rest * 1000L));

			// 每三位加一个逗号
			while (rest >= 1000L) {
				long higher = rest / 1000L;
				String group = threeDigits(rest - higher * 1000L);
				sb.insert(0, (new StringBuffer(group)).append(",").toString());
				rest = higher;
			}

			if (rest > 0L) {
				sb.insert(0, (new StringBuffer(String.valueOf(rest))).append(
						",").toString());
			}

			return sb.toString();
		}
	}

	/**
	 * Pads with leading zeros to three digits, so 5 becomes "005". Inner groups need this; the
	 * leftmost group is appended without it.
	 */
	private static String threeDigits(long group) {
		String digits = String.valueOf(group);
		while (digits.length() < 3) {
			digits = "0" + digits;
		}
		return digits;
	}
}
