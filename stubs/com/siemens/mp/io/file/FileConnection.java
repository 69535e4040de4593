/*
 * Stands in for the Siemens file API's com.siemens.mp.io.file.FileConnection, which hands on to
 * JSR-75: it is the JSR-75 FileConnection under the Siemens name. The callers reach it only when
 * the platform is "Siemens". On MicroEmulator Connector.open returns the JSR-75 connection,
 * which does not implement this interface, so the callers' cast would fail there.
 */
package com.siemens.mp.io.file;

public interface FileConnection extends javax.microedition.io.file.FileConnection {
}
