import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Loads the numbered images named from a prefix, "/g4.png" for id 4 of "g", and keeps them until
 * they are unloaded.
 */
class AssetLoader {
    private final String name;
    private final Image[] images = new Image[40];

    AssetLoader(String name, int[] ids, boolean now) {
        this.name = name;
        if (now)
            loadImages(ids);
    }

    /**
     * Loads the image on first use. Returns null when no image ships for the id.
     */
    Image getImage(int id) {
        if (images[id] == null) {
            try {
                images[id] = Image.createImage("/" + name + id + ".png");
            } catch (IOException e) {
            }
        }
        return images[id];
    }

    void loadImages(int[] ids) {
        for (int i = 0; i < ids.length; i++)
            getImage(ids[i]);
    }

    void unloadImages(int[] ids) {
        for (int i = 0; i < ids.length; i++)
            images[ids[i]] = null;
    }

    void loadSprites(int[] ids) {
        loadImages(ids);
    }

    void loadGroup(int id) {
        getImage(id);
    }

    void unloadGroup(int id) {
        images[id] = null;
    }

    Sprite getSprite(int id) {
        Sprite sprite = new Sprite();
        sprite.image = getImage(id);
        sprite.typeId = id;
        // frame layout of each strip: envelope, balloon, aim, bonuses and axle side by side, bags
        // stacked
        if (id == 4)
            sprite.columns = 4;
        else if (id == 5)
            sprite.columns = 2;
        else if (id == 11)
            sprite.columns = 3;
        else if ((id >= 22 && id <= 28) || id == 33)
            sprite.columns = 8;
        if (id == 9 || id == 10)
            sprite.rows = 9;
        return sprite;
    }

    static class Sprite {
        Image image;
        int typeId;
        int frame;
        int variant;
        int delayTimer;
        int frameTimer;
        int columns = 1;
        int rows = 1;

        /**
         * The area of one frame drawn at x, y.
         */
        Rect bounds(int x, int y) {
            return new Rect(x, y, image.getWidth() / columns, image.getHeight() / rows);
        }
    }
}
