/*
 * Reduces an image to a palette with an octree held by CodeTable. A first pass runs every pixel
 * down the tree, one level per bit, and adds its colour into the deepest node it reaches. Nodes
 * are then merged with pruneAbove until the leaf count in cursor fits maxValue, and assignPalette
 * numbers the leaves and fills values. A second pass rewrites each pixel of the CodeTable's rows
 * with the palette index of the deepest node on its path, and the palette is returned.
 */
package app.cache;

public class ColorQuantizer
{
    /**
     * Holds the squares of -255..255 at offset 255, so the square of a difference d is at d + 255
     * (index 0 holds 65025).
     */
    private static int[] squareTable = new int[511];
    static
    {
        for(int i = -255; i <= 255; i++) squareTable[i + 255] = i * i;
    }
    static int[] bitMasks = new int[9];
    static
    {
        // Gives 32768 for i = 0 down to 128 for i = 8, so a pixel adds more cost to shallow nodes
        // than to deep ones (16384 at depth 1).
        for(int i = 0; i < 9; i++) bitMasks[i] = 1 << (15 - i);
    }
    public static int[] quantizeImage(int picture[][],int level)
    {
        CodeTable oc = new CodeTable(picture,level);
        int[][] pixels = oc.rows;
        int h = pixels.length;
        int w = pixels[0].length;
        for(int r = h; r-- > 0;)
            for(int q = w; q-- > 0;)
            {
                int RGB = pixels[r][q];
                int red = (RGB >> 16) & 255;
                int green = (RGB >> 8) & 255;
                int blue = RGB & 255;
                // too many nodes: prune the tree and use one level less
                if(oc.nodeCount > 266817)
                {
                    System.out.println("pruning");
                    oc.root.prune();
                    oc.bitCount--;
                }
                OctreeNode node = oc.root;
                for(int shift = 1; shift <= oc.bitCount; shift++)
                {
                    // Bit 0 is set when red is above the node centre, bit 1 for green and bit 2
                    // for blue; red and blue above with green below gives 1 | 4 = 5.
                    int branch = ((red > node.centerR ? 1 : 0) | ((green > node.centerG ? 1 : 0) << 1) | ((blue > node.centerB ? 1 : 0) << 2));
                    // The new node is not kept here, because the next line reads it back from
                    // children[branch], so the constructor must link itself into its parent.
                    if(node.children[branch] == null) new OctreeNode(node,branch,shift);
                    node = node.children[branch];
                    node.cost += bitMasks[shift];
                }
                // Only the node at the final depth gets counts and sums, and these later let the
                // colours merged into it be averaged.
                node.pixelCount++;
                node.sumR += red;
                node.sumG += green;
                node.sumB += blue;
            }
        // merge nodes until the palette fits, then number the remaining leaves
        int threshold = 1;
        // The count is zeroed so each pruneAbove pass starts it from zero. pruneAbove returns the
        // threshold used by the next pass.
        while(oc.cursor > oc.maxValue)
        {
            oc.cursor = 0;
            threshold = oc.root.pruneAbove(threshold, Integer.MAX_VALUE);
        }
        // values is sized to the leaves that remain, and cursor restarts at 0 so that
        // assignPalette can fill the array from its start.
        oc.values = new int[oc.cursor];
        oc.cursor = 0;
        oc.root.assignPalette();

        int[][] v = oc.rows;
        int h11 = v.length;
        int w11 = v[0].length;
        Marker marker = new Marker();
        for(int o = h11; o-- > 0;)
            for(int p = w11; p-- > 0;)
            {
                int RGB1 = v[o][p];
                int red1 = (RGB1 >> 16) & 255;
                int green1 = (RGB1 >> 8) & 255;
                int blue1 = RGB1 & 255;
                OctreeNode node1 = oc.root;
                do
                {
                    int branch1 = ((red1 > node1.centerR ? 1 : 0) | ((green1 > node1.centerG ? 1 : 0) << 1) | ((blue1 > node1.centerB ? 1 : 0) << 2));
                    // The walk stops at the deepest node that exists on this path, which may be
                    // above bitCount after pruning and merging.
                    if(node1.children[branch1] == null) break;
                    node1 = node1.children[branch1];
                }
                while(true);
                v[o][p] = node1.paletteIndex;
            }
        return oc.values;
    }
}
