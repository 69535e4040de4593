package app.image;

/**
 * A triple of colour component values.
 */
public class RgbTriple
{
    /**
     * These fields are never set here.
     */
    int x;
    int y;
    int color;

    public RgbTriple (EditorCanvas ec)
    {}
}
