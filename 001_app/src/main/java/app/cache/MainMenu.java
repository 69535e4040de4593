/*
 * Shows one of six full-screen menus of localized labels, chosen by the mode byte given to the
 * constructor, and opens the matching screen when an entry is activated. The constructor fills
 * items, and extra label arrays for two modes, and sets the row height. Unless P.isLight is set,
 * it also builds an off-screen image of random shapes and picks two random gradient colors. paint
 * draws the background, the title and soft bar for the mode, then the list with the selected row
 * highlighted and icons chosen by label text. keyPressed and pointerPressed move selected and pass
 * activation to getM1Code, which compares the chosen label with L.str entries and switches the
 * display; the back action exits, returns to the editor, or builds a fresh MODE_MAIN menu that
 * shares sourceImage.
 */
package app.cache;

import Main.KeyCodes;
import Main.L;
import Main.P;
import Main.PPM;

import app.image.EditorCanvas;
import app.image.ImageUtils;
import app.image.CameraForm;
import app.image.ColorPicker2;
import app.image.ColorPicker;
import app.image.TextViewer;

import app.settings.LanguageScreen;
import app.settings.SkinScreen;

import ui.ImageStepCanvas;
import ui.SettingsForm;
import ui.EffectMenuCanvas;
import ui.ConfirmScreen;
import ui.DrawUtils;
import ui.LineWidthCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import dialogs.SaveScreen;
import app.editor.PixelEditCanvas;

public class MainMenu extends Canvas
{
	private Font plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	private Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	private Font smallBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	private int screenw, screenh;
	/**
	 * Stays null when P.isLight is set; paint and drawRandomShape both test for null before using
	 * it.
	 */
	private Image backBuffer = null;
	private Image sourceImage;
	private Graphics backBufferGraphics;
	private Random random;
	private Image iconsImage;
	/**
	 * Screen handed in by the caller; the file and tools menus pass it on to NewFileScreen,
	 * SaveScreen and ConfirmScreen instead of this menu.
	 */
	private Displayable previous;
	/**
	 * Two ends of the vertical gradient that paint lays over the list area; only set when
	 * P.isLight is false.
	 */
	private int colorA, colorB;
	
	/**
	 * Labels of the current menu, in display order; getM1Code and the icon choice in paint both
	 * match on these strings, not on positions.
	 */
	private String[] items;
	/**
	 * Index into items of the highlighted row; key navigation wraps it at both ends.
	 */
	private int selected = 0;
	private byte mode;
	/**
	 * Pixel height of the list as left by the previous paint; paint reads it for the gradient
	 * before recomputing it, so it is 0 on the first paint.
	 */
	private int height;
	/**
	 * Row height in pixels, plain font height plus 2; paint can shrink it for long edit menus, and
	 * pointerPressed uses the same value to map a tap to a row.
	 */
	private int hh;
	
	/**
	 * Time of the last tap in milliseconds, used by pointerPressed to detect a second tap within
	 * 700 ms.
	 */
	private long lastTapTime;
	private String[] secondaryItems;
	
	/**
	 * One label per effect; its length also sets the size of the image array passed to
	 * EffectMenuCanvas.
	 */
	private String[] filterNames;
	
