/*
 * Runs the application lifecycle. startApp loads saved options and the skin, then either shows
 * LanguageScreen on a first start or reuses the saved language. startingApp loads the strings,
 * falling back to "en", and on a first start shows SkinScreen. Otherwise startingApp1 builds the
 * editor canvas, slices the tool and cursor icons and shows MainMenu. pauseApp and destroyApp both
 * save options, and destroyApp first clears firstStart so the next launch skips the setup screens.
 */
package Main;

import app.image.EditorCanvas;
import app.image.ImageUtils;

import app.settings.LanguageScreen;

import app.cache.ChapiInit;
import app.cache.MainMenu;
import app.cache.ResourceImageLoader;

import app.settings.SkinScreen;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class PPM extends MIDlet {
	//=============Application vars=================
	public static PPM midlet;
	public static Display dsp;
	public EditorCanvas ed;
	public LanguageScreen sm;
	
	 public String path = "/c:/other/";
	 public String imgname = "ProPaintImage";
	
	//Strings loader
	public L locale;
	//Resources icons
	public Image[] ins;
	public Image[] cur;
	//Language
	public String lang;

	public PPM() {
		midlet = this;
		dsp = Display.getDisplay(this);
	}
	
	public void startApp() throws MIDletStateChangeException {
		//Get default locale
		lang = getAppProperty("Default-language");
		if (lang == null) lang = "en";
		//Reading options from RMS
		Config.restoreOptions();
                P.setSkin();
		sm = new LanguageScreen();
                sm.setFullScreenMode(true);
		///Starting application
                if (!Config.firstStart){
                    // A saved language replaces the Default-language value read from the
                    // application properties.
                    lang = Config.language;
                    startingApp();
                } else {
                    dsp.setCurrent(sm);
                }
	}
        
        public void startingApp() throws MIDletStateChangeException {
            try {
			locale = new L(lang);
			Config.language = lang;
		} catch (IOException e) {
			Config.language = "en";
			try {
				locale = new L("en");
			} catch (IOException ex) {
				throw new MIDletStateChangeException("Cannot load even default \"en\" locale!");
			}
		}
            if (!Config.firstStart){
		startingApp1();
            } else {
                dsp.setCurrent(new SkinScreen());
            }
        }

        public void startingApp1() throws MIDletStateChangeException {
            ed = new EditorCanvas();
            ins = new Image[ed.instrum.length];
            cur = new Image[4];
			
			ResourceImageLoader res = new ResourceImageLoader();
			
			int width = 22;
			int height = 18;
			
			Image icons = res.loadImages(2, 1735);
			// The loop fills all but the last two slots, which are set after it. On screens
			// shorter than 176 pixels each 22x18 cell is scaled by width/176 and height/220, e.g.
			// 128x160 gives 16x13.
			for(int i=0;i<ins.length-2;i++) {
				if (sm.getHeight() < 176){
					ins[i] = (ImageUtils.Resize(Image.createImage( icons, width*i, 0, width, height, 0),width*sm.getWidth()/176,height*sm.getHeight()/220));
				}
				else{
					ins[i] = Image.createImage( icons, width*i, 0, width, height, 0);
				}
			}
			
			
			Image curs = res.loadImages(3, 121);
			for(int i=0;i<cur.length-1;i++) {
				if (sm.getHeight() < 176){
					cur[i] = (ImageUtils.Resize(Image.createImage( curs, width*i, 0, width, height, 0),width*sm.getWidth()/176,height*sm.getHeight()/220));
				}
				else{
					cur[i] = Image.createImage( curs, width*i, 0, width, height, 0);
				}
			}
			
			
			// The last cursor reuses tool icon 4; with 22 tool slots, 20 and 21 are the two the
			// loop skipped.
			cur[cur.length-1] = ins[4];
			ins[20] = cur[0];
			ins[21] = ins[17];
			

		dsp.setCurrent(new MainMenu((byte) 0));
            //Initializing CHAPI support when available; last, so an image it opens is not covered
            //by the menu above
	    if (System.getProperty("microedition.chapi.version") != null){
                 new ChapiInit();
            }
	}

	public void pauseApp() {
		//Saving data
		Config.saveOptions();
		//Notify paused
		notifyPaused();
	}

	public void destroyApp(boolean unconditional) {
		if (Config.firstStart) Config.firstStart = false;
		//Write options to RMS
		Config.saveOptions();
		//Notify destroyed
		notifyDestroyed();
	}
}
