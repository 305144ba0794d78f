/*
 * Builds a plain-text report on the device in its constructor and shows it as one text item. Each
 * line goes through appendString into the shared report buffer: display colour depth and canvas
 * size, then optional APIs probed by loading one of their classes with Class.forName, then system
 * properties, memory and time zone. The finished text goes into a TextItem inside a Form2 added to
 * this panel. The Close command, handled by handleCommand, pops the screen.
 */
package unnamed;

import java.util.TimeZone;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

public final class SystemInfoScreen extends Panel {

	/**
	 * Writes one report line as name, value and newline; a null value, as System.getProperty
	 * returns for an undefined key, appears as the text null.
	 */
	private void appendString (String itemName, String itemValue) {
		this.report.append(itemName).append(itemValue).append('\n');
	}

	/**
	 * Initialised before the constructor body runs, so appendString can use it even though it is
	 * declared below.
	 */
	public StringBuffer report = new StringBuffer();

	public SystemInfoScreen() {
		this.setTitle(Localizer.translate("System Info"));
		// device display info...
		Display deviceDisplay = Display.getDisplay(DeviceHelper.getMidlet());
		boolean color = deviceDisplay.isColor();
		int numColors = deviceDisplay.numColors();

		// Monochrome displays report their grey levels unchanged; colour displays report numColors
		// divided by 1024, so 65536 colours reads 64k.
		if (!color) {
			appendString("Levels: ", Integer.toString(numColors));
		} else {
			appendString(Localizer.translate("Colors") + " :", new StringBuffer()
					.append(numColors >> 10).append("k").toString());
		}
		appendString(Localizer.translate("Canvas Width") + ": ", Integer
				.toString(display.getWidth()));
		appendString(Localizer.translate("Canvas Height") + ": ", Integer
				.toString(display.getHeight()));

		// first check support
		// does this device supports jsr 135: Mobile Media API ?
		try {
			// A probe counts an API as present when the named class loads; a
			// ClassNotFoundException marks it as unsupported.
			Class.forName("javax.microedition.media.control.VideoControl");
			appendString(Localizer.translate("MMAPI:"), Localizer.translate("Support"));
			appendString("MMAPI-Version: ", System
					.getProperty("microedition.media.version"));

		} catch (ClassNotFoundException ex) {
			appendString("MMAPI: ", Localizer.translate("Unsupport"));
		}

		// does this device supports jsr 120: WMAPI ?
		try {
			// The inner probe runs only when the outer class loads, so without the outer API the
			// report has no line at all for the inner one.
			Class.forName("javax.wireless.messaging.Message");
			appendString("WMAPI 1.1: ", Localizer.translate("Support"));

			// does this device supports jsr 205: WMAPI ?
			try {
				Class.forName("javax.wireless.messaging.MultipartMessage");
				appendString("WMAPI 2.0: ", Localizer
						.translate("Support"));

			} catch (ClassNotFoundException ex) {
				appendString("WMAPI 2.0: ", Localizer
						.translate("Unsupport"));
			}
		} catch (ClassNotFoundException ex) {
			appendString("WMAPI 1.1: ", Localizer
					.translate("Unsupport"));
		}

		// does this device supports jsr 82: Bluetooth ?
		try {
			Class.forName("javax.bluetooth.DiscoveryAgent");
			appendString("Bluetooth-API: ", Localizer
					.translate("Support"));

			// does this device supports jsr 82: Bluetooth <-> OBEX ?
			try {
				Class.forName("javax.obex.ClientSession");
				appendString("Bluetooth-Obex-API: ", Localizer
						.translate("Support"));

			} catch (ClassNotFoundException ex) {
				appendString("Bluetooth-Obex-API: ", Localizer
						.translate("Unsupport"));
			}
		} catch (ClassNotFoundException ex) {
			appendString("Bluetooth-API: ", Localizer
					.translate("Unsupport"));
		}

		// does this device supports the Mobile 3D Graphics API ?
		try {
			Class.forName("javax.microedition.m3g.Graphics3D");
			appendString("M3G-API: ", Localizer.translate("Support"));
		} catch (ClassNotFoundException ex) {
			appendString("M3G-API: ", Localizer.translate("Unsupport"));
		}

		// does this device supports jsr 75: PIM-PDA ?
		try {
			Class.forName("javax.microedition.pim.PIM");
			appendString("JSR-75(PIM): ", Localizer.translate("Support"));
		} catch (ClassNotFoundException ex) {
			appendString("JSR-75(PIM): ", Localizer.translate("Unsupport"));
		}

		// does this device supports jsr 75: FileAPI ?
		try {
			Class.forName("javax.microedition.io.file.FileSystemRegistry");
			appendString("JSR-75(FC): ", Localizer.translate("Support"));
		} catch (ClassNotFoundException ex) {
			appendString("JSR-75(FC): ", Localizer.translate("Unsupport"));
		}

		// does this device supports jsr 179: Location-API ?
		try {
			Class.forName("javax.microedition.location.Location");
			appendString("Location-API: ", Localizer.translate("Support"));
		} catch (ClassNotFoundException ex) {
			appendString("Location-API: ", Localizer.translate("Unsupport"));
		}

		// does this device supports jsr 172: WebServices ?
		try {
			Class.forName("javax.microedition.xml.rpc.Operation");
			appendString("WebServices-API: ", Localizer
					.translate("Support"));
		} catch (ClassNotFoundException ex) {
			appendString("WebServices-API: ", Localizer
					.translate("Unsupport"));
		}

		// does this device supports jsr 180: SIP ?
		try {
			Class.forName("javax.microedition.sip.SipConnection");
			appendString("SIP-API: ", Localizer.translate("Support"));
		} catch (ClassNotFoundException ex) {
			appendString("SIP-API: ", Localizer.translate("Unsupport"));
		}

		// does this device have vendor specific extensions ?
		// Nokia
		try {
			Class.forName("com.nokia.mid.ui.FullCanvas");
			appendString("Nokia-UI-API: ", Localizer.translate("Support"));
		} catch (ClassNotFoundException ex) {
			appendString("Nokia-UI-API: ", Localizer.translate("Unsupport"));
		}

		// does this device have vendor specific extensions ?
		// Siemens
		try {
			Class.forName("com.siemens.mp.MIDlet");
			appendString("Siemens-Extension-API: ", Localizer
					.translate("Support"));

			try {
				Class.forName("com.siemens.mp.color_game.GameCanvas");
				appendString("Siemens-ColorGame-API: ", Localizer
						.translate("Support"));
			} catch (ClassNotFoundException ex) {
				appendString("Siemens-ColorGame-API: ", Localizer
						.translate("Unsupport"));
			}
		} catch (ClassNotFoundException ex) {
			appendString("Siemens-Extension-API: ", Localizer
					.translate("Unsupport"));
		}


		// These lines record raw system property values; properties the device does not define
		// show as null.
		appendString("supports.video.capture: ", System
				.getProperty("supports.video.capture"));
		appendString("video.encodings: ", System
				.getProperty("video.encodings"));
		appendString("video.snapshot.encodings: ", System
				.getProperty("video.snapshot.encodings"));

		appendString("audio.encoding: ", System.getProperty("audio.encoding"));
		appendString("supports.audio.capture: ", System.getProperty("supports.audio.capture"));
		appendString("supports.recording: ", System.getProperty("supports.recording"));
		appendString("supports.mixing: ", System.getProperty("supports.mixing"));


		// check MMAPI support

		try {
			// This probe catches any Exception, not only ClassNotFoundException, so any failure
			// while loading counts as unsupported.
			Class.forName("javax.microedition.media.Manager");

			appendString("MMAPI present:", Localizer.translate("Support"));
			appendString("microedition.media.version: ", System
					.getProperty("microedition.media.version"));
			appendString("streamable.contents: ", System
					.getProperty("streamable.contents"));

		} catch (Exception e) {
			appendString("MMAPI present:", Localizer.translate("Unsupport"));
		}

		// Check Nokia Sound API support

		String caption = Localizer.translate("Unsupport");
		try {
			Class.forName("com.nokia.mid.sound.Sound");
			caption = Localizer.translate("Support");

		} catch (Exception e) {
		}
		appendString("Nokia Sound: ", caption);


		appendString("Microedition Configuration: ", System.getProperty("microedition.configuration"));
		appendString("Microedition Profiles: ", System.getProperty("microedition.profiles"));
		appendString("microedition.jtwi.version:", System.getProperty("microedition.jtwi.version"));
		appendString("microedition.platform:", System.getProperty("microedition.platform"));
		appendString("microedition.locale:", System.getProperty("microedition.locale"));

		appendString(Localizer.translate("Default Encoding") + " :", System
				.getProperty("microedition.encoding"));
		// Memory figures are shifted right by 10, giving kilobytes rounded down: 2097152 bytes
		// reads 2048k.
		appendString(Localizer.translate("Total Memory") + " :",
				new StringBuffer()
						.append(Runtime.getRuntime().totalMemory() >> 10)
						.append("k").append(" bytes").toString());
		appendString(Localizer.translate("Free Memory") + " :",
				new StringBuffer().append(Runtime.getRuntime().freeMemory() >> 10)
						.append("k").append(" bytes").toString());
		appendString(Localizer.translate("Default TimeZone") + " :",
				TimeZone.getDefault().getID());

		// write the info to display

		final Form2 form = new Form2();

		// The whole report is one text item, so all lines live in a single Form2 child of the
		// panel.
		form.addItem(new TextItem(report.toString()));
		this.addItem(form);

		Command backCmd = new Command(Localizer.translate("Close"),
				Command.EXIT, 1);

		this.setCommand(backCmd);
	}

	public final void handleCommand(Command c, Component item) {
		String label = c.getLabel();

		// Commands are matched by label text, not by object; any command whose label differs from
		// the translated Close is ignored.
		if (label.equals(Localizer.translate("Close"))) {

			display.popScreen();
		}
	}
}