	/** Creates a new instance of MainMenu */
	public MainMenu(byte mode, Displayable previous, Image image)
	{
		this.setFullScreenMode(true);
		screenw = this.getWidth();
		screenh = this.getHeight();
		this.previous = previous;
		sourceImage = image;
		this.mode = mode;
		try
		{
			iconsImage = Image.createImage("/res/icons.png");
		}
		catch (IOException ie)
		{ ie.printStackTrace(); }
		switch(mode)
		{
			case MODE_TOP_MENU:
			{
				items = new String[5];
				items[0] = L.str[L.Create];
				items[1] = L.str[L.Open];
				items[2] = L.str[L.help];
				items[3] = L.str[L.Info];
				items[4] = L.str[L.Exit];
				break;
			}
			case MODE_MAIN:
			{
				items = new String[4];
				items[0] = L.str[L.file];
				items[1] = L.str[L.edit];
				items[2] = L.str[L.Opt];
				items[3] = L.str[L.tools];
				break;
			}
			case MODE_SECONDARY:
			{
				items = new String[6];
				items[0] = L.str[L.Create];
				items[1] = L.str[L.Open];
				items[2] = L.str[L.Save];
				items[3] = L.str[L.help];
				items[4] = L.str[L.Info];
				items[5] = L.str[L.Exit];
				break;
			}
			case MODE_EDIT:
			{
				Vector items=new Vector();
				items.addElement(L.str[L.clr]);
				items.addElement(L.str[L.markall]);
				// The undo entry appears only while EditorCanvas.ist is non-zero and P.isUndo is
				// set; getM1Code checks the same condition again when it is chosen.
				if (EditorCanvas.ist!=0 && P.isUndo)
				{
					items.addElement(L.str[L.Canc]);
				}
				if (EditorCanvas.mark==true)
				{
					items.addElement(L.str[L.copy]);
					items.addElement(L.str[L.cut]);
					items.addElement(L.str[L.scrp]);
					items.addElement(L.str[L.rsel]);
				}
				if (EditorCanvas.copy==true)
				{
					items.addElement(L.str[L.paste]);
					items.addElement(L.str[L.pwcr]);
					items.addElement(L.str[L.pwt]);
					items.addElement(L.str[L.clbuf]);
				}
				// Items are collected in a Vector because the count depends on the editor's
				// selection and clipboard flags; the order of addElement calls is the display
				// order.
				this.items = new String[items.size()];
				for (int ind=0; ind<this.items.length; ind++)
				{
					this.items[ind] = (String)items.elementAt(ind);
				}
				break;
			}
			case MODE_EFFECTS_MENU:
			{
				items = new String[5];
				items[0] = L.str[L.Opt];
				items[1] = L.str[L.lang];
				items[2] = L.str[L.skin];
				items[3] = L.str[L.curtp];
				items[4] = L.str[L.linw];
				// Labels handed to EffectMenuCanvas when the L.str[L.curtp] entry is chosen.
				secondaryItems = new String[4];
				secondaryItems[0] = L.str[L.crshr];
				secondaryItems[1] = L.str[L.point];
				secondaryItems[2] = L.str[L.crcl];
				secondaryItems[3] = L.str[L.rect];
				break;
			}
			case MODE_FILTERS_MENU:
			{
				items = new String[6];
				items[0] = L.str[L.view];
				items[1] = L.str[L.chcol];
				items[2] = L.str[L.palt];
				items[3] = L.str[L.eff];
				items[4] = L.str[L.Camera];
				items[5] = L.str[L.rast];
				filterNames = new String[] {L.str[L.dclr],L.str[L.ngtv],L.str[L.drk],L.str[L.lgt],L.str[L.sep],L.str[L.blur],L.str[L.distr],L.str[L.baw],L.str[L.paster],L.str[L.solar],L.str[L.chinv],L.str[L.sat]+"-","XOR","OR",L.str[L.sat]+"+",L.str[L.adj]+" RGB",L.str[L.rot],L.str[L.drs],L.str[L.solar]+" 2",L.str[L.edge]+" 1",L.str[L.oil],L.str[L.brg],L.str[L.cnt],L.str[118],L.str[118],L.str[119],L.str[L.baw],L.str[L.blur]+" 1",L.str[L.blur]+" 2",L.str[L.sharp],L.str[L.rais],L.str[L.edge]+" 2",L.str[L.motblur],L.str[L.hue],L.str[L.shear]+" "+L.str[L.hor],L.str[L.shear]+" "+L.str[L.ver],L.str[L.flip],L.str[L.bulge],"Fractal Julia"};
				break;
			}
			default:
				break;
		}
		// Example: a 16 px font gives 18 px rows.
		hh = plainFont.getHeight() + 2;
		if (!P.isLight)
		{
			random = new Random();
			// Each component is built from a non-negative random int: the first comes out in
			// 50..169 and the other three in 166..255, because 255 minus a value in 0..89 is the
			// range here.
			colorA = ImageUtils.color((random.nextInt()>>>1)%120+50, 255-(random.nextInt()>>>1)%90, 255-(random.nextInt()>>>1)%90, 255-(random.nextInt()>>>1)%90);
			colorB = ImageUtils.color((random.nextInt()>>>1)%120+50, 255-(random.nextInt()>>>1)%90, 255-(random.nextInt()>>>1)%90, 255-(random.nextInt()>>>1)%90);
			// The buffer leaves out two font heights for the title and soft bar; for a 240x320
			// screen with a 16 px font it is 240x288, and paint centres it on the screen.
			backBuffer = Image.createImage(screenw, screenh-plainFont.getHeight()*2);
			backBufferGraphics = backBuffer.getGraphics();
			// The bound is drawn again on every loop test, so the loop stops at the first draw not
			// above n and may draw no shapes at all.
			for (int n=0;n<(random.nextInt()>>>1)%50;n++)
			{
				drawRandomShape();
			}
		}
	}
	
