/*
 * Shows a "Jump" dialog where the user picks a position percentage and hands it to the parent
 * panel as the label of an OK command. The imported started flag selects one of two modes. In one
 * mode a NumberSlider and a separator form are laid out by the base class. In the other, the
 * screen paints itself as a 120-pixel panel with an icon and the current percent, and key presses
 * step that percent. In both modes the screen is anchored to the bottom of the display, and
 * handleCommand pops it before notifying the parent.
 */
package unnamed;

import com.veltenia.anyview.Anyview;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class JumpScreen extends BaseScreen
{
	/**
	 * Created only when the started flag is set, so it is null in the hand-drawn mode;
	 * handleCommand reads slider.value only in the mode that creates it.
	 */
	public NumberSlider slider = null;
	
	/**
	 * Stays null if the resource fails to load; paintContent then skips both the icon and the
	 * percent text.
	 */
	private Image icon = null;
	
	private int iconX, iconY;
	
	/**
	 * Used only in the hand-drawn mode; the key handlers keep it within 0..99, while the slider's
	 * range goes up to 100.
	 */
	private int percent = 0;
	
	public JumpScreen(Panel parent, int initialPercent)
	{
		super(parent);
		
		if( Anyview.started )
		{
			setTitle(Localizer.translate("Jump"));
			
			slider = new NumberSlider();
			slider.setRange(0,100,initialPercent);
			
			addItem(slider);
			
			if( Anyview.started )
			{
				Form2 form = new Form2();
				
				form.addItem(new Separator(10));
				
				addItem(form);
			}
			
			// Set before layout(), and absY is computed afterwards because it depends on the
			// height that layout produces.
			maxHeight = 80;
			
			layout();
			
			// Puts the bottom edge of the screen on the bottom of the display; for example, a
			// 320-pixel display and a height of 120 give absY 200.
			absY = display.getScreenHeight() - height;
		}
		else
		{
			setTitle(Localizer.translate("Jump") + " - " + initialPercent + "%");
			
			percent = initialPercent;
			
			height = 120;
			
			absY = display.getScreenHeight() - height;
			
			try
			{   
				// If the image cannot be created, the exception is swallowed and icon stays null,
				// so the later position lines are skipped too.
				icon = Image.createImage("/res/jump.png");
				
				// Centres the icon horizontally (width 240 and an icon 40 wide give 100) and
				// places it 30 pixels below the panel top.
				iconX = (width - icon.getWidth()) >> 1;
				iconY = absY + 30;
			}
			catch( Exception e ) {}
		}
		
		// Both commands are matched later by their translated label, not by object identity.
		setCommand(new Command(Localizer.translate("Jump"), Command.OK, 1));
		setCommand(new Command(Localizer.translate("Close"), Command.EXIT, 1));
	}
	
	/**
	 * In the hand-drawn mode no layout runs, and the fixed height set in the constructor is kept.
	 */
	public final synchronized void layout()
	{
		if( Anyview.started )
		{
			super.layout();
		}
	}
	
	public final void paintContent(Graphics g, int xoff, int yoff)
	{
		if( Anyview.started )
		{
			super.paintContent(g,xoff,yoff);
			
			return;
		}
		
		g.setClip(absX, absY, display.getScreenWidth(), height);
	
		g.setColor(color);

		int top, bot;
		
		// top is the panel's top in screen coordinates, clamped at 0; bot is used as the fill
		// height, clamped to the display height. For example, absY 200, height 120 and yoff 0 give
		// 200 and 120.
		if( (top = absY - yoff) < 0 )
		{
			top = 0;
		}
		
		if( (bot = absY + height - top - yoff) > display.getScreenHeight() )
		{
			bot = display.getScreenHeight();
		}

		g.fillRect(absX - xoff,top,width,bot);
		
		if( icon != null )
		{
			g.drawImage(icon,iconX,iconY,Graphics.TOP|Graphics.LEFT);
		
			String info = percent + "";
			
			// The text is centred in the panel and drawn twice, offset by one pixel in two theme
			// colours, so it gets an edge.
			int infoX = (width - TextRenderer.getStringWidth(info)) >> 1;
			int infoY = absY + ((height - TextRenderer.getLineHeight())/2);
			
			TextRenderer.setAllColors(Theme.lightColor);
			
			TextRenderer.drawString(g,info,infoX,infoY);
			
			TextRenderer.setAllColors(Theme.borderColor);
			
			TextRenderer.drawString(g,info,infoX-1,infoY);
			
			// Rewriting the title on every paint keeps it in step with percent after key presses.
			setTitle(Localizer.translate("Jump") + " - " + percent + "%");
		}
		
		paintChrome(g);
		
		clipToScreen(g);
	}
	
	public final boolean handleKeyRepeat(int keyCode)
	{
		if( Anyview.started )
		{
			return super.handleKeyRepeat(keyCode);
		}
		
		// The custom keys are compared with the raw keyCode; the other keys are compared with the
		// translated code.
		int code = KeyMapper.translateKey(keyCode);
		
		if( code == SettingsStore.keyUp 
			|| code == SettingsStore.key2 
			|| keyCode == SettingsStore.keyCustomC )
		{
			// Up moves back 10 and clamps at 0, so 5 gives 0; down adds 10 and clamps at 99, so 95
			// gives 99.
			percent -= 10;
			
			percent = percent < 0 ? 0 : percent;
		}
		else if( code == SettingsStore.keyDown 
			|| code == SettingsStore.key8
			|| keyCode == SettingsStore.keyCustomD )
		{
			percent += 10;
			
			percent = percent > 99 ? 99 : percent;
		}
		else if( code == SettingsStore.keyFire 
			|| code == SettingsStore.key5 
			|| keyCode == SettingsStore.keyCustomE )
		{
			// Fire acts like the Jump command; false is returned after the screen has already
			// popped itself.
			handleCommand(new Command(Localizer.translate("Jump"), Command.OK, 1),null);
			
			return false;
		}
		else if( code == SettingsStore.keyLeft 
			|| code == SettingsStore.key4
			|| keyCode == SettingsStore.keyCustomA )
		{
			percent--;
			
			percent = percent < 0 ? 0 : percent;
		}
		else if( code == SettingsStore.keyRight 
			|| code == SettingsStore.key6 
			|| keyCode == SettingsStore.keyCustomB )
		{
			percent++;
			
			percent = percent > 99 ? 99 : percent;
		}
		else
		{
			return super.handleKeyRepeat(keyCode);
		}
		
		return true;
	}
	
	/**
	 * Uses the same key mapping as handleKeyRepeat, so a held key keeps stepping percent.
	 */
	public final boolean handleKeyPress(int keyCode)
	{
		if( Anyview.started )
		{
			return super.handleKeyPress(keyCode);
		}
		
		int code = KeyMapper.translateKey(keyCode);
		
		if( code == SettingsStore.keyUp 
			|| code == SettingsStore.key2 
			|| keyCode == SettingsStore.keyCustomC )
		{
			percent -= 10;
			
			percent = percent < 0 ? 0 : percent;
		}
		else if( code == SettingsStore.keyDown 
			|| code == SettingsStore.key8
			|| keyCode == SettingsStore.keyCustomD )
		{
			percent += 10;
			
			percent = percent > 99 ? 99 : percent;
		}
		else if( code == SettingsStore.keyFire 
			|| code == SettingsStore.key5 
			|| keyCode == SettingsStore.keyCustomE )
		{
			handleCommand(new Command(Localizer.translate("Jump"), Command.OK, 1),null);
			
			return false;
		}
		else if( code == SettingsStore.keyLeft 
			|| code == SettingsStore.key4
			|| keyCode == SettingsStore.keyCustomA )
		{
			percent--;
			
			percent = percent < 0 ? 0 : percent;
		}
		else if( code == SettingsStore.keyRight 
			|| code == SettingsStore.key6 
			|| keyCode == SettingsStore.keyCustomB )
		{
			percent++;
			
			percent = percent > 99 ? 99 : percent;
		}
		else
		{
			return super.handleKeyPress(keyCode);
		}
		
		return true;
	}
	
	/**
	 * Commands are told apart by their localized label. The screen pops before the parent is
	 * notified, and the value travels as the label text, for example "42".
	 */
	public final void handleCommand(Command command, Component listener)
	{
		String action = command.getLabel();
		
		if( action.equals(Localizer.translate("Close")) )
		{
			display.popScreen();
		}
		else if( action.equals(Localizer.translate("Jump")) )
		{
			display.popScreen();
			
			if( parent != null )
			{
				if( Anyview.started )
				{
					parent.onItemCommandWithArgs(this, new Command(slider.value + "", Command.OK, 1), null);
				}
				else
				{
					parent.onItemCommandWithArgs(this, new Command(percent + "", Command.OK, 1), null);
				}
			}
		}
	}
	
}
