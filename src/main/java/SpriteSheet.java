/*
 * Reads a sprite sheet description, an image name plus a list of rectangular regions, and draws
 * single regions from that image. The file starts with an int version, then the image name as UTF,
 * a region count and four ints per region. The image is loaded only when requested, and drawRegion
 * needs it.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class SpriteSheet {

    private String resourcePath;
    /**
     * These are the offsets of x, y, width and height inside each four-short region row.
     */
    private final int xIndex = 0;
    private final int yIndex = 1;
    private final int widthIndex = 2;
    private final int heightIndex = 3;
    short regions[][];
    private Image image;

    public SpriteSheet() {
    }

    public SpriteSheet(String path, boolean instantiateImage) {
        load(path, instantiateImage);
    }

    public int getRegionWidth(int region) {
        return regions[region][widthIndex];
    }

    public int getRegionHeight(int region) {
        return regions[region][heightIndex];
    }

    public void load(String path, boolean instantiateImage) {
        DataInputStream dataStream = null;
        try {
            InputStream resource = getClass().getResourceAsStream(path);
            dataStream = new DataInputStream(resource);
            // version is the first value
            int version = dataStream.readInt();
            // the image file name is stored as a utf
            String imageFileName = dataStream.readUTF();
            // the number of regions next
            int region_count = dataStream.readInt();
            if (instantiateImage) {
                image = Image.createImage("/" + imageFileName);
            }
            // populate the regions array
            regions = new short[region_count][];
            for (int i = 0; i < region_count; i++) {
                short[] region = new short[4];
                // Each int is narrowed to short, so values above 32767 wrap; for example, 40000
                // becomes -25536.
                region[xIndex] = (short) dataStream.readInt();
                region[yIndex] = (short) dataStream.readInt();
                region[widthIndex] = (short) dataStream.readInt();
                region[heightIndex] = (short) dataStream.readInt();
                regions[i] = region;
            }
            // This is set only after every region has been read, so a failed load leaves the
            // previous path in place.
            resourcePath = path;
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        } finally {
            // Close errors are ignored, including the error from a null stream.
            try { dataStream.close(); } catch (Exception ex) { }
        }
    }

    public void release() {
        image = null;
        regions = null;
        resourcePath = null;
    }

    public void drawRegion(Graphics g, int region, int x, int y) {
        // The region is drawn untransformed, with x and y as its top-left corner.
        g.drawRegion(image, regions[region][xIndex], regions[region][yIndex], regions[region][widthIndex], regions[region][heightIndex], Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // rethrows any exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