	/** Creates a new instance of MainMenu */
	public MainMenu(byte mode)
	{
		this.setFullScreenMode(true);
		screenw = this.getWidth();
		screenh = this.getHeight();
		this.mode = mode;
		try
		{
			iconsImage = Image.createImage("/res/icons.png");
		}
		catch (IOException ie)
		{ ie.printStackTrace(); }
		switch(mode)
		{
			case MODE_TOP_MENU:
			{
				items = new String[5];
				items[0] = L.str[L.Create];
				items[1] = L.str[L.Open];
				items[2] = L.str[L.help];
				items[3] = L.str[L.Info];
				items[4] = L.str[L.Exit];
				break;
			}
			default:
				break;
		}
		hh = plainFont.getHeight() + 2;
		if (!P.isLight)
		{
			random = new Random();
			colorA = ImageUtils.color((random.nextInt()>>>1)%120+50, 255-(random.nextInt()>>>1)%90, 255-(random.nextInt()>>>1)%90, 255-(random.nextInt()>>>1)%90);
			colorB = ImageUtils.color((random.nextInt()>>>1)%120+50, 255-(random.nextInt()>>>1)%90, 255-(random.nextInt()>>>1)%90, 255-(random.nextInt()>>>1)%90);
			backBuffer = Image.createImage(screenw, screenh-plainFont.getHeight()*2);
			backBufferGraphics = backBuffer.getGraphics();
			for (int n=0;n<(random.nextInt()>>>1)%50;n++)
			{
				drawRandomShape();
			}
		}
	}
	public void getM1Code(int selc)
	{
		// Dispatch is by label text, and every if below is tested. Items can therefore appear in
		// any order or be left out, as in the edit menu, without breaking the mapping; a label
		// equal to two L.str entries would run both actions.
		String itemName = items[selc];
		if (mode==MODE_TOP_MENU)
		{
			if (itemName.equals(L.str[L.Create]))
			{
				// This menu is the parent, whereas the file menu below hands NewFileScreen the
				// previous screen instead.
				NewFileScreen nc=new NewFileScreen(this);
				PPM.dsp.setCurrent(nc);
			}
			if (itemName.equals(L.str[L.Open]))
			{
				FileBrowser nc=new FileBrowser(P.path);
				PPM.dsp.setCurrent(nc);
			}
			if (itemName.equals(L.str[L.help]))
			{
				TextViewer nc=new TextViewer();
				nc.openFile("/lang/help", this, L.str[L.help]);
				PPM.dsp.setCurrent(nc);
			}
			if (itemName.equals(L.str[L.Info]))
			{
				QuitScreen nc=new QuitScreen(2);
				PPM.dsp.setCurrent(nc);
			}
			if (itemName.equals(L.str[L.Exit]))
			{
				PPM.midlet.destroyApp(true);
			}
		}
		if (mode==MODE_MAIN)
		{
			if (itemName.equals(L.str[L.file]))
			{
				MainMenu nc=new MainMenu(MODE_SECONDARY, this, sourceImage);
				PPM.dsp.setCurrent(nc);
			}
			if (itemName.equals(L.str[L.edit]))
			{
				MainMenu nc=new MainMenu(MODE_EDIT, this, sourceImage);
				PPM.dsp.setCurrent(nc);
			}
			if (itemName.equals(L.str[L.Opt]))
			{
				MainMenu nc=new MainMenu(MODE_EFFECTS_MENU, this, sourceImage);
				PPM.dsp.setCurrent(nc);
			}
			if (itemName.equals(L.str[L.tools]))
			{
				MainMenu nc=new MainMenu(MODE_FILTERS_MENU, this, sourceImage);
				PPM.dsp.setCurrent(nc);
			}
		}
		if (mode==MODE_SECONDARY)
		{
			if (itemName.equals(L.str[L.Create]))
			{
				NewFileScreen nc=new NewFileScreen(previous);
				PPM.dsp.setCurrent(nc);
			}
			if (itemName.equals(L.str[L.Open]))
			{
				FileBrowser nc=new FileBrowser(P.path);
				PPM.dsp.setCurrent(nc);
			}
			if (itemName.equals(L.str[L.Save]))
			{
				// P.saveimage must hold the image before SaveScreen is built, since that screen
				// receives only the screen to return to.
				P.saveimage=sourceImage;
				SaveScreen nc=new SaveScreen(previous);
				PPM.dsp.setCurrent(nc);
			}
			if (itemName.equals(L.str[L.help]))
			{
				TextViewer nc=new TextViewer();
				nc.openFile("/lang/help", this, L.str[L.help]);
				PPM.dsp.setCurrent(nc);
			}
			if (itemName.equals(L.str[L.Info]))
			{
				QuitScreen nc=new QuitScreen(1);
				PPM.dsp.setCurrent(nc);
			}
			if (itemName.equals(L.str[L.Exit]))
			{
				PPM.midlet.destroyApp(true);
			}
		}
		if (mode==MODE_EDIT)
		{
			if (itemName.equals(L.str[L.Canc]))
			{
				// The undo entry is only listed when this holds; otherwise the editor is shown
				// unchanged.
				if (EditorCanvas.ist!=0 && P.isUndo)
				{
					ImageStepCanvas nc=new ImageStepCanvas(EditorCanvas.isteps, 1);
					PPM.dsp.setCurrent(nc);
				}
				else
				{
					PPM.dsp.setCurrent(PPM.midlet.ed);					
				}
			}
			if (itemName.equals(L.str[L.markall]))
			{
				EditorCanvas.MarkAll();
				PPM.dsp.setCurrent(PPM.midlet.ed);
			}
			if (itemName.equals(L.str[L.copy]))
			{
				EditorCanvas.Copy();
				PPM.dsp.setCurrent(PPM.midlet.ed);
			}
			if (itemName.equals(L.str[L.paste]))
			{
				// Paste and paste-with-crop show the editor after setting EditorCanvas.cinst to 1
				// or 2 and chaspressed to true; nothing is drawn here.
				EditorCanvas.cinst=1;
				EditorCanvas.chaspressed=true;		
				PPM.dsp.setCurrent(PPM.midlet.ed);
			}
			if (itemName.equals(L.str[L.pwcr]))
			{
				EditorCanvas.cinst=2;
				EditorCanvas.chaspressed=true;		
				PPM.dsp.setCurrent(PPM.midlet.ed);
			}
			if (itemName.equals(L.str[L.pwt]))
			{
				PixelEditCanvas nc=new PixelEditCanvas(this,(byte)1);
				PPM.dsp.setCurrent(nc);
			}
			if (itemName.equals(L.str[L.clr]))
			{
				PPM.midlet.ed.Clear();
				PPM.dsp.setCurrent(PPM.midlet.ed);
			}
			if (itemName.equals(L.str[L.rsel]))
			{
				PPM.midlet.ed.Unselect();
				PPM.dsp.setCurrent(PPM.midlet.ed);
			}
			if (itemName.equals(L.str[L.cut]))
			{
				// Cut is Copy followed by the editor's Clear, in that order, so the selection
				// reaches the buffer before it is erased.
				EditorCanvas.Copy();
				PPM.midlet.ed.Clear();
				PPM.dsp.setCurrent(PPM.midlet.ed);
			}
			if (itemName.equals(L.str[L.scrp]))
			{
				PPM.midlet.ed.Crop();
				PPM.dsp.setCurrent(PPM.midlet.ed);
			}
			if (itemName.equals(L.str[L.clbuf]))
			{
				PPM.midlet.ed.DelBuf();
				PPM.dsp.setCurrent(PPM.midlet.ed);
			}
		}
		if (mode==MODE_EFFECTS_MENU)
		{
			if (itemName.equals(L.str[L.Opt]))
			{
				SettingsForm nc=new SettingsForm(this, sourceImage);
				PPM.dsp.setCurrent(nc);
			}
			if (itemName.equals(L.str[L.linw]))
			{
				LineWidthCanvas nc=new LineWidthCanvas(1);
				PPM.dsp.setCurrent(nc);
			}
			if (itemName.equals(L.str[L.curtp]))
			{
				// Shows the cursor images from PPM.midlet.cur with the four labels prepared in the
				// constructor.
				EffectMenuCanvas nc=new EffectMenuCanvas(PPM.midlet.cur, secondaryItems, 2);
				PPM.dsp.setCurrent(nc);
			}
			if (itemName.equals(L.str[L.lang]))
			{
				LanguageScreen nc=new LanguageScreen(this);
				PPM.dsp.setCurrent(nc);
			}
			if (itemName.equals(L.str[L.skin]))
			{
				SkinScreen nc=new SkinScreen(this);
				PPM.dsp.setCurrent(nc);
			}
		}
		if (mode==MODE_FILTERS_MENU)
		{
			if (itemName.equals(L.str[L.view]))
			{
				ImageViewCanvas nc=new ImageViewCanvas(sourceImage);
				PPM.dsp.setCurrent(nc);
			}
			if (itemName.equals(L.str[L.chcol]))
			{
				Displayable nc=new ColorPicker();
				PPM.dsp.setCurrent(nc);
			}
			if (itemName.equals(L.str[L.palt]))
			{
				Displayable nc=new ColorPicker2();
				PPM.dsp.setCurrent(nc);
			}
			if (itemName.equals(L.str[L.eff]))
			{
				// only the first slot holds the source; the list fills in the previews
				Image[] secsrc = new Image[filterNames.length];
				// All slots after the first are left null.
				secsrc[0] = sourceImage;
				EffectMenuCanvas nc=new EffectMenuCanvas(secsrc, filterNames, 3);
				PPM.dsp.setCurrent(nc);
			}
			if (itemName.equals(L.str[L.Camera]))
			{
				// The form is only constructed; this method does not change the display for it.
				new CameraForm();
			}
			if (itemName.equals(L.str[L.rast]))
			{
				// The confirmation returns to previous, the screen that opened the main menu, not
				// to this menu.
				ConfirmScreen nc=new ConfirmScreen(previous,L.str[L.rast],0);
				PPM.dsp.setCurrent(nc);
			}
		}
	}
	/**
	 * Mode values 0..5; they are private, so callers outside this class pass the raw byte to the
	 * constructors.
	 */
	private static final byte MODE_TOP_MENU = 0;
	private static final byte MODE_MAIN = 1;
	private static final byte MODE_SECONDARY = 2;
	private static final byte MODE_EDIT = 3;
	private static final byte MODE_EFFECTS_MENU = 4;
	private static final byte MODE_FILTERS_MENU = 5;
	/**
	 * Draws the whole screen on each call; the list is drawn in coordinates shifted down by
	 * theight and shifted back at the end.
	 */
	protected void paint(Graphics g)
	{
		this.setFullScreenMode(true);
		g.setFont(plainFont);
		g.setColor(P.backgrnd);
		g.fillRect(0,0,screenw,screenh);
		// Height of the title area, two plain font heights; pointerPressed subtracts the same
		// amount to find the list's origin.
		int theight = 2*plainFont.getHeight();
		// Background
		if (!P.isLight && backBuffer != null)
		{
			DrawUtils.drawRect(g, -7030807, -2234379, 0, 0, screenw, screenh);
			g.drawImage(backBuffer, screenw/2, screenh/2, Graphics.HCENTER | Graphics.VCENTER);
			// Uses height from the previous paint, so the gradient covers the list as it was last
			// drawn.
			ImageUtils.drawVGradient(g, colorB, colorA, 0, theight, screenw, height);
		}
		switch(mode)
		{
			case MODE_TOP_MENU:
			{
				if (P.skinid==6)
				{
					DrawUtils.drawTitle(g, "С Днём Святого Валентина");
				}
				else
				{
					DrawUtils.drawTitle(g, "ProPaintMobile. "+KeyCodes.Platform);
				}
				DrawUtils.drawSoftBar(g, L.str[L.Ok], L.str[L.Exit]);
				break;
			}
			case MODE_MAIN:
			{
				DrawUtils.drawTitle(g, L.str[L.menu]);
				DrawUtils.drawSoftBar(g, L.str[L.Ok], L.str[L.Back]);
				break;
			}
			case MODE_SECONDARY:
			{
				DrawUtils.drawTitle(g, L.str[L.file]);
				DrawUtils.drawSoftBar(g, L.str[L.Ok], L.str[L.Back]);
				break;
			}
			case MODE_EDIT:
			{
				DrawUtils.drawTitle(g, L.str[L.edit]);
				DrawUtils.drawSoftBar(g, L.str[L.Ok], L.str[L.Back]);
				break;
			}
			case MODE_EFFECTS_MENU:
			{
				DrawUtils.drawTitle(g, L.str[L.Opt]);
				DrawUtils.drawSoftBar(g, L.str[L.Ok], L.str[L.Back]);
				break;
			}
			case MODE_FILTERS_MENU:
			{
				DrawUtils.drawTitle(g, L.str[L.tools]);
				DrawUtils.drawSoftBar(g, L.str[L.Ok], L.str[L.Back]);
				break;
			}
			default:
				break;
		}
		// Edit menus with more than eight entries switch to the small bold font and set hh to its
		// height. This changes the row height for all later paints and taps on this instance.
		if (mode==MODE_EDIT && items.length > 8)
		{
			g.setFont(smallBoldFont);
			hh = smallBoldFont.getHeight();
		}
		else
		{
			g.setFont(boldFont);
		}
		g.setColor(P.fmback1);
		// From here on, y = 0 is the top of the first list row.
		g.translate(0, theight);
		if (items.length > 0)
		{
			g.setColor(P.obv);
			// Selected row rectangle: example with hh 18 and selected 2, it spans y 36 to 52 in
			// list coordinates.
			g.fillRect(-1,selected*hh,screenw,hh-1);
			if (P.skinid == 0 && !P.isLight)
			{
				// The default skin draws two translucent horizontal gradients over the fill, built
				// by OR-ing fixed high bytes into the skin's selection colors.
				ImageUtils.drawHGradient(g, new int[] {0x28000000 | P.selup, 0x50000000 | P.seldn}, -1,selected*hh,screenw,hh-1);
				ImageUtils.drawHGradient(g, new int[] {0x50000000 | P.selup, 0x1e000000 | P.seldn}, -1,selected*hh,screenw,hh-1);
			}
			g.setColor(P.fmbord);
			g.drawRect(-1,selected*hh-1,screenw,hh);
		}
		height = 0;
		int xx;
		xx = 18;
		// height doubles as the running y of the current row; it ends equal to items.length times
		// hh.
		for (int e=0; e < items.length; e++)
		{
			g.setColor(P.fmtextnc);
			// A row is the selected one when its y equals selected times hh; its label gets a
			// shadow one pixel down and right.
			if (height == selected * hh)
			{
				g.setColor(P.fmshadow);
				g.drawString(items[e], xx+1, height+1, 0);
				g.setColor(P.fmtextcur);
			}
			// Icons are 16x16 cells taken from one strip in icons.png at x offsets 0, 16, 32 and
			// so on. They are drawn at x 1, left of the text, which starts at xx = 18.
			if (items[e].equals(L.str[L.Create]) || items[e].equals(L.str[L.file]) || items[e].equals(L.str[L.eff]) || items[e].equals(L.str[L.view]) || items[e].equals(L.str[L.skin]))
			{
				g.drawRegion(iconsImage, 0, 0, 16, 16, 0, 1, height+1, 0);
			}
			if (items[e].equals(L.str[L.Open]))
			{
				g.drawRegion(iconsImage, 16, 0, 16, 16, 0, 1, height+1, 0);
			}
			if (items[e].equals(L.str[L.Save]))
			{
				g.drawRegion(iconsImage, 32, 0, 16, 16, 0, 1, height+1, 0);
			}
			if (items[e].equals(L.str[L.Info]))
			{
				g.drawRegion(iconsImage, 48, 0, 16, 16, 0, 1, height+1, 0);
			}
			if (items[e].equals(L.str[L.help]))
			{
				g.drawRegion(iconsImage, 48, 0, 16, 16, 0, 1, height+1, 0);
			}
			if (items[e].equals(L.str[L.Exit]))
			{
				g.drawRegion(iconsImage, 64, 0, 16, 16, 0, 1, height+1, 0);
			}
			if (items[e].equals(L.str[L.tools]))
			{
				g.drawRegion(iconsImage, 80, 0, 16, 16, 0, 1, height+1, 0);
			}
			if (items[e].equals(L.str[L.edit]))
			{
				g.drawRegion(iconsImage, 96, 0, 16, 16, 0, 1, height+1, 0);
			}
			if (items[e].equals(L.str[L.Opt]) || items[e].equals(L.str[L.lang]))
			{
				g.drawRegion(iconsImage, 112, 0, 16, 16, 0, 1, height+1, 0);
			}
			if (items[e].equals(L.str[L.Camera]))
			{
				g.drawRegion(iconsImage, 128, 0, 16, 16, 0, 1, height+1, 0);
			}
			if (items[e].equals(L.str[L.chcol]) || items[e].equals(L.str[L.palt]))
			{
				// These images are anchored by their right edge at xx, so they end where the label
				// text begins.
				g.drawImage(PPM.midlet.ins[3], xx, height+1, Graphics.TOP | Graphics.RIGHT);
			}
			if (items[e].equals(L.str[L.rast]))
			{
				g.drawImage(PPM.midlet.ins[17], xx, height+1, Graphics.TOP | Graphics.RIGHT);
			}
			if (items[e].equals(L.str[L.linw]))
			{
				g.drawImage(PPM.midlet.ins[1], xx, height+1, Graphics.TOP | Graphics.RIGHT);
			}
			if (items[e].equals(L.str[L.curtp]))
			{
				g.drawImage(PPM.midlet.cur[0], xx, height+1, Graphics.TOP | Graphics.RIGHT);
			}
			g.drawString(items[e], xx, height, 0);
			height += hh;
		}
		// Two black lines are drawn below the last row and two above the first.
		g.setColor(0x000000);
		g.drawLine(-1,height+1,screenw+1,height+1);
		g.drawLine(-1,height+2,screenw+1,height+2);
		g.drawLine(-1,-1,screenw+1,-1);
		g.drawLine(-1,-2,screenw+1,-2);
		// Undoes the earlier translate so the Graphics origin is back where paint received it.
		g.translate(0, -theight);
	}
	
