package de.elvirix.designer;

/**
 * Helpers shared by the designer classes.
 */
public class DesignerUtils
{
    /**
     * Returns the distance between two points, rounded to the nearest whole unit.
     */
    public static int getPointDistance(int x1, int y1, int x2, int y2)
    {
        return (int) Math.round(Math.hypot(x2 - x1, y2 - y1));
    }
}
