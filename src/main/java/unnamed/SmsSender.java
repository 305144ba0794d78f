package unnamed;

import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends every String in messages as one text message to phoneNumber through the JSR-120 API, on
 * its own thread; a failure is shown in an Alert.
 */
public final class SmsSender implements Runnable {
	public String phoneNumber;
	public Vector messages;

	/**
	 * Returns at once; the messages are sent from run on a new thread.
	 */
	public final void start() {
		new Thread(this).start();
	}

	public final void run() {
		MessageConnection connection = null;
		try {
			connection = (MessageConnection) Connector.open("sms://" + this.phoneNumber);
			// All messages share one connection. The first failure stops the rest and shows the
			// Alert.
			for (int i = 0; i < this.messages.size(); i++) {
				TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
				message.setPayloadText((String) this.messages.elementAt(i));
				connection.send(message);
			}
		} catch (Exception e) {
			DeviceHelper.getDisplay().setCurrent(new Alert("Error", e.toString(), null, AlertType.ERROR));
		} finally {
			// The connection is closed whether sending succeeded or not.
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (Exception e) {
			}
		}
	}
}
