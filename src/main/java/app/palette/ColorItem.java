/*
 * Holds one palette colour and whether it is shown as selected; two items are equal when their
 * colours match.
 */
package app.palette;

public class ColorItem {

    public int color;
    public boolean selected;

    public ColorItem(int color, boolean selected) {
        this.color = color;
        this.selected = selected;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ColorItem) {
            ColorItem other = (ColorItem) obj;
            // The selected flag is ignored, so a selected and an unselected item of the same
            // colour are equal.
            return other.color == this.color;
        }
        return false;
    }
}
