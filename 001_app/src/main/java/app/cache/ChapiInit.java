/*
 * Registers the MIDlet as the content handler for several image extensions and MIME types, with
 * one localized "open" action, and then receives invocation requests. The constructor reuses an
 * existing server registration and registers only when that lookup throws. Each request's URL is
 * split into folder and file name and loaded through the platform's file helper. The file's base
 * name is stored as the image name, the editor is created if needed, and the image is opened and
 * shown.
 */
package app.cache;

import Main.L;
import Main.PPM;
import Main.KeyCodes;

import app.image.EditorCanvas;

import javax.microedition.content.ActionNameMap;
import javax.microedition.content.ContentHandlerException;
import javax.microedition.content.ContentHandlerServer;
import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;
import javax.microedition.content.RequestListener;
import javax.microedition.lcdui.Image;

public class ChapiInit implements RequestListener
{
	private String[] extensions = {".gif",".jpg",".bmp",".ppm",".psd",".jpeg",".png"};
	private String[] mimeTypes = {"image/gif","image/jpeg","image/bmp","image/x-portable-pixmap","image/psd","image/jpeg","image/png"};
	private String[] actions = new String[] {"open"};
	private String[] actionTitles = new String[] {L.str[L.Open] + " PPM"};
	/**
	 * ActionNameMap needs the action and title arrays to have the same length (one entry each
	 * here), with the titles localized under PPM.midlet.lang.
	 */
	private ActionNameMap actionNameMap = new ActionNameMap(actions, actionTitles, PPM.midlet.lang);
	private ActionNameMap[] actionNameMaps = new ActionNameMap[] {actionNameMap};

	public ChapiInit()
	{
		String id = PPM.midlet.getClass().getName();
                Registry registry = Registry.getRegistry(id);
		ContentHandlerServer server = null;
		try
		{
			// getServer throws ContentHandlerException when no handler is registered for this
			// class name, which is the only path that reaches register.
			server = Registry.getServer(id);
		}
		catch (ContentHandlerException chex)
		{
			try
			{
				server = registry.register(id, mimeTypes, extensions, actions, actionNameMaps, null, actionTitles);
   		        }catch (ClassNotFoundException cnfe){
		                   cnfe.printStackTrace();
                        }catch (ContentHandlerException che){
		                che.printStackTrace();
		}
	}
	// server is still null when registration failed, and then no listener is installed and no
	// requests are delivered.
	if (server != null)
		server.setListener(this);
	}
	public void invocationRequestNotify(ContentHandlerServer server)
	{
	    // With true, getRequest blocks until a request is available.
	    Invocation request = server.getRequest(true);
	    String url = request.getURL();
            Image img = null;
	    // Folder and name apart: the readers pick bmp, psd and ppm decoding by the name.
	    String folder = url.substring(0, url.lastIndexOf('/') + 1);
	    if (KeyCodes.Platform.equals("Siemens")) img = FileImageHelper.getImage(folder, url.substring(folder.length()));
            else
            img = FileUtil.getImage(folder, url.substring(folder.length()));
            PPM.midlet.imgname = url.substring(url.lastIndexOf('/') + 1, url.lastIndexOf('.'));
	    // The editor is created at the image's size only when no EditorCanvas instance exists yet;
	    // otherwise the existing one receives the image.
	    if (EditorCanvas.I == null)
            PPM.midlet.ed.create(img.getWidth(), img.getHeight());
	    EditorCanvas.openImage(img);
	    PPM.dsp.setCurrent(PPM.midlet.ed);
	}
}
