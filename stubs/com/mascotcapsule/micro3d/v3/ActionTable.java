/*
 * Stands in for MascotCapsule Micro3D v3's ActionTable (not in MicroEmulator): keeps the motion
 * data's bytes. The motion format is not read here, so every action has the same plain frame
 * count.
 */
package com.mascotcapsule.micro3d.v3;

public class ActionTable {
	static final int FRAMES = 100;

	byte[] data;

	public ActionTable(byte[] data) {
		this.data = data;
	}

	public int getNumFrames(int action) {
		return FRAMES;
	}
}
