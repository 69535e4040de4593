/*
 * Builds and shows the text tool settings: a text field prefilled from P.texttool and choice
 * groups for font, style, size and face, with style, size and face restored from P.tst, P.tsi and
 * P.tif. The font list starts with a standard entry, then each bundled bitmap font whose resource
 * is found, then any loaded user fonts named P.fontn1 to P.fontn3. On OK, the standard entry turns
 * the three indexes into a system Font in P.fnt with P.deffont true. A named font sets P.font and
 * clears P.deffont. The text is saved and the editor is shown again. itemStateChanged hides the
 * style, size and face groups for entries 1 to 3.
 */
package app.image;

import Main.L;
import Main.P;
import Main.PPM;

import app.font.BitmapFont;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

public class FontSettingsForm implements CommandListener,
        ItemStateListener {

    /**
     * The text field holds at most 1024 characters, and MIDP rejects an initial P.texttool longer
     * than that.
     */
    private TextField tf = new TextField(L.str[L.enttext], P.texttool, 1024, TextField.ANY);
    private Command back = new Command(L.str[L.Back], Command.BACK, 3);
    private Command ok = new Command(L.str[L.Ok], Command.OK, 1);

    private Form f = new Form(L.str[L.text]);
    private ChoiceGroup font = new ChoiceGroup(L.str[L.font], ChoiceGroup.EXCLUSIVE);
    private ChoiceGroup face = new ChoiceGroup("", ChoiceGroup.EXCLUSIVE);
    private ChoiceGroup size = new ChoiceGroup(L.str[L.size], ChoiceGroup.EXCLUSIVE);
    private ChoiceGroup style = new ChoiceGroup(L.str[L.style], ChoiceGroup.EXCLUSIVE);

    public FontSettingsForm() {

        font.append(L.str[L.stan], null);
        // A bundled font is listed only if its resource stream is non-null, so the list's indexes
        // depend on which resources exist.
        if (PPM.midlet.getClass().getResourceAsStream("/res/Courier.fnt") != null) {
            font.append("Courier", null);
        }
        if (PPM.midlet.getClass().getResourceAsStream("/res/5x3ru.fnt") != null) {
            font.append("5x3ru", null);
        }
        if (PPM.midlet.getClass().getResourceAsStream("/res/ArialNarrow20.fnt") != null) {
            font.append("ArialNarrow20", null);
        }
        if (P.font1 != null) {
            font.append(P.fontn1, null);
        }

        if (P.font2 != null) {
            font.append(P.fontn2, null);
        }
        if (P.font3 != null) {
            font.append(P.fontn3, null);
        }

        face.append(L.str[L.mono], null);
        face.append(L.str[L.propor], null);
        face.append(L.str[L.sys], null);

        // The saved indexes must lie in 0..2 for face and size and 0..3 for style, or MIDP throws
        // IndexOutOfBoundsException.
        face.setSelectedIndex(P.tif, true);


        size.append(L.str[L.sml], null);
        size.append(L.str[L.med], null);
        size.append(L.str[L.lrg], null);

        size.setSelectedIndex(P.tsi, true);

        style.append(L.str[L.pln], null);
        style.append(L.str[L.bld], null);
        style.append(L.str[L.itl], null);
        style.append(L.str[L.undl], null);

        style.setSelectedIndex(P.tst, true);

        f.append(tf);
        f.append(font);
        f.append(style);
        f.append(size);
        f.append(face);

        f.addCommand(back);
        f.addCommand(ok);
        f.setCommandListener(this);
        f.setItemStateListener(this);
        // Creating the object is enough to show the form.
        PPM.dsp.setCurrent(f);
    }

    public void commandAction(Command c, Displayable s) {

        if (c == back) {
            // Back saves nothing, not even the typed text.
            PPM.midlet.ed.haspressed = false;
            PPM.dsp.setCurrent(PPM.midlet.ed);
        }
        if (c == ok) {
            // Index 0 is the standard entry, since it is appended first.
            if (font.isSelected(0)) {

                P.tif = face.getSelectedIndex();
                P.tsi = size.getSelectedIndex();
                P.tst = style.getSelectedIndex();

                int tfontface = 0;
                int tfontsize = 0;
                int tfontstyle = 0;

                // A value left at 0 is MIDP's FACE_SYSTEM, SIZE_MEDIUM or STYLE_PLAIN, so face 1,
                // size 2, style 1 gives proportional, large, bold.
                if (P.tif == 0) {
                    tfontface = Font.FACE_MONOSPACE;
                }
                if (P.tif == 1) {
                    tfontface = Font.FACE_PROPORTIONAL;
                }

                if (P.tsi == 0) {
                    tfontsize = Font.SIZE_SMALL;
                }
                if (P.tsi == 2) {
                    tfontsize = Font.SIZE_LARGE;
                }

                if (P.tst == 1) {
                    tfontstyle = Font.STYLE_BOLD;
                }
                if (P.tst == 2) {
                    tfontstyle = Font.STYLE_ITALIC;
                }
                if (P.tst == 3) {
                    tfontstyle = Font.STYLE_UNDERLINED;
                }

                P.fnt = Font.getFont(tfontface, tfontstyle, tfontsize);
                P.deffont = true;

            } else {
                // Other fonts are matched by their shown name rather than by index, because the
                // list's positions vary.
                if (font.getString(font.getSelectedIndex()).equals("Courier")) {
                    try {
                        P.font = new BitmapFont("/res/Courier.fnt",
                                (byte) 0, false, (byte) 0, true);
                        P.deffont = false;
                    } catch (Exception exc) {
                        exc.printStackTrace();
                        P.deffont = true;
                    }
                }
                // 5x3ru
                if (font.getString(font.getSelectedIndex()).equals("5x3ru")) {
                    try {
                        P.font = new BitmapFont("/res/5x3ru.fnt",
                                (byte) 0, false, (byte) 0, true);
                        P.deffont = false;
                    } catch (Exception exc) {
                        exc.printStackTrace();
                        P.deffont = true;
                    }
                }
                // ArialNarrow20
                if (font.getString(font.getSelectedIndex()).equals("ArialNarrow20")) {
                    try {
                        P.font = new BitmapFont("/res/ArialNarrow20.fnt",
                                (byte) 0, false, (byte) 0, true);
                        P.deffont = false;
                    } catch (Exception exc) {
                        exc.printStackTrace();
                        P.deffont = true;
                    }
                }

                // A user font reuses the object already loaded in P.font1 instead of reading a
                // resource.
                if (font.getString(font.getSelectedIndex()).equals(P.fontn1)) {
                    try {
                        P.font = P.font1;
                        P.deffont = false;
                    } catch (Exception exc) {
                        exc.printStackTrace();
                        P.deffont = true;
                    }
                }
                if (font.getString(font.getSelectedIndex()).equals(P.fontn2)) {
                    try {
                        P.font = P.font2;
                        P.deffont = false;
                    } catch (Exception exc) {
                        exc.printStackTrace();
                        P.deffont = true;
                    }
                }
                if (font.getString(font.getSelectedIndex()).equals(P.fontn3)) {
                    try {
                        P.font = P.font3;
                        P.deffont = false;
                    } catch (Exception exc) {
                        exc.printStackTrace();
                        P.deffont = true;
                    }
                }
            }
            // The text is saved whichever font branch ran.
            P.texttool = tf.getString();
            PPM.dsp.setCurrent(PPM.midlet.ed);
        }
    }

    public void itemStateChanged(Item item) {
        // The form is rebuilt from the same item objects, so their selections stay when the groups
        // reappear.
        if (item == font) {
            switch (font.getSelectedIndex()) {
                case 0:
                    f.deleteAll();
                    f.append(tf);
                    f.append(font);
                    f.append(style);
                    f.append(size);
                    f.append(face);
                    break;
                case 1:
                case 2:
                case 3:
                    f.deleteAll();
                    f.append(tf);
                    f.append(font);
                    break;
            }
        }
    }
}
