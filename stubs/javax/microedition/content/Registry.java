/*
 * Stands in for the JSR-211 (CHAPI) content handler registry, which MicroEmulator 2.0.4 lacks.
 * Registrations live for the run. The "open" request that another application would send comes
 * from the system property chapi.open.url (a file URL, e.g. file:///c/pic.png); it goes once to
 * the first handler whose suffixes and actions take it. ChapiInit itself runs only when the
 * property microedition.chapi.version is set as well.
 */
package javax.microedition.content;

import java.util.Hashtable;
import java.util.Vector;

public class Registry {
	private static Hashtable servers = new Hashtable();
	private static String openUrl = System.getProperty("chapi.open.url");

	public static Registry getRegistry(String classname) {
		return new Registry();
	}

	public static ContentHandlerServer getServer(String classname) throws ContentHandlerException {
		ContentHandlerServer server = (ContentHandlerServer) servers.get(classname);
		if (server == null)
			throw new ContentHandlerException("no handler registered for " + classname);
		return server;
	}

	public ContentHandlerServer register(String classname, String[] types, String[] suffixes, String[] actions,
			ActionNameMap[] actionnames, String ID, String[] accessAllowed) throws ClassNotFoundException, ContentHandlerException {
		Server server = new Server();
		servers.put(classname, server);
		synchronized (Registry.class) {
			if (openUrl != null && takes(suffixes, openUrl.toLowerCase()) && takes(actions, "open")) {
				server.requests.addElement(new Invocation(openUrl));
				openUrl = null;
			}
		}
		return server;
	}

	private static boolean takes(String[] list, String s) {
		for (int i = 0; i < list.length; i++)
			if (s.endsWith(list[i].toLowerCase()))
				return true;
		return false;
	}

	private static class Server implements ContentHandlerServer, Runnable {
		private Vector requests = new Vector();
		private RequestListener listener;

		public synchronized Invocation getRequest(boolean wait) {
			while (wait && requests.isEmpty()) {
				try {
					wait();
				} catch (InterruptedException e) {
					return null;
				}
			}
			if (requests.isEmpty())
				return null;
			Invocation request = (Invocation) requests.elementAt(0);
			requests.removeElementAt(0);
			return request;
		}

		// Like a real registry, a pending request is announced on another thread.
		public synchronized void setListener(RequestListener listener) {
			this.listener = listener;
			if (listener != null && !requests.isEmpty())
				new Thread(this).start();
		}

		public void run() {
			RequestListener l = listener;
			if (l != null)
				l.invocationRequestNotify(this);
		}
	}
}
