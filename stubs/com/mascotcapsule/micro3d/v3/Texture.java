/*
 * Stands in for MascotCapsule Micro3D v3's Texture (not in MicroEmulator): keeps the texture's
 * bytes; the stand-in renderer does not sample them.
 */
package com.mascotcapsule.micro3d.v3;

public class Texture {
	byte[] data;

	public Texture(byte[] data, boolean isForModel) {
		this.data = data;
	}
}