	/**
	 * Arrow keys move the selection with wrap-around, FIRE or the left soft key activates it, and
	 * the right soft key goes back by mode.
	 */
	public void keyPressed(int keyCode)
	{
		int gameAction=getGameAction(keyCode);
		if (!P.isLight)
		{
			// Each key press adds one random shape to the background buffer.
			drawRandomShape();
		}
		// repaint only queues a repaint, so the selection change made below is what gets drawn.
		repaint();
		if (gameAction==Canvas.UP || gameAction==Canvas.LEFT)
		{
			selected--;
			// Example: with 5 items, UP from 0 gives 4, and DOWN from 4 gives 0.
			if (selected<0) selected=items.length-1;
		}
		if (gameAction==Canvas.DOWN || gameAction==Canvas.RIGHT)
		{
			selected++;
			if (selected>items.length-1) selected=0;
		}
		if (gameAction==Canvas.FIRE || keyCode==KeyCodes.leftSoftKey)
		{
			getM1Code(selected);
		}
		// Back: the top menu exits the application, the main menu returns to the editor, and every
		// submenu builds a new MODE_MAIN menu with this menu as previous.
		if (keyCode==KeyCodes.rightSoftKey)
		{
			switch(mode)
			{
				case MODE_TOP_MENU:
				{
					PPM.midlet.destroyApp(true);
					break;
				}
				case MODE_MAIN:
				{
					PPM.dsp.setCurrent(PPM.midlet.ed);
					break;
				}
				case MODE_SECONDARY:
				{
					MainMenu nc=new MainMenu(MODE_MAIN, this, sourceImage);
					PPM.dsp.setCurrent(nc);
					break;
				}
				case MODE_EDIT:
				{
					MainMenu nc=new MainMenu(MODE_MAIN, this, sourceImage);
					PPM.dsp.setCurrent(nc);
					break;
				}
				case MODE_EFFECTS_MENU:
				{
					MainMenu nc=new MainMenu(MODE_MAIN, this, sourceImage);
					PPM.dsp.setCurrent(nc);
					break;
				}
				case MODE_FILTERS_MENU:
				{
					MainMenu nc=new MainMenu(MODE_MAIN, this, sourceImage);
					PPM.dsp.setCurrent(nc);
					break;
				}
				default:
					break;
			}
		}
	}
	/**
	 * Taps in the soft-bar corners act like the soft keys. Taps on the list select a row, and a
	 * second tap on the same row within 700 ms activates it.
	 */
	protected void pointerPressed(int x, int y)
	{
		int bh = DrawUtils.getSoftBarHeight();
		// Left Button
		if (x < bh*2 && y > screenh-bh)
		{
			getM1Code(selected);
			return;
		}
		// Right Button
		if (x > screenw-bh*2 && y > screenh-bh)
		{
			switch(mode)
			{
				case MODE_TOP_MENU:
				{
					PPM.midlet.destroyApp(true);
					break;
				}
				case MODE_MAIN:
				{
					PPM.dsp.setCurrent(PPM.midlet.ed);
					break;
				}
				case MODE_SECONDARY:
				{
					MainMenu nc=new MainMenu(MODE_MAIN, this, sourceImage);
					PPM.dsp.setCurrent(nc);
					break;
				}
				case MODE_EDIT:
				{
					MainMenu nc=new MainMenu(MODE_MAIN, this, sourceImage);
					PPM.dsp.setCurrent(nc);
					break;
				}
				case MODE_EFFECTS_MENU:
				{
					MainMenu nc=new MainMenu(MODE_MAIN, this, sourceImage);
					PPM.dsp.setCurrent(nc);
					break;
				}
				case MODE_FILTERS_MENU:
				{
					MainMenu nc=new MainMenu(MODE_MAIN, this, sourceImage);
					PPM.dsp.setCurrent(nc);
					break;
				}
				default:
					break;
			}
			return;
		}
		// prevval keeps the selection from before this tap, so a tap activates only when it lands
		// on the row that was already selected.
		int prevval = selected;
		// Example: font 16 and hh 18, a tap at y = 70 gives listY 38 and row 38 / 18 = 2.
		int listY = y - 2 * plainFont.getHeight();
		// A tap above, below or exactly on the top edge of the list leaves the selection
		// unchanged and activates nothing.
		if (listY > 0 && listY < items.length * hh)
		{
			selected = listY / hh;
		}
		else prevval = -1;
		
		// A second tap on the same item within 700 ms activates it
		if ((System.currentTimeMillis() - lastTapTime < 700) && prevval == selected)
		{
			getM1Code(selected);
		}
		
		// Every tap records its time, including taps outside the list.
		lastTapTime = System.currentTimeMillis();
		repaint();
	}
	
