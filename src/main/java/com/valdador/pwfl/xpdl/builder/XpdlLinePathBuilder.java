package com.valdador.pwfl.xpdl.builder;

/**
 * One path of a transition line on the process map, in SVG path notation (M x y, L x y, Z).
 */
public class XpdlLinePathBuilder {

    private static final int ARROW_LENGTH = 10;
    private static final int ARROW_HALF_WIDTH = 5;

    private final StringBuilder path = new StringBuilder();

    private XpdlLinePathBuilder() {
    }

    public static XpdlLinePathBuilder create() {
        return new XpdlLinePathBuilder();
    }

    public XpdlLinePathBuilder moveTo(int x, int y) {
        return append("M " + x + " " + y);
    }

    public XpdlLinePathBuilder lineTo(int x, int y) {
        return append("L " + x + " " + y);
    }

    public XpdlLinePathBuilder closePath() {
        return append("Z");
    }

    /**
     * A closed arrow head pointing right, its tip at (x, y).
     */
    public XpdlLinePathBuilder rightArrow(int x, int y) {
        return moveTo(x, y)
                .lineTo(x - ARROW_LENGTH, y - ARROW_HALF_WIDTH)
                .lineTo(x - ARROW_LENGTH, y + ARROW_HALF_WIDTH)
                .closePath();
    }

    private XpdlLinePathBuilder append(String command) {
        if (path.length() > 0) {
            path.append(' ');
        }
        path.append(command);
        return this;
    }

    @Override
    public String toString() {
        return path.toString();
    }
}
