package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Text that wraps to the available width; the first line starts at the item position and every
 * later line is drawn at x = 3.
 */
public final class TextItem extends Control {
	public String text = "", label = "";
	public Vector lines = new Vector();
	public boolean wrapped = false;
	
	private int normalColor,backColor,textColor ;
	public static boolean underlined = false;
	public TextItem( String text ){
		this( text, null, false );
		
	}
	public TextItem( String text, String btnLabel ){
		this( text, btnLabel, -1 );
	}
	public TextItem( String text, boolean centerText ){
		this( text, null, centerText ? 0 : -1 );
	}
	public TextItem( String text, String btnLabel, boolean centerText ){
		this( text, btnLabel, centerText ? 0 : -1 );
	}
	/**
	 * An align of -1 lets the next item follow on the same line; without a button label the text
	 * uses the normal color and no Command is attached.
	 */
	private TextItem( String text, String btnLabel, int align ){
		this.text = text;		this.label = btnLabel;		this.gap = align;
		normalColor = Theme.borderColor;
		backColor = Theme.gradientStart;
		textColor = Theme.lightColor;
		if( btnLabel != null ){
			setCommand( new Command( btnLabel, Command.ITEM, 1) );
		}else{
			// no Command specified
			backColor = normalColor;
		}
	}
	public final void setNormalColor(int color){
		this.normalColor = color;
		// Only items without a button label track the normal color as their text color.
		if( this.label == null )
			this.backColor = color;
	}
	/**
		 * Wraps the text into lines, starting at the given bounds,
		 * and updates the bounds with the space left for the next item.
		 * 
		 * @param drawBounds
		 * x, y, width and height of the space available for this item
		 * @param screenWidth
		 * the width that a line of text should not exceed when rendered on the screen
		 */
	public final void layoutIn(int[] drawBounds, int screenWidth) {
		// The TextItem keeps track of lines
		lines.removeAllElements();
		wrapped = false;
		setOffsetX( drawBounds[0] );
		if( drawBounds[3] > TextRenderer.getLineHeight() ){
			this.setOffsetY(
				drawBounds[1]
				+
				drawBounds[3]
				-
				TextRenderer.getLineHeight()
				-
				1
			);
		}else{
			this.setOffsetY( drawBounds[1] );
		}
		int widthLeft = drawBounds[2];
		int charX = 0, curY = this.offsetY;
		
		int charWidth;
		
		TextRenderer.setFont( this.getFont() );
		
		// width used for every non-ASCII character
		int wideCharWidth = TextRenderer.getCharWidth( '\u6C49' );
		
		char c;
		StringBuffer lineToAdd = new StringBuffer();
		
		// Characters are measured one at a time; any char at or above 127 gets the width of one
		// wide glyph, so mixed text wraps on approximate widths.
		while( charX <= this.text.length() - 1 ){
			c = this.text.charAt( charX++ );
			
			charWidth =
			(
				c < 127 ?
				TextRenderer.getCharWidth( c ) : wideCharWidth
			);
			
			if( c == '\n' ){
				lines.addElement( lineToAdd.toString() );
				
				lineToAdd = new StringBuffer();
				
				// After an explicit newline the next line gets the full screen width, not the
				// width left on the first line.
				widthLeft = screenWidth;
				
				curY += TextRenderer.getLineHeight() + 1;
				
				this.wrapped = true;
				
				continue;
			}
			if( c == '\r' )
				continue;
				
			// A char goes on the current line only if it leaves at least one pixel spare;
			// otherwise it starts the next line, so a line never holds zero characters.
			if( widthLeft > charWidth ){
				// append the char to the current line
				lineToAdd.append( c );
				
				widthLeft -= charWidth;
				
				continue;
			}
			
			lines.addElement( lineToAdd.toString() );
			
			lineToAdd = new StringBuffer();
			
			lineToAdd.append( c );
			
			// Wrapped lines start at the left margin, so the room left is the full screen width
			// minus the char that began the line.
			widthLeft = screenWidth - charWidth;
			
			curY += TextRenderer.getLineHeight() + 1;
			
			this.wrapped = true;
		}
		
		int oldX = drawBounds[0];
		int oldY = drawBounds[1];
		int origWidth = drawBounds[2];
		
		// The last partial line is always added, so lines holds at least one entry after wrapping,
		// even for empty text.
		lines.addElement( lineToAdd.toString() );
		
		// contentWidth measures the last line: from the left margin when wrapped, from the item
		// start otherwise.
		if( this.wrapped )
			this.width = screenWidth - widthLeft;
		else
			this.width = origWidth - widthLeft;
		
		// With an align of zero or more, the next item is pushed below this text onto a fresh row;
		// align adds extra vertical gap.
		if( gap  >  -1){
			drawBounds[0] = 0;
			drawBounds[1] =
				curY + TextRenderer.getLineHeight() + 1 + gap;
			
			drawBounds[2] = screenWidth + 3;
			drawBounds[3] = 1;
			
		}else{
			if( this.wrapped ){
				// The next item continues on the last line, three pixels after where this text
				// ends, matching the indent of 3 used for wrapped lines in paint.
				drawBounds[0] = screenWidth - widthLeft + 3;
				drawBounds[1] = curY;
				drawBounds[2] = widthLeft;
				drawBounds[3] = TextRenderer.getLineHeight() + 1;
				
			}else{
				drawBounds[0] = oldX + origWidth - widthLeft;
				drawBounds[1] = curY;
				drawBounds[2] = widthLeft;
				drawBounds[3] = TextRenderer.getLineHeight() + 1;
			}
		}
		
		// Height is one line when unwrapped, else the distance from the first to the last line
		// plus one line height; lines are spaced line height plus 1.
		if( this.wrapped == false )
			this.height = TextRenderer.getLineHeight();
		else
		this.height =
		curY - oldY + TextRenderer.getLineHeight();
	}
	public final void paint( Graphics g, int x, int y ){
		int height = TextRenderer.getLineHeight();
		TextRenderer.setFont( this.getFont() );
		int drawY = this.absY - y;
		
		int linePadding = 1;
		int visibleHeight = MainCanvas.getInstance().getScreenHeight();
		
		if( !focused ){
			// 非当前的焦点控件
			if( lines.size() > 0 ){
				if( cachedColor != null ){
					g.setColor( cachedColor.intValue() );
					g.fillRect( absX, drawY, TextRenderer.getStringWidth( (String)lines.elementAt( 0 ) ),
						height );
				}
				TextRenderer.setAllColors( backColor );
				TextRenderer.drawString(
					g,
					(String)lines.elementAt( 0 ),
					absX, drawY 
				);
				
				if( underlined )
					g.drawLine(
						absX,
						drawY + height,
						absX + 
						TextRenderer.getStringWidth( (String)lines.elementAt( 0 ) ),
						drawY + height
					);
				for( int i = 1; i < lines.size(); i++ ){
					
					// Stops once past the canvas bottom; lines above the top are still stepped
					// over so later lines keep their positions.
					if( drawY > visibleHeight )break;
					
					drawY += TextRenderer.getLineHeight() + linePadding;
					
					if( drawY >= 0 ){
						// only draw visible lines
						TextRenderer.drawString(
							g,
							(String) lines.elementAt( i ),
							3, drawY 
						);
						
						// 绘制底线
						if( underlined )
						g.drawLine(
							3,
							drawY + height,
							3 +
							TextRenderer.getStringWidth( (String) lines.elementAt( i ) ),
							drawY + height
						);
						
					}
				}
			}
		}else{
			// 当前焦点控件
			int modifiedHeight = height;
			if( lines.size() > 0 ){
				g.setColor( backColor );
				g.fillRect( absX, drawY, TextRenderer.getStringWidth( (String) lines.elementAt( 0 ) ),
					modifiedHeight );
				TextRenderer.setAllColors( textColor );
				TextRenderer.drawString(
					g,
					(String)lines.elementAt( 0 ),
					absX, drawY 
				);
				for( int i = 1; i < lines.size(); i++ ){
					if( drawY > visibleHeight )break;
					drawY += TextRenderer.getLineHeight() + linePadding;
					if( drawY >= 0 ){
						g.setColor( backColor );
						g.fillRect( 3, drawY, TextRenderer.getStringWidth( (String)lines.elementAt( i ) ),
							modifiedHeight );
						TextRenderer.setAllColors( textColor );
						TextRenderer.drawString(
							g, ( (String)lines.elementAt( i ) ), 3, drawY 
						);
						
					}
				}
			}
		}
	}
	public final boolean containsPoint( int x, int y ){
		// if the text item is wrapped, returns true
		// when the point lies within any of the lines created in a wrapping effect
		
		if( this.wrapped ){
			// Hit testing mirrors paint: first line at absX, later lines at x = 3, each a line
			// height plus 1 below the previous.
			String s = (String) lines.elementAt( 0 );
			if(
				x > absX && x < absX + TextRenderer.getStringWidth( s )
				&&
				y > absY && y < absY +TextRenderer.getLineHeight()
			)return true;
			
			int drawY = absY + 1 + TextRenderer.getLineHeight();
			for( int i = 1; i < lines.size(); i++ ){
				s = (String)lines.elementAt( i );
				if(
					x > 3 && x < 3 + TextRenderer.getStringWidth( s )
					&&
					y > drawY 
					&&
					y < drawY +TextRenderer.getLineHeight()
				)return true;
				
				drawY += 1 + TextRenderer.getLineHeight();
			}
			return false;
		}else{
			if(
				x > absX && x < absX + TextRenderer.getStringWidth( text )
				&&
				y > absY && y < absY + TextRenderer.getLineHeight()
			)return true;
		}
		return false;
	}
	
	public final void setText( String s ){
		this.text = s;
		// Only an unwrapped single line is swapped directly; otherwise lines keep the old text
		// until layoutIn runs again.
		if( ! this.wrapped && this.lines.size() == 1 ){
			// can replace the first line of text
			
			this.lines.removeElementAt( 0 );
			this.lines.addElement( s );
		}
	}
}