	/**
	 * Adds one random shape to the background buffer; it does nothing when the buffer was never
	 * created.
	 */
	private void drawRandomShape()
	{
		if (backBuffer == null) return;
		if (P.skinid == 6) {
			// Each of red, green and blue is picked in 150..229, so shapes stay light.
			backBufferGraphics.setColor((random.nextInt()>>>1)%80+150, (random.nextInt()>>>1)%80+150, (random.nextInt()>>>1)%80+150);
			// Brush number 0..6 and cell size 0..2 are random, and the position is a random point
			// within the screen shifted up and left by 20.
			drawBrush(backBufferGraphics, (random.nextInt()>>>1)%7, (random.nextInt()>>>1)%3, (random.nextInt()>>>1)%screenw-20, (random.nextInt()>>>1)%screenh-20);
			return;
		}
		// A value in 0..7 picks the shape: lines for five of the eight values, rectangles for two
		// and arcs for one.
		switch((random.nextInt()>>>1)%8)
		{
			case 0:
			case 1:
			case 2:
			case 3:
			case 6:
			{
				backBufferGraphics.setColor((random.nextInt()>>>1)%80+150, (random.nextInt()>>>1)%80+150, (random.nextInt()>>>1)%80+150);
				backBufferGraphics.drawLine((random.nextInt()>>>1)%screenw, (random.nextInt()>>>1)%screenh, (random.nextInt()>>>1)%screenw, (random.nextInt()>>>1)%screenh);
				break;
			}
			case 4:
			case 5:
			{
				backBufferGraphics.setColor((random.nextInt()>>>1)%80+150, (random.nextInt()>>>1)%80+150, (random.nextInt()>>>1)%80+150);
				// Width and height are random up to the screen size, so rectangles can extend past
				// the buffer's edges.
				backBufferGraphics.drawRect((random.nextInt()>>>1)%screenw, (random.nextInt()>>>1)%screenh, (random.nextInt()>>>1)%screenw, (random.nextInt()>>>1)%screenh);
				break;
			}
			case 7:
			case 8:
			{
				backBufferGraphics.setColor((random.nextInt()>>>1)%80+150, (random.nextInt()>>>1)%80+150, (random.nextInt()>>>1)%80+150);
				// Start angle and arc extent are each random in 0..359 degrees.
				backBufferGraphics.drawArc((random.nextInt()>>>1)%screenw, (random.nextInt()>>>1)%screenh, (random.nextInt()>>>1)%screenw, (random.nextInt()>>>1)%screenh, (random.nextInt()>>>1)%360, (random.nextInt()>>>1)%360);
			}
		}
	}
	
