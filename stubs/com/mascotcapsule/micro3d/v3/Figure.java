/*
 * Stands in for MascotCapsule Micro3D v3's Figure (not in MicroEmulator): keeps the model's
 * bytes, its texture and its current posture (motion table and frame).
 */
package com.mascotcapsule.micro3d.v3;

public class Figure {
	byte[] data;
	Texture texture;
	ActionTable action;
	int frame;

	public Figure(byte[] data) {
		this.data = data;
	}

	public void setTexture(Texture texture) {
		this.texture = texture;
	}

	public void setPosture(ActionTable action, int actionNo, int frame) {
		// actionNo is ignored in this stub, unlike MascotCapsule, where it picks which action of
		// the table poses the figure.
		this.action = action;
		this.frame = frame;
	}
}
