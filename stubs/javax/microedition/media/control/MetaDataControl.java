/*
 * Stands in for JSR-135's javax.microedition.media.control.MetaDataControl, which MicroEmulator
 * 2.0.4 lacks.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface MetaDataControl extends Control {
	String[] getKeys();

	String getKeyValue(String key);
}
