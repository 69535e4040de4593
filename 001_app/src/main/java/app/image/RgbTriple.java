package app.image;

/**
 * A triple of colour component values.
 */
public class RgbTriple
{
    /**
     * These fields are never set here.
     */
    int value1;
    int value2;
    int value3;

    public RgbTriple (EditorCanvas ec)
    {}
}