	/**
	 * Class whose resources hold the brush files; loaded by name once and then reused.
	 */
	private static Class classRef;
    /**
     * Wraps Class.forName and turns a missing class into NoClassDefFoundError.
     */
    private static Class loadClass(String s) {
        try {
            return Class.forName(s);
        } catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

	/**
	 * Reads /brushes/<brush+45>.ppb and paints it at (dx, dy). Each cell of value 1 becomes a cellSize x cellSize
	 * square.
	 */
	private static void drawBrush(Graphics g, int brush, int cellSize, int dx, int dy)
	{
		try
		{
            // getResourceAsStream returns null for a missing file. The reads below then throw, and
            // the catch block leaves the canvas untouched.
            InputStream is = (classRef == null ? (classRef = loadClass("Main.PPM")) : classRef).getResourceAsStream(new StringBuffer().append("/brushes/").append(String.valueOf(brush+45)).append(".ppb").toString());
            
            DataInputStream dis = new DataInputStream(is);
			// The leading UTF string is read and discarded; width and height follow as shorts.
			dis.readUTF();
			int bw = dis.readShort();
			int bh = dis.readShort();
			// Cells are stored column by column: the outer index is x and the inner is y, each one
			// byte.
			byte[][] data=new byte[bw][bh];
			for (int ii=0; ii<data.length; ii++)
			{
				for (int j=0; j<data[0].length; j++)
				{
					data[ii][j]=dis.readByte();
					if (data[ii][j] == 1)
					{
						// Example: with cellSize 2, cell (3, 1) fills a 2x2 square at dx + 6, dy +
						// 2.
						g.fillRect(dx+ii*cellSize,dy+j*cellSize,cellSize,cellSize);
					}
				}
			}
			dis.close();
		}
		catch (Exception e)
		{
			// a brush that cannot be read is simply not drawn
		}
	}
}
