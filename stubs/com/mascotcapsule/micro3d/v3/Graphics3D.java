/*
 * Stands in for MascotCapsule Micro3D v3's Graphics3D (not in MicroEmulator). It does not read
 * the figure's model data: renderFigure queues a marker for the figure, its origin and its three
 * axes (100 units long) projected through the layout, and flush draws the queued markers on the
 * bound Graphics, brighter when the effect has a light.
 */
package com.mascotcapsule.micro3d.v3;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
	private Graphics g;
	private Vector queue = new Vector();

	public void bind(Graphics g) {
		this.g = g;
	}

	public void release(Graphics g) {
		this.g = null;
	}

	public void renderFigure(Figure figure, int x, int y, FigureLayout layout, Effect3D effect) {
		AffineTrans t = layout.trans;
		// Screen points of the origin and the ends of the X, Y and Z axes, then the colour.
		int[] marker = new int[9];
		for (int i = 0; i < 4; i++) {
			int ax = i == 1 ? 100 : 0, ay = i == 2 ? 100 : 0, az = i == 3 ? 100 : 0;
			long vx = ((long) t.m00 * ax + (long) t.m01 * ay + (long) t.m02 * az >> 12) + t.m03;
			long vy = ((long) t.m10 * ax + (long) t.m11 * ay + (long) t.m12 * az >> 12) + t.m13;
			long vz = ((long) t.m20 * ax + (long) t.m21 * ay + (long) t.m22 * az >> 12) + t.m23;
			long scale, div;
			if (layout.perspective) {
				// The camera looks along -Z; angle is the field of view across the width.
				if (-vz < layout.zNear || -vz > layout.zFar)
					return;
				scale = (long) (layout.centerX / Math.tan(layout.angle * Math.PI / 4096));
				div = -vz;
			} else {
				scale = 2 * layout.centerX;
				div = layout.parallelWidth;
			}
			marker[2 * i] = layout.centerX + x + (int) (vx * scale / div);
			marker[2 * i + 1] = layout.centerY + y - (int) (vy * scale / div);
		}
		int level = 0x80;
		if (effect.light != null)
			level = Math.min(0xff, level + 0x7f * (effect.light.dirIntensity + effect.light.ambIntensity) / 4096);
		marker[8] = level << 16 | level << 8 | level;
		queue.addElement(marker);
	}

	public void flush() {
		for (int i = 0; i < queue.size(); i++) {
			int[] m = (int[]) queue.elementAt(i);
			g.setColor(m[8]);
			for (int a = 1; a < 4; a++)
				g.drawLine(m[0], m[1], m[2 * a], m[2 * a + 1]);
			g.fillRect(m[0] - 2, m[1] - 2, 5, 5);
		}
		queue.removeAllElements();
	}
}
