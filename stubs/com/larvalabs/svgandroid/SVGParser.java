// Stand-in for svg-android's SVGParser, which no registry here serves: only parsePath, the one
// member this project calls. The SVG path data is parsed for real by Android's own PathParser.
package com.larvalabs.svgandroid;

import android.graphics.Path;
import android.util.PathParser;

public class SVGParser {

    public static Path parsePath(String pathString) {
        return PathParser.createPathFromPathData(pathString);
    }
}
