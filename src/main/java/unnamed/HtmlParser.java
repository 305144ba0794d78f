/*
 * Turns an HTML or WML page held as bytes into display items for a Panel. parse scans the bytes
 * once, collapsing whitespace and splitting them into text runs and tags, and hands each whole tag
 * to handleTag, which adds items to the current Form2 or hands that Form2 to the panel and starts
 * another. Text gathers in textBuffer, and flushText turns it into a TextItem whenever color,
 * link, alignment or block changes, decoding entities in the page's encoding. The fields carry
 * this state between the methods, and alignment, skipTagIndex and titleBytes also carry over from
 * one parse to the next.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Graphics;

public final class HtmlParser
{
	public String baseUrl;

	/**
	 * Form2 now being filled; starting a new block hands it to the callback and creates another,
	 * and parse hands over the last one.
	 */
	public Form2 result;

	/**
	 * Link target of the open a tag, attached to each TextItem flushed until the closing tag
	 * clears it.
	 */
	public String href;

	/**
	 * Set by a closing html tag; it ends the scan loop in parse, so later bytes are ignored.
	 */
	public boolean finished;

	/**
	 * Text bytes gathered since the last flush, still in the page's encoding and with entities not
	 * yet decoded.
	 */
	private ByteArrayOutputStream textBuffer;

	/**
	 * Panel that receives finished Form2s and the title; its color field is the current
	 * background, which body sets.
	 */
	private Panel callback;

	/**
	 * Color for the next TextItem; font sets it and the closing font tag restores
	 * Theme.borderColor.
	 */
	private int textColor;

	/**
	 * True while nothing has been written since the block began, so paragraph, list and cell tags
	 * add no empty leading line.
	 */
	private boolean atLineStart;

	/**
	 * Graphics alignment of the current paragraph, compared by the p handling to decide whether a
	 * new Form2 is needed.
	 */
	private int alignment;

	/**
	 * Index into skipStartTags and skipEndTags of the element whose content is being dropped, or
	 * -1.
	 */
	private int skipTagIndex;

	// 1 = reading text, 2 = inside a tag, 3 = skipping the content of a skipped tag
	private byte state;

	/**
	 * Charset name that decides how tags, text and numeric entities are decoded; set from the
	 * byte-order mark, then from a meta charset or xml encoding.
	 */
	private String encoding;

	/**
	 * Next byte of the page that parse reads.
	 */
	private int readPos;

	/**
	 * Bytes shown as the panel title at the end of parse when non-empty; a closing title tag fills
	 * it, parse empties it after use, and card sets it to null so its own title stays.
	 */
	private byte[] titleBytes;

	/**
	 * Opening prefixes of elements whose whole content is dropped; entry k pairs with
	 * skipEndTags[k], whose match ends the skip.
	 */
	private final String[] skipStartTags;

	private final String[] skipEndTags;

	public HtmlParser()
	{
		String[] blockTags = {
			"<a ", "</a>", "<br>", "<br ", "</br>",
			"<em>", "<em ", "</em>",
			"<font", "</font>",
			"<hr>", "<hr ", "</hr>",
			"<i>", "<i ", "</i>", "<img ", "</img>",
			"<meta ", "</meta>",
			"<p>", "<p ", "</p>",
			"<small", "</small>",
			"<strong", "</strong>",
			"<table", "</table>",
			"<td", "</td>", "<title", "</title>",
			"<tr", "</tr>",
			"<u>", "<u >", "</u>"
		};
		skipTagIndex = -1;
		skipStartTags = new String[] {
			"<apples", "<object",
			"<iframe", "<script",
			"<style", "<select"
		};
		skipEndTags = new String[] {
			"</apples>", "</object>",
			"</iframe>", "</script>",
			"</style>", "</select>"
		};
		String[] stopTags = {
			"<link", "</link>", "<body", "</body>",
			"<div", "</div>", "<span", "</span>"
		};

		state = 1;
		readPos = 0;
		encoding = "UTF-8";
		baseUrl = "jar://";
		finished = false;
		result = null;
		href = null;

		textColor = 0;
		textBuffer = null;
		titleBytes = new byte[]
		{
			104, 116, 109, 108
		};
		atLineStart = true;

		alignment = Graphics.LEFT;
		callback = null;
	}

	/**
	 * abPageData must be non-null whenever sPageUrl is; a null URL yields one error TextItem and
	 * no parsing.
	 */
	public final void parse(
		Panel panel,
		String sPageUrl,
		byte[] abPageData) throws Exception
	{
		this.callback = panel;
		state = 1;
		readPos = 0;
		atLineStart = true;

		encoding = "UTF-8";
		baseUrl = sPageUrl;
		finished = false;
		result = new Form2();
		href = null;

		// Text starts in the theme's border color, the same value a closing font tag restores.
		textColor = Theme.borderColor;
		if (sPageUrl == null)
		{
			result.addItem(new TextItem(Localizer.translate("not valid url!")));
			this.callback.addItem(result);
			return;
		}
		int j;
		for (j = sPageUrl.length() - 1; j > 0; j--)
		{
			char ch = sPageUrl.charAt(j);
			if (ch == '/')
				break;
		}

		baseUrl = sPageUrl.substring(0, j + 1);
		textBuffer = new ByteArrayOutputStream();
		String tag = null;
		int w = 0;
		// Pages of two bytes or fewer skip detection and are read as UTF-8.
		if (abPageData.length > 2)
		{
			// Bytes FF FE mark UTF-16LE, which the byte scanner below can't read: the page is turned
			// into UTF-8 and read as UTF-8.
			if (abPageData[0] == -1 && abPageData[1] == -2)
			{
				abPageData = ReaderCanvas.decodeUtf16(abPageData, 2, abPageData.length).getBytes("UTF-8");
				readPos = 0;
			}
			else if (abPageData[0] == -17
					 && abPageData[1] == -69
					 && abPageData[2] == -65)
			{
				// These three bytes are the UTF-8 byte-order mark; skipping them keeps them out of
				// the first text run.
				readPos = 3;
			}
			else
			{
				// Without a byte-order mark the page is taken as GBK until a meta or xml tag names
				// another charset.
				encoding = "GBK";
				readPos = 0;
			}
		}
		// Bytes are compacted in place: w is the write index into the same array and never passes
		// readPos, so the caller's array (or the UTF-8 copy of a UTF-16 page) is overwritten.
		while (readPos < abPageData.length && !finished)
		{
			byte b = abPageData[readPos++];
			switch (b)
			{
				case 9: // '\t'
				case 32: // ' '
					// Inside a tag each space or tab becomes one space; in text a run of them
					// becomes one space and any at the start of a run is dropped, so "a \t b"
					// gives "a b". While skipping they are dropped.
					if (state == 2)
						abPageData[w++] = 32;
					else
						if (state == 1 && w > 0 && abPageData[w - 1] != 32)
							abPageData[w++] = 32;
					continue;
				// Line breaks are dropped in every state and leave no space behind.
				case 13: // '\r'
				case 10: // '\n'
					continue;
				case 60: // '<'
					// While skipping, '<' is simply kept so the end tag can be matched at the next
					// '>'.
					if (state == 3)
					{
						abPageData[w++] = b;
						continue;
					}
					// Text read so far goes to appendText before the tag starts; a '<' met inside
					// a tag restarts the tag and drops the partial one.
					if (state == 1)
					{
						byte[] abTempData = new byte[w];
						System.arraycopy(abPageData, 0, abTempData, 0, w);
						appendText(abTempData);
					}
					w = 0;
					state = 2;
					abPageData[w++] = b;
					continue;
				case 62: // '>'
					if (state == 3)
					{
						abPageData[w++] = b;
						// Fewer than 8 bytes cannot hold even the shortest end tag, so they are
						// dropped; otherwise only the last 9 bytes, the longest end tag's length,
						// are compared, so "x</script>" ends a script skip.
						if (w < 8)
						{
							w = 0;
							continue;
						}
						int intSize = w < 9 ? w : 9;
						byte abTemp[] = new byte[intSize];
						System.arraycopy(abPageData, w - intSize, abTemp, 0, intSize);
						tag = new String(abTemp);
						tag = tag.toLowerCase();
						if (tag.endsWith(skipEndTags[skipTagIndex]))
						{
							state = 1;
							skipTagIndex = -1;
						}
						w = 0;
					}
					else
						if (state == 2)
						{
							abPageData[w++] = b;
							byte abBuffer[] = new byte[w];
							System.arraycopy(abPageData, 0, abBuffer, 0, w);
							tag = new String(abBuffer);
							tag = tag.toLowerCase();
							boolean bSkipTag = false;
							// The lowered tag is matched, so "<SCRIPT" also starts a skip; a tag
							// that starts no skip goes to handleTag and text reading resumes.
							for (int k = 0;
								 skipTagIndex == -1 && k < skipStartTags.length && !bSkipTag;
								 k++)
							{
								if (tag.startsWith(skipStartTags[k]))
								{
									state = 3;
									bSkipTag = true;
									skipTagIndex = k;
								}
							}

							if (!bSkipTag)
							{
								handleTag(abBuffer);
								state = 1;
							}
							w = 0;
						}
					// A '>' outside a tag is dropped from the text.
					continue;
			}
			// Every other byte is copied down to w; while skipping, the next '>' resets w, so
			// skipped content never reaches the text.
			abPageData[w++] = b;
		}
		// Text after the last tag is handed over the same way as text before a tag.
		if (state == 1)
		{
			byte[] abTempData = new byte[w];
			System.arraycopy(abPageData, 0, abTempData, 0, w);
			appendText(abTempData);
		}
		flushText();
		callback.addItem(result);
		// titleBytes is emptied after use, so a later parse without its own title tag sets no
		// title.
		if (titleBytes != null && titleBytes.length > 0)
			try
			{
				callback.setTitle(decodeEntities(titleBytes));
				titleBytes = new byte[0];
			}
			catch (UnsupportedEncodingException unsupportedencodingexception)
			{
			}
		textBuffer.close();
		System.gc();
	}

	/**
	 * Acts on one whole tag, from '<' to '>'. The first 10 bytes after '<' are lowered for
	 * matching, and the whole tag is decoded into tag for reading attributes.
	 */
	private void handleTag(byte aTagBytes[])
	{
		if (aTagBytes == null || aTagBytes.length == 0)
			return;
		// The tail of a short tag stays zero: "<p>" copies "p>", so ch2 to ch5 are 0.
		byte[] abLowercaseData = new byte[10];
		System.arraycopy(
			aTagBytes, 1, abLowercaseData, 0,
			aTagBytes.length > 10 ? 10 : aTagBytes.length - 1);
		for (int i = 0; i < abLowercaseData.length; i++)
		{
			byte b = abLowercaseData[i];
			if (b >= 65 && b <= 90)
				b += 32;
			abLowercaseData[i] = b;
		}

		// If decoding throws, tag stays empty and every attribute lookup returns null.
		String tag = "";
		try
		{
			if ("UTF-8".equals(encoding))
				tag = new String(aTagBytes, 0, aTagBytes.length, encoding);
			else if ("UNICODE".equals(encoding))
				tag = ReaderCanvas.decodeUtf16(aTagBytes);
			else if ("GBK".equals(encoding))
				tag = TextRenderer.decodeRange(aTagBytes, 0, aTagBytes.length);
			else if ("GB2312".equals(encoding))
				tag = TextRenderer.decodeRange(aTagBytes, 0, aTagBytes.length);
			else
				tag = new String(aTagBytes, 0, aTagBytes.length, "ISO-8859-1");
		}
		catch (Exception e)
		{
		}
		// ch1 to ch5 are the second to sixth letters of the name, used to tell apart tags sharing
		// a first letter.
		byte ch1 = abLowercaseData[1];
		byte ch2 = abLowercaseData[2];
		byte ch3 = abLowercaseData[3];
		byte ch4 = abLowercaseData[4];
		byte ch5 = abLowercaseData[5];
		switch (abLowercaseData[0])
		{
			case 112: // 'p'
				if (ch1 != 62 && ch1 != 32)
				{
					return;
				}
				// Any align other than center or right, or none, means left.
				String alignAttr = getAttributeValue(tag, "align");
				int align = Graphics.LEFT;
				if (alignAttr != null)
				{
					alignAttr = alignAttr.toLowerCase();
					if ("center".equals(alignAttr))
						align = Graphics.HCENTER;
					else if ("right".equals(alignAttr))
						align = Graphics.RIGHT;
				}
				// A change of alignment starts a new Form2; a paragraph with the same alignment
				// only adds a line break.
				if (align != alignment)
				{
					// Text of the old alignment is flushed into the old Form2 first; an empty
					// Form2 is kept and only its itemHeight is given the new alignment constant.
					if (textBuffer.size() > 0)
						flushText();
					if (!result.isEmpty())
					{
						callback.addItem(result);
						result = new Form2();
						// The new block takes the panel's current background color.
						result.cachedColor = new Integer(callback.color);
					}
					result.itemHeight = align;
				}
				else
					if (!atLineStart)
						try
						{
							textBuffer.write(new byte[]
											 {
												 10
											 });
						}
						catch (IOException ioexception)
						{
						}
				alignment = align;
				return;

			case 104: // 'h'
				if (ch1 == 114
					&& (ch2 == 62 || ch2 == 32))
				{
					// Text so far is flushed so it stays above the rule; a size that is not a
					// number leaves the default, any style value makes the rule dotted, and color
					// defaults to the current text color.
					flushText();
					String attr = getAttributeValue(tag, "size");
					int size = 0;
					// A rule is 2 pixels thick unless size says otherwise.
					Separator rule = new Separator(2);
					if (attr != null)
					{
						try
						{
							size = Integer.parseInt(attr);
							rule.length = size;
						}
						catch (NumberFormatException numberformatexception)
						{
						}
					}
					attr = getAttributeValue(tag, "style");
					if (attr != null)
						rule.strokeStyle = Graphics.DOTTED;
					String colorAttr = getAttributeValue(tag, "color");
					int color = parseColor(colorAttr, textColor);
					rule.color = new
						Integer(color);
					result.addItem(rule);
				}
				return;

			case 98: // 'b'
				// Every form of br writes a newline, even at line start, so repeated breaks give
				// blank lines.
				if (ch1 == 114 && (ch2 == 62 || ch2 == 32 || ch2 == 47))
				{
					try
					{
						textBuffer.write(new byte[]
										 {
											 10
										 });
					}
					catch (IOException _ex)
					{
					}
					return;
				}
				if (ch1 == 111 && ch2 == 100 && ch3 == 121)
				{
					// The body's bgcolor, or the theme's back color, becomes the panel background
					// and the current block's color; a thin separator opens the content and
					// atLineStart is set again.
					String bgColor = getAttributeValue(tag, "bgcolor");
					callback.color = parseColor(bgColor, Theme.backColor);
					result.cachedColor = new Integer(callback.color);
					result.addItem(new Separator(1));
					atLineStart = true;
					return;
				}
				return;

			case 101: // 'e'
				break;

			case 97: // 'a'
				if (ch1 == 32)
				{
					// href is read byte-wise from the raw tag by getAttribute, not from the
					// decoded tag string.
					href = getAttribute(aTagBytes, "href".getBytes());
					if (href == null)
					{
						// An a with no href but a name becomes an AnchorItem, so name="top" gives
						// "#top".
						String name = getAttributeValue(tag, "name");
						if (name != null && result != null)
						{
							flushText();
							result.addItem(new
									 AnchorItem(new
												   StringBuffer(String.valueOf('#')).append(name).toString()));
						}
						return;
					}
					// flush the text before the link without the new href
					String link = href;
					href = null;
					flushText();
					href = link;
				}
				return;

			case 105: // 'i'
				// Plain italic tags add no styling and are ignored.
				if (ch1 == 62 || ch1 == 32)
					return;
				if (ch1 == 109 && ch2 == 103 && ch3 == 32)
				{
					flushText();
					String src = getAttributeValue(tag, "src");
					if (src == null)
						return;
					// The callback is cast to HelpBrowser to resolve src, so an img tag needs a
					// HelpBrowser as the panel; without src nothing is added.
					src = ((HelpBrowser) callback).resolveUrl(src);
	                result.addItem(new ThumbnailItem(callback.imageCache, src));
					return;
				}
				if (ch1 == 110 && ch2 == 112 && ch3 == 117 && ch4 == 116 && ch5 == 32)
				{
					flushText();
					String type = getAttributeValue(tag, "type");
					String name = getAttributeValue(tag, "name");
					String sizeAttr = getAttributeValue(tag, "size");
					String value = getAttributeValue(tag, "value");
					if (value == null)
						value = "";
					// size defaults to 20 and keeps it on a bad number; only text, button, submit
					// and hidden add items, button and submit both becoming an IconItem labeled
					// with value.
					int size = 20;
					if (sizeAttr != null)
						try
						{
							size = Integer.parseInt(sizeAttr);
						}
						catch (NumberFormatException _ex)
						{
						}
					if (type == null)
						type = "text";
					type = type.toLowerCase();
					if ("text".equals(type))
					{
						TextField2 field = new
							TextField2(size, value);
						field.name = name;
						result.addItem(field);
						return;
					}
					if ("button".equals(type))
					{
						IconItem button = new
							IconItem(value);
						button.name = name;
						result.addItem(button);
						return;
					}
					if ("submit".equals(type))
					{
						IconItem submit = new
							IconItem(value);
						submit.name = name;
						result.addItem(submit);
						return;
					}
					if ("image".equals(type))
						return;
					if ("hidden".equals(type))
					{
						TextField2 hidden = new
							TextField2(size, value);
						hidden.name = name;
						hidden.visible = false;
						result.addItem(hidden);
						return;
					}
					return;
				}
				return;

			// "<?xml ... encoding=..>": a UTF variant or "unicode" becomes "UTF-8" (a UTF-16 page has
			// been turned into UTF-8); with no encoding attribute it also falls back to "UTF-8".
			case 63: // '?'
			{
				String encodingAttr = getAttributeValue(tag, "encoding");
				if (encodingAttr != null)
				{
					encoding = encodingAttr.toUpperCase();
					if (encoding.startsWith("UTF") || "UNICODE".equals(encoding))
						encoding = "UTF-8";
				}
				else
				{
					encoding = "UTF-8";
				}
				return;
			}
			case 108: // 'l'
				if (ch1 == 105
					&& (ch2 == 62 || ch2 == 32) && !atLineStart)
				{
					try
					{
						textBuffer.write(new byte[]
										 {
											 10
										 });
					}
					catch (IOException _ex)
					{
					}
					return;
				}
				return;

			case 109: // 'm'
				if (ch1 == 101 && ch2 == 116 && ch3 == 97)
				{
					// The name is found anywhere in the tag, so in content="text/html;
					// charset=gbk" the value read is gbk, ending at the closing quote; it applies
					// to text flushed after this tag.
					String charset = getAttributeValue(tag, "charset");
					// as in "<?xml": a UTF variant or "unicode" becomes "UTF-8"
					if (charset != null)
					{
						encoding = charset.toUpperCase();
						if (encoding.startsWith("UTF") || "UNICODE".equals(encoding))
							encoding = "UTF-8";
					}
				}
				return;

			case 47: // '/'
				if (ch1 == 97 && ch2 == 62)
				{
					// Flushing before clearing href gives the link text its TextItem with the
					// link.
					flushText();
					href = null;
					return;
				}
				if (ch1 == 98 && ch2 == 114
					&& ch3 == 62)
				{
					try
					{
						textBuffer.write(new byte[]
										 {
											 10
										 });
					}
					catch (IOException _ex)
					{
					}
					return;
				}
				if (ch1 == 102 && ch2 == 111
					&& ch3 == 110 && ch4 == 116
					&& ch5 == 62)
				{
					// Flushing first keeps the text read so far in the font's color.
					flushText();
					textColor = Theme.borderColor;
					return;
				}
				if (ch1 == 104
					&& ch2 == 114 && ch3 == 62)
				{
					return;
				}

				if (ch1 == 104 && ch2 == 116
					&& ch3 == 109 && ch4 == 108
					&& ch5 == 62)
				{
					// The rest of the page is left unread, but the remaining steps of parse still
					// run.
					finished = true;
					return;
				}

				if ((ch1 == 105
					 && ch2 == 109 && ch3 == 103
					 && ch4 == 62)
					|| (ch1 == 108 && ch2 == 105
						&& ch3 == 62)
					|| (ch1 == 109 && ch2 == 101
						&& ch3 == 116 && ch4 == 97
						&& ch5 == 62))
				{
					return;
				}

				if (ch1 == 112 && ch2 == 62)
				{
					// Marks the line as written, so the next <p> with the same alignment adds a
					// newline even after an empty paragraph.
					atLineStart = false;
					return;
				}

				if ((ch1 == 115 && ch2 == 109
					 && ch3 == 97 && ch4 == 108
					 && ch5 == 108)
					|| (ch1 == 115 && ch2 == 116
						&& ch3 == 114 && ch4 == 111
						&& ch5 == 110))
				{
					return;
				}

				if (ch1 == 116 && ch2 == 105
					&& ch3 == 116 && ch4 == 108
					&& ch5 == 101)
				{
					if (textBuffer.size() > 0)
					{
						// Text gathered since the last flush becomes the title and stays out of
						// the page; with none, titleBytes keeps its value.
						titleBytes = textBuffer.toByteArray();
						textBuffer.reset();
					}
					return;
				}

				// only a closing </td> is handled here
				if ((ch1 == 116 && ch2 == 97
					 && ch3 == 98 && ch4 == 108
					 && ch5 == 101)
					|| ch1 != 116 || ch2 != 100
					|| ch3 != 62)
				{
					return;
				}
				atLineStart = false;
				// A cell whose block color differs from the panel color, as a styled td gives,
				// closes its Form2 so what follows returns to the panel color.
				if (result.cachedColor.intValue() != callback.color)
				{
					atLineStart = true;
					flushText();
					callback.addItem(result);
					result = new Form2();
					result.cachedColor = new Integer(callback.color);
				}
				return;

			case 99: // 'c'
				if (ch1 == 97 && ch2 == 114 && ch3 == 100)
				{
					// A WML card sets the title at once from its title or id attribute; the null
					// keeps the end of parse from replacing it.
					titleBytes = null;
					String title = getAttributeValue(tag, "title");
					if (title == null)
					{
						title = getAttributeValue(tag, "id");
						if (title != null)
							callback.setTitle("<card id>: " + title);
						else
							callback.setTitle("<card id>");
					}
					else
					{
						callback.setTitle(title);
					}
				}
				return;

			case 102: // 'f'
			{
				if (ch1 == 111 && ch2 == 110
					&& ch3 == 116 && ch4 == 32)
				{
					tag = getAttributeValue(tag, "color");
					// -16777216 marks no usable color, since a "#RRGGBB" value is never negative;
					// a change of color flushes first so earlier text keeps the old one.
					int color = parseColor(tag, -16777216);
					if (color != -16777216)
					{
						if (color != textColor)
							flushText();
						textColor = color;
					}
					return;
				}
				if (ch1 == 111 && ch2 == 114 && ch3 == 109)
				{
					getAttributeValue(tag, "action");
					String method = getAttributeValue(tag, "method");
					if (method != null && "post".equals(method.toLowerCase()))
						;
				}
				return;
			}

			case 116: // 't'
				if (ch1 == 100)
				{
					// A plain cell only breaks the line; a cell with align or bgcolor gets its own
					// Form2 and the current one is handed over even when empty.
					if (ch2 != 62 && ch2 != 32)
						return;
					String sAlign = getAttributeValue(tag, "align");
					String sBgColor = getAttributeValue(tag, "bgcolor");
					if (sAlign == null && sBgColor == null)
					{
						if (!atLineStart)
						{
							try
							{
								textBuffer.write(new byte[]
												 {
													 10
												 });
							}
							catch (IOException _ex)
							{
							}
						}
						return;
					}
					// a styled cell starts a new page block
					flushText();
					callback.addItem(result);
					result = new Form2();
					result.cachedColor = new Integer(callback.color);
					if (sAlign != null)
						sAlign = sAlign.toLowerCase();
					if ("center".equals(sAlign))
						result.itemHeight = Graphics.HCENTER;
					else if ("right".equals(sAlign))
						result.itemHeight = Graphics.RIGHT;
					// -1 means no bgcolor, which a "#RRGGBB" value never gives, so the block keeps
					// the panel color.
					int nBgColor = parseColor(sBgColor, -1);
					if (-1 != nBgColor)
						result.cachedColor = new Integer(nBgColor);
				}
				return;
		}
	}

	private void appendText(byte abElementData[])
	{
		// Runs of only tabs and spaces are dropped, so whitespace alone between two tags adds
		// nothing.
		if (abElementData == null || abElementData.length == 0)
			return;
		if (isBlank(abElementData))
			return;
		if (textBuffer.size() != 0)
		{
			writeRaw(abElementData);
			atLineStart = false;
		}
		else
			try
			{
				textBuffer.write(abElementData);
				atLineStart = false;
			}
			catch (IOException _ex)
			{
			}
	}

	/**
	 * Turns the gathered bytes into one TextItem with the current href and color, then empties
	 * the buffer.
	 */
	private void flushText()
	{
		// An empty buffer adds no empty item; if decoding throws, the bytes stay in the buffer and
		// are tried again at the next flush.
		if (textBuffer.size() == 0)
			return;
		try
		{
			String text = decodeEntities(textBuffer.toByteArray());
	        TextItem item = new TextItem(text, href);
			item.setNormalColor(textColor);
			result.addItem(item);
			textBuffer.reset();
		}
		catch (UnsupportedEncodingException _ex)
		{
		}
	}

	/**
	 * Turns the hex digits of a numeric entity into the bytes of that character in the page's
	 * encoding, so they decode with the rest of the text: "4E2D" gives three UTF-8 bytes. The
	 * (char) cast keeps only the low 16 bits, encodings not listed get the low byte, and non-hex
	 * digits throw NumberFormatException to the caller.
	 */
	private byte[] encodeHexChar(String hex)
	throws UnsupportedEncodingException
	{
		int code = 0;
		byte bytes[] = null;
		code = Integer.parseInt(hex, 16);
		String text = new StringBuffer().append((char)(code)).toString();
		if ("UTF-8".equals(encoding))
			bytes = text.getBytes("UTF-8");
		else if ("UNICODE".equals(encoding))
			bytes = text.getBytes("UTF-8");
		else if ("GBK".equals(encoding))
			bytes = TextRenderer.encode(text);
		else if ("GB2312".equals(encoding))
			bytes = TextRenderer.encode(text);
		else
			bytes = new byte[]
					   {
						   (byte)text.charAt(0)
					   };
		return bytes;
	}

	/**
	 * Rewrites strData in place with j as write index, then decodes the first j bytes in the
	 * current encoding. Hex &#x..; and the named nbsp, copy, amp, lt, gt and quot are replaced;
	 * anything else, decimal &#..; included, is copied as it stands.
	 */
	private String decodeEntities(byte strData[])
	throws UnsupportedEncodingException
	{
		int i = 0;
		int j = 0;
		StringBuffer stringbuffer = new StringBuffer(4);
		for (; i < strData.length; )
		{
			if (strData[i] == 38)
				if (i < strData.length - 4 && strData[i + 1] == 35
					&& (strData[i + 2] == 120 || strData[i + 2] == 88))
				{
					// For "&#x4E2D;" digits are gathered from i+3 until ';', l ends at 7, becomes
					// 8 to cover ';', and i moves past the whole entity.
					stringbuffer.delete(0, stringbuffer.length());
					int l = 3;
					do
					{
						stringbuffer.append((char)strData[i + l++]);
					}
					while (i + l < strData.length && strData[i + l] != 59);
					// No ';' before the end: the '&' is copied as text and scanning resumes after
					// it.
					if (i + l >= strData.length)
					{
						strData[j++] = strData[i++];
						continue;
					}
					l++;
					i += l;
					byte[] abEntityData;
					try
					{
						abEntityData = encodeHexChar(stringbuffer.toString());
					}
					catch (NumberFormatException e)
					{
						// Digits that are not hex: the '&' is copied as a plain byte, as above.
						i -= l;
						strData[j++] = strData[i++];
						continue;
					}
					for (int i1 = 0; i1 < abEntityData.length; i1++)
					{
						strData[j++] = abEntityData[i1];
					}

				}
				else
					if (i < strData.length - 5 && strData[i + 1] == 110 &&
						strData[i + 2] == 98
						&& strData[i + 3] == 115 && strData[i + 4] == 112
						&& strData[i + 5] == 59)
					{
						// "&nbsp;" (6 bytes) becomes one space, so j falls 5 behind i.
						strData[j++] = 32;
						i += 6;
					}
					else
						if (i < strData.length - 5 && strData[i + 1] == 99 &&
							strData[i + 2] == 111
							&& strData[i + 3] == 112 && strData[i + 4] == 121
							&& strData[i + 5] == 59)
						{
							// "&copy;" (6 bytes) becomes the three bytes "(c)".
							strData[j++] = 40;
							strData[j++] = 99;
							strData[j++] = 41;
							i += 6;
						}
						else
							if (i < strData.length - 4 && strData[i + 1] == 97
								&& strData[i + 2] == 109
								&& strData[i + 3] == 112 && strData[i + 4] == 59)
							{
								strData[j++] = 38;
								i += 5;
							}
							else
								if (i < strData.length - 3 && strData[i + 1] == 108
									&& strData[i + 2] == 116
									&& strData[i + 3] == 59)
								{
									strData[j++] = 60;
									i += 4;
								}
								else
									if (i < strData.length - 3 && strData[i + 1] == 103
										&& strData[i + 2] == 116
										&& strData[i + 3] == 59)
									{
										strData[j++] = 62;
										i += 4;
									}
									else
										if (i < strData.length - 5 && strData[i + 1] == 113
											&& strData[i + 2] == 117
											&& strData[i + 3] == 111
											&& strData[i + 4] == 116
											&& strData[i + 5] == 59)
										{
											strData[j++] = 34;
											i += 6;
										}
										else
										{
											strData[j++] = strData[i++];
										}

			else
			{
				strData[j++] = strData[i++];
			}
		}

		String string = "";
		if ("UTF-8".equals(encoding))
			string = new String(strData, 0, j, encoding);
		else if ("UNICODE".equals(encoding))
			;
		else if ("GBK".equals(encoding))
			string = TextRenderer.decodeRange(strData, 0, j);
		else if ("GB2312".equals(encoding))
			string = TextRenderer.decodeRange(strData, 0, j);
		else
			string = new String(strData, 0, j, "ISO-8859-1");
		return string;
	}

	/**
	 * Only "#RRGGBB" style hex is read: "#FF0000" gives 16711680; a value without a leading '#',
	 * such as a color name, gives defaultColor, and bad hex also does, after printing the stack
	 * trace.
	 */
	private static int parseColor(String pColorExpression, int defaultColor)
	{
		int nRetColor = defaultColor;
		if (pColorExpression == null || pColorExpression.length() < 1)
			return nRetColor;
		if (pColorExpression.charAt(0) != '#')
			return nRetColor;
		pColorExpression = pColorExpression.substring(1);
		try
		{
			nRetColor = Integer.parseInt(pColorExpression, 16);
		}
		catch (NumberFormatException e)
		{
			e.printStackTrace();
		}
		return nRetColor;
	}

	/**
	 * True when every byte is a tab or space; an empty array counts as blank.
	 */
	private static boolean isBlank(byte strData[])
	{
		for (int i = 0; i < strData.length; i++)
		{
			if (strData[i] != 9 && strData[i] != 32
				&& strData[i] != 12288)
				return false;
		}

		return true;
	}

	/**
	 * Appends to textBuffer, ignoring the IOException that write declares.
	 */
	private void writeRaw(byte abElementData[])
	{
		try
		{
			textBuffer.write(abElementData);
		}
		catch (IOException _ex)
		{
		}
	}

	/**
	 * Matches the name byte for byte, ignoring ASCII case, and takes the value up to a space,
	 * quote or '>'. The first match may be inside a longer name or value.
	 * A quoted value, though, runs to its closing quote, spaces and all.
	 */
	private String getAttribute(byte[] strData, byte[] attributeName)
	{
		if (strData == null || attributeName == null)
			return null;
		byte[] abTagLowercase = new byte[strData.length];
		byte[] abAttrLowercase = new byte[attributeName.length];
		System.arraycopy(strData, 0, abTagLowercase, 0, abTagLowercase.length);
		System.arraycopy(attributeName, 0, abAttrLowercase, 0,
						 abAttrLowercase.length);
		lowerCaseAscii(abTagLowercase);
		lowerCaseAscii(abAttrLowercase);
		int k = 0;
		boolean bFound = false;
		for (; k < abTagLowercase.length - abAttrLowercase.length; k++)
		{
			if (matchesAt(abAttrLowercase, abTagLowercase, k))
			{
				bFound = true;
				break;
			}
		}

		k += attributeName.length;
		if (!bFound)
			return null;
		// Skips what separates name from value: spaces, '=' and opening quotes, so href = 'a
		// b.html' gives "a b.html".
		for (; k < strData.length
			 && (strData[k] == 32 || strData[k] == 61 || strData[k] == 34 || strData[k] == 39); k++)
			;
		// the quote just skipped, if any, so that spaces in a quoted value stay in it
		byte quote = strData[k - 1] == 34 || strData[k - 1] == 39 ? strData[k - 1] : 0;
		int l = k;
		for (; l < strData.length; l++)
		{
			byte byte0 = strData[l];
			// Without a quote the value also ends at a space or '"'.
			if (byte0 == 62 || (quote != 0 ? byte0 == quote : byte0 == 32 || byte0 == 34))
				break;
		}

		byte[] abValue = new byte[l - k];
		System.arraycopy(strData, k, abValue, 0, abValue.length);
		// "p?a=1&amp;b=2" comes back as "p?a=1&b=2".
		return unescapeAmp(abValue);
	}

	/**
	 * Turns each "&amp;" into "&" in place and builds the String with the platform default
	 * charset.
	 */
	private static String unescapeAmp(byte[] abInputData)
	{
		int i = 0;
		int w = 0;
		for (; i < abInputData.length; )
		{
			// w falls four behind i at each "&amp;", so writing in place never overwrites unread
			// bytes.
			if (abInputData[i] == 38)
				if (i < abInputData.length - 4 && abInputData[i + 1] == 97
					&& abInputData[i + 2] == 109
					&& abInputData[i + 3] == 112 && abInputData[i + 4] == 59)
				{
					abInputData[w++] = 38;
					i += 5;
				}
				else
				{
					abInputData[w++] = abInputData[i++];
				}
			else
			{
				abInputData[w++] = abInputData[i++];
			}
		}
		return new String(abInputData, 0, w);
	}

	/**
	 * The caller must keep offset plus needle length within haystack.
	 */
	private static boolean matchesAt(byte[] needle, byte[] haystack,
		int offset)
	{
		for (int k = 0; k < needle.length; k++)
			if (needle[k] != haystack[offset + k])
				return false;
		return true;
	}

	/**
	 * Lowers bytes in the ASCII range A to Z in place; other bytes are unchanged.
	 */
	private static void lowerCaseAscii(byte[] abData)
	{
		if (abData == null)
			return;
		for (int i = 0; i < abData.length; i++)
		{
			byte byte0 = abData[i];
			if (byte0 >= 65 && byte0 <= 90)
				abData[i] = (byte)(byte0 + 32);
		}

	}

	/**
	 * Finds the first place the name occurs anywhere in element, ignoring case, and reads the
	 * value after it, skipping leading spaces and '='. It returns null when the name is absent and
	 * "" when nothing follows before '>'. For "<input size = 10>" and "size", the spaces and '='
	 * are skipped, "10" is gathered, and '>' returns it.
	 */
	private static String getAttributeValue(String element,
											String attributeName)
	{
		boolean bFound = false;
		StringBuffer stringbuffer = new StringBuffer();
		int quote = 0;
		char ch = ' ';
		// the name is searched case-insensitively, the stringbuffer keeps its case
		int iPos = element.toLowerCase().indexOf(attributeName.toLowerCase());
		if (iPos == -1)
			return null;
		iPos += attributeName.length();
		for (int i = iPos; i < element.length(); )
		{
			ch = element.charAt(i++);
			// Inside quotes every character up to the closing quote (or the tag's end) belongs to
			// the stringbuffer.
			if (quote != 0 && ch != quote && ch != 62)
			{
				stringbuffer.append(ch);
				continue;
			}
			switch (ch)
			{
				default:
					bFound = true;
					stringbuffer.append(ch);
					break;

				case 61: // '='
				case 63: // '?'
					// '=' and '?' belong to the value once it has begun, as in a URL query.
					if (bFound)
						stringbuffer.append(ch);
					break;

				case 39: // '\''
				case 34: // '"'
					if (!bFound)
					{
						bFound = true;
						quote = ch;
						break;
					}
					// A closing quote ends the stringbuffer, and a quote mark ends a bare stringbuffer.
					if (quote == ch || stringbuffer.length() > 0)
						return stringbuffer.toString();
					break;

				case 32: // ' '
					if (bFound)
						return stringbuffer.toString();
					break;

				case 62: // '>'
					return stringbuffer.toString();
			}
		}

		return stringbuffer.toString();
	}
}
