/*
 * Holds three colour components as bytes, and values over 127 are stored as negative numbers.
 */
package app.image;

final class Rgb
{
    public final byte[] components;
    
    public Rgb()
    {
    	components = new byte[3];
    }
    
    public Rgb(int r, int g, int b)
    {
    	components = new byte[] { (byte)r, (byte)g, (byte)b };
    }
}
