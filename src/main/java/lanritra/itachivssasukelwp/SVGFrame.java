/*
 * Holds a sequence of Android paths, each drawn with the paint at the same index, plus a width and
 * height that draw never reads.
 */
package lanritra.itachivssasukelwp;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SVGFrame {

	private List<Path> paths = new ArrayList<Path>();
	private List<Paint> paints = new ArrayList<Paint>();
	private int width = 0;
	private int height = 0;

	public SVGFrame() {}

	/**
	 * Keeps the given lists themselves, so later addPath or addPaint calls change the caller's
	 * lists.
	 */
	public SVGFrame(List<Path> paths, List<Paint> paints) {
		this.paths = paths;
		this.paints = paints;
	}

	public SVGFrame(List<Path> paths, List<Paint> paints, int width, int height) {
		this(paths, paints);

		this.width = width;
		this.height = height;
	}

	/**
	 * Pairs paths and paints by position and stops at the shorter list, so with 3 paths and 2
	 * paints the third path is skipped.
	 */
	public void draw(Canvas c) {
		Iterator<Path> itpath = paths.iterator();
		Iterator<Paint> itpaint = paints.iterator();

		while(itpath.hasNext() && itpaint.hasNext())
			c.drawPath(itpath.next(), itpaint.next());
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setPath(List<Path> paths) {
		this.paths = paths;
	}

	public void setPaints(List<Paint> paints) {
		this.paints = paints;
	}

	public void addPath(Path path) {
		paths.add(path);
	}

	public void addPaint(Paint paint) {
		paints.add(paint);
	}
}
