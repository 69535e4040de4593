/*
 * Nodes of a colour octree over the RGB cube that reduce an image to a palette, all sharing one
 * CodeTable that tracks nodeCount, cursor and values. Creating a child registers it in its
 * parent's slot, bumps the table counters and offsets its centre from the parent's on each axis.
 * prune and pruneAbove visit children before the node itself, so removed nodes fold their counts
 * and sums into parents before those parents are tested. assignPalette then writes one averaged
 * opaque colour per node still holding pixels.
 */
package app.cache;

final class OctreeNode {
	private CodeTable tree;
	private OctreeNode parent;//node-parent 
	OctreeNode[] children;//node-children
	private int childCount;//count of children
	private int index;
	private int depth;
	int centerR, centerG, centerB;//node-center
	int cost;//cost of prune
	int pixelCount;//count of pixel
	int sumR, sumG, sumB;//total colors
	int paletteIndex;

	OctreeNode(CodeTable t) {
		this.tree = t;
		// The root is its own parent, which toString uses to label it; its maximal cost keeps
		// pruneAbove from detaching it for any smaller threshold.
		this.parent = this;
		this.children = new OctreeNode[8];
		this.index = 0;
		this.depth = 0;
		this.cost = Integer.MAX_VALUE;
		
		this.centerR = 128;
		this.centerG = 128;
		this.centerB = 128;
	}

	OctreeNode(OctreeNode parent, int index, int depth) {
		this.tree = parent.tree;
		this.parent = parent;
		this.children = new OctreeNode[8];
		this.index = index;
		this.depth = depth;

		tree.nodeCount++;
		if(depth==tree.bitCount) tree.cursor++;

		parent.childCount++;
		parent.children[index] = this;

		// Index bit 0 selects red, bit 1 green and bit 2 blue; a set bit moves the centre up, a
		// clear bit down.
		final boolean r = (index&1)>0;
		final boolean g = (index&2)>0;
		final boolean b = (index&4)>0;
		// Parses as (1 << (8 - depth)) >> 1, so depth 2 gives 64 and index 5 moves the centre +64
		// red, -64 green, +64 blue.
		final int dim = 1<<8-depth>>1;
		this.centerR = parent.centerR+(r?dim:-dim);
		this.centerG = parent.centerG+(g?dim:-dim);
		this.centerB = parent.centerB+(b?dim:-dim);
	}

	private void detach() {
		parent.childCount--;
		parent.pixelCount += pixelCount;

		parent.sumR += sumR;
		parent.sumG += sumG;
		parent.sumB += sumB;

		parent.children[index] = null;
		tree.nodeCount--;

		tree = null;
		parent = null;
	}

	final void prune() {
		if(childCount!=0)
			for(int i=0; i<8; i++)
				if(children[i]!=null)
					children[i].prune();

		if(depth==tree.bitCount)
			detach();
	}

	/**
	 * Detaches every node whose cost is at most threshold and counts the remaining nodes that hold pixels.
	 * Returns the smallest cost left, which becomes the next threshold.
	 */
	final int pruneAbove(int threshold, int cost) {
		if(childCount!=0)
			for(int i=0; i<8; i++)
				if(children[i]!=null)
					cost = children[i].pruneAbove(threshold, cost);

		if(this.cost<=threshold)
			detach();
		else {
			// Each surviving node with pixels later becomes one palette entry, so cursor counts
			// them.
			if(pixelCount!=0) tree.cursor++;
			if(this.cost<cost)
				cost = this.cost;
		}

		return cost;
	}

	final void assignPalette() {
		if(childCount!=0)
			for(int i=0; i<8; i++)
				if(children[i]!=null)
					children[i].assignPalette();

		if(pixelCount!=0) {
			// Rounded mean: sumR 1001 over 4 pixels gives (1001 + 2) / 4 = 250.
			final int r = (sumR+(pixelCount>>1))/pixelCount;
			final int g = (sumG+(pixelCount>>1))/pixelCount;
			final int b = (sumB+(pixelCount>>1))/pixelCount;
			tree.values[tree.cursor] = 0xff<<24|
				(r&0xff)<<16|(g&0xff)<<8|b&0xff;
			paletteIndex = tree.cursor++;
		}
	}

	public final String toString() {
		StringBuffer b = new StringBuffer();
		if(parent==this) b.append("root");
		else b.append("node");
		b.append(' ');
		b.append(depth);
		b.append(" [");
		b.append(centerR);
		b.append(',');
		b.append(centerG);
		b.append(',');
		b.append(centerB);
		b.append(']');
		return new String(b);
	}
}
