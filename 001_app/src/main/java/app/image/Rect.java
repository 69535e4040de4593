/*
 * Holds a rectangle's top-left x and y, width and height.
 */
package app.image;

class Rect 
{
	int x;
	int y;
	int width;
	int height;

	Rect(int x, int y, int width, int height)
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
