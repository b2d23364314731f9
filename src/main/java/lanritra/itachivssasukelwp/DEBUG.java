/*
 * Collects title and value pairs in two parallel static lists and draws them as lines of white
 * text on a canvas until clear empties both lists.
 */
package lanritra.itachivssasukelwp;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;

// used to print debugging info to screen

public class DEBUG {
    private static ArrayList<String> list_titles = new ArrayList<String>();
    private static ArrayList<Object> list_vars = new ArrayList<Object>();
    private static Paint white = new Paint();
    private static final int SPACER = 20;

    public static void add(String title, Object variable) {
        list_titles.add(title);
        list_vars.add(variable);
        white.setColor(Color.WHITE);
    }

    public static void draw(Canvas c) {
        int vertical_spacing = 0;
        for (int i = 0; i < list_vars.size(); i++) {
            // Rows start at y=200 and move down by SPACER, so the third pair is drawn at y=240.
            // Each value is turned into a string here, at draw time.
            c.drawText(list_titles.get(i) + ": " + list_vars.get(i), 20, 200 + vertical_spacing, white);
            vertical_spacing += SPACER;
        }
    }

    public static void clear() {
        list_titles.clear();
        list_vars.clear();
    }
}
