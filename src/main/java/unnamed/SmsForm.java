/*
 * Lets the user send a text as one or more SMS pages. The constructor splits the message into
 * pages by a weighted count and lists each page under a numbered header below a phone number
 * field. OK passes the number and the page list to an SmsSender and starts it. Any command then
 * returns to the screen that opened this form.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

public final class SmsForm
	extends Panel
{
	private Command okCommand;
	private Command cancelCommand;
	private Displayable returnScreen;
	private TextField2 phoneField;
	private Vector pages;

	public SmsForm(Displayable 
			returnScreen, String message)
	{
		this.okCommand = null;
		this.cancelCommand = null;
		this.pages = new Vector();
		this.returnScreen = null;
		setTitle("SMS");
		this.returnScreen = returnScreen;
		Form2 smsForm;
		(smsForm = new Form2())
			.addItem(new TextItem("Phone:"));
		this.phoneField = new TextField2(100,
			"", TextField.PHONENUMBER);
		this.phoneField.gap = 1;
		smsForm.addItem(this.phoneField);
		// Split the message into pages; non-ASCII characters count as two units
		char[] messageChars = 
			message.toCharArray();
		StringBuffer pageBuffer =
				new StringBuffer();
		int messageCharCount = 0;
		for (int charIndex = 0;
				charIndex < messageChars.length;
				charIndex++)
		{
			char messageChar = messageChars[
					charIndex];
			pageBuffer.append(messageChar);
			// Characters above 127 count as two units, so a page holds about half as many of them.
			if (messageChar > '\u007F')
			{
				messageCharCount += 2;
			} else
			{
				messageCharCount++;
			}
			// A page closes once the count passes 152. It holds 153 ASCII characters, or 77
			// characters above 127, since 76 of them reach only 152.
			if (messageCharCount > 152)
			{
				this.pages.addElement(
						pageBuffer.toString());
				pageBuffer.delete(0,
						pageBuffer.length());
				messageCharCount = 0;
			}
		}
		// The remainder is added unless a page break took it all, so an empty message still yields
		// one empty page.
		if (pageBuffer.length() > 0 || this.pages.size() == 0)
		this.pages.addElement(
				pageBuffer.toString());
		// Headers are numbered from 1, so the first page shows "---- 1 ----" above its text.
		for (int pageIndex = 0;
				pageIndex < this.pages
						.size();
				pageIndex++)
		{
			TextItem pageHeader;
			(pageHeader = new TextItem(
				new StringBuffer().append(
					"---- ").append(
					pageIndex + 1).append(
					" ----").toString()))
					.gap = 1;
			smsForm.addItem(pageHeader);
			TextItem pageContent;
			(pageContent = new TextItem(
				(String) this.pages
					.elementAt(pageIndex)))
					.gap = 1;
			smsForm.addItem(pageContent);
		}
		addItem(smsForm);
		this.okCommand = new Command(
			Localizer.translate("OK"),
			Command.OK, 1);
		this.cancelCommand = 
			new Command(Localizer
				.translate("Cancel"),
					Command.EXIT, 1);
		setCommand(this.okCommand);
		setCommand(this.cancelCommand);
	}

	public final void handleCommand(
			Command command,
			Component 
				commandListener)
	{
		String commandLabel;
		if ((commandLabel = command
				.getLabel()).equals(
				this.okCommand
					.getLabel()))
		{
			SmsSender smsSender;
			(smsSender = new SmsSender())
				.phoneNumber = this.phoneField.text;
			// The sender gets this form's own Vector of pages, not a copy.
			smsSender.messages = this.pages;
			smsSender.start();
		}
		// This runs for every command, so Cancel and OK both return to returnScreen.
		DeviceHelper.getDisplay()
			.setCurrent(
				this.returnScreen);
	}
}
