/*
 * Holds a layer's position, size and channel ids; the constructor sets nothing.
 */
package upload;

/**
 * PSD layer information.
 */
public class PsdLayer {
	int left;
	int top;
	int width;

	int height;
	int channelCount;
	int[] channelIds;

	protected PsdLayer(PsdReader reader) {
	}
}
