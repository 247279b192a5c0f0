/**
 * Holds a rectangle as its top-left corner and its size; intersects uses strict comparisons, so
 * rectangles that only share an edge do not overlap.
 */
class Rect {
    int left;
    int top;
    int width;
    int height;

    Rect(int x, int y, int w, int h) {
        left = x;
        top = y;
        width = w;
        height = h;
    }

    int bottom() {
        return top + height;
    }

    boolean intersects(Rect other) {
        return left < other.left + other.width && other.left < left + width
                && top < other.bottom() && other.top < bottom();
    }
}
