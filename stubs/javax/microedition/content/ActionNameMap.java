/*
 * Stands in for the JSR-211 (CHAPI) ActionNameMap, which MicroEmulator 2.0.4 lacks: the
 * user-visible name of each action for one locale. The stand-in registry shows no names, so
 * only the constructor's checks remain.
 */
package javax.microedition.content;

public class ActionNameMap {
	public ActionNameMap(String[] actions, String[] actionnames, String locale) {
		if (locale == null || actions.length == 0 || actions.length != actionnames.length)
			throw new IllegalArgumentException();
	}
}
