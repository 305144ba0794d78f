/*
 * Stand-in for the SMS network, a device that can't be had here. MicroEmulator opens "sms://..." through the
 * class org.microemu.cldc.sms.Connection; this one comes before microemu-jsr-120's (which does nothing) on the
 * class path. Every text message sent is kept in the list sent ({number, text}) and appended in UTF-8 to
 * $HOME/.microemulator/sms.txt as "To: <number>", the text, then an empty line. Nothing is received.
 */
package org.microemu.cldc.sms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation {

    /** The messages sent, oldest first: {number, text}. */
    public static final List<String[]> sent = new Vector<String[]>();

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
        return new Messages(name);
    }

    static String number(String address) {
        return address == null ? "" : address.substring(address.indexOf("://") + 3);
    }

    static class Messages implements MessageConnection {
        final String address;

        Messages(String address) {
            this.address = address;
        }

        public Message newMessage(String type) {
            return newMessage(type, address);
        }

        public Message newMessage(String type, String address) {
            Text m = new Text();
            m.setAddress(address);
            return m;
        }

        /**
         * Always 1 here, whatever the text's length; WMA counts the segments the message needs.
         */
        public int numberOfSegments(Message message) {
            return 1;
        }

        public Message receive() throws IOException {
            throw new IOException("the stand-in SMS network receives nothing");
        }

        public void send(Message message) throws IOException {
            String number = number(message.getAddress());
            if (number.length() == 0) {
                throw new IllegalArgumentException("no phone number");
            }
            String text = ((TextMessage) message).getPayloadText();
            sent.add(new String[] {number, text});
            File log = new File(System.getProperty("user.home"), ".microemulator/sms.txt");
            log.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(log, true);
            try {
                out.write(("To: " + number + "\n" + text + "\n\n").getBytes("UTF-8"));
            } finally {
                out.close();
            }
        }

        public void setMessageListener(MessageListener listener) {
        }

        public void close() {
        }
    }

    static class Text implements TextMessage {
        String address;
        String text;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return null;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
