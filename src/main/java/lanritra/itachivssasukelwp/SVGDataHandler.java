package lanritra.itachivssasukelwp;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.larvalabs.svgandroid.SVGParser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

// Class used to parse and store data so that we can construct our SVGFrames
public class SVGDataHandler extends DefaultHandler {

    private String elementValue = null;

    private Boolean elementOn = false;

    private SVGFrame frame = null;

    // ////// Mutators ///////

    public SVGFrame getFrame() {
        return frame;
    }

    public void setData(SVGFrame frame) {
        this.frame = frame;
    }

    // ///// Event Handlers ///////
    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {
        // reset
        elementOn = true;

        if (localName.equals("svg")) {

            // Each svg element starts a new frame, replacing any frame given through setData.
            frame = new SVGFrame();

            String w = attributes.getValue("width");
            String h = attributes.getValue("height");

            // parsing SVG viewport width and height: any unit is dropped and fractions are cut, so
            // "480", "480px" and "480.5pt" all give 480. A missing size stays 0.
            if (w != null)
                frame.setWidth((int) Float.parseFloat(w.replaceAll("[^0-9.]", "")));
            if (h != null)
                frame.setHeight((int) Float.parseFloat(h.replaceAll("[^0-9.]", "")));

        } else if (localName.equals("path")) {
            // parsing attributes of a path

            String opacity = attributes.getValue("opacity");
            // Defaults are fully opaque and black fill.
            if (opacity == null)
                opacity = "1";
            String fillColor = attributes.getValue("fill");
            if (fillColor == null)
                fillColor = "#000000";
            // A path with no fill draws nothing, so it is not added.
            if (fillColor.equals("none"))
                return;
            // The short form "#rgb" stands for "#rrggbb", and "rgb(r,g,b)" gives each channel.
            if (fillColor.matches("#[0-9a-fA-F]{3}"))
                fillColor = fillColor.replaceAll("([0-9a-fA-F])", "$1$1");
            if (fillColor.startsWith("rgb(")) {
                String[] rgb = fillColor.substring(4, fillColor.length() - 1).split(",");
                fillColor = String.format("#%02x%02x%02x", Integer.parseInt(rgb[0].trim()),
                        Integer.parseInt(rgb[1].trim()), Integer.parseInt(rgb[2].trim()));
            }

            String pathString = attributes.getValue("d");
            Paint p = new Paint();
            p.setColor(Color.parseColor(fillColor));
            // Alpha is set after the colour so it overrides the colour's alpha. Opacity 0.5 gives
            // 127.
            p.setAlpha((int) (Float.parseFloat(opacity) * 255));
            p.setAntiAlias(true);

            // each run of whitespace becomes one space, which still separates two numbers
            pathString = pathString.replaceAll("\\s+", " ");
            Path path = SVGParser.parsePath(pathString);

            // One paint and one path are added for each filled path element.
            frame.addPaint(p);
            frame.addPath(path);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        // set as false when no longer reading contents of tag
        elementOn = false;
    }

    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        // Only the first character chunk after an opening tag is kept. Later chunks for the same
        // element are dropped.
        if (elementOn) {
            elementValue = new String(ch, start, length);
            elementOn = false;
        }
    }
}
