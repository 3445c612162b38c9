/*
 * Loads a binary animation file into per-animation frame tables and, on request, the SpriteSheet
 * it names. The file holds a version byte of 1 or more, the sheet resource name and an animation
 * count. Each animation then gives a name, a frame count, a cell count and its frames. Each frame
 * becomes one short array: a header byte at index 0, then valuesPerCell shorts per cell. Any read
 * error is rethrown unchecked.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public class SpriteAnimation {

    public SpriteSheet sheet;
    private short frames[][][];
    private String animationNames[];
    /**
     * load, writeCell and getMaxCellCount all rely on this stride, so it must not change between
     * loading and reading frames.
     */
    public static int valuesPerCell = 3;

    public SpriteAnimation() {
    }

    public SpriteAnimation(String path, boolean loadSheet) {
        load(path, loadSheet);
    }

    public final void load(String path, boolean loadSheet) {
        try {
            // A missing resource gives null here, and the first read then throws; that exception
            // reaches the caller through sneakyThrow.
            InputStream rs = getClass().getResourceAsStream(path);

            DataInputStream dataStream = new DataInputStream(rs);
            int fileVersionNumber = dataStream.readByte();
            if (fileVersionNumber >= 1) {
                // spriteSheet definition
                String spriteSheetDataFileName = dataStream.readUTF();
                if (loadSheet) {
                    sheet = new SpriteSheet(spriteSheetDataFileName, true);
                }
                // animations into 3 dimensional array
                int animationCount = dataStream.readInt();
                frames = new short[animationCount][][];
                animationNames = new String[animationCount];
                for (int animationNumber = 0; animationNumber < animationCount; animationNumber++) {
                    animationNames[animationNumber] = dataStream.readUTF();
                    short frameCount = dataStream.readShort();
                    short cellCount = dataStream.readShort();
                    frames[animationNumber] = new short[frameCount][cellCount * valuesPerCell + 1];

                    for (int frameNumber = 0; frameNumber < frameCount; frameNumber++) {
                        short[] frame = getFrame(animationNumber, frameNumber);
                        frame[0] = dataStream.readByte();

                        for (int cellNumber = 0; cellNumber < cellCount; cellNumber++) {
                            int x, y;
                            byte spriteNumber, transform;
                            x = dataStream.readShort();
                            y = dataStream.readShort();
                            spriteNumber = dataStream.readByte();
                            // The transform value is shifted left and a flag fills bit 0, so
                            // transform 2 with the flag set gives 5.
                            transform = (byte) (dataStream.readByte() << 1);
                            if (dataStream.readBoolean()) transform |= 1;
                            writeCell(frame, cellNumber, x, y, spriteNumber, transform);
                        }
                    }
                }
            } else {
                throw new Exception("Bad version number in SpriteAnimation file [" + path + "].");
            }
            dataStream.close();
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    private void writeCell(short[] frame, int cellId, int x, int y, int spriteNumber, int transform) {
        int pos = cellId * valuesPerCell + 1;
        frame[pos] = (short) x;
        frame[pos + 1] = (short) y;
        // The sprite number goes in the high byte and the transform in the low byte, so sprite 3
        // with transform 5 packs to 3*256+5 = 773.
        frame[pos + 2] = (short) (spriteNumber << 8 | transform & 0xff);
    }

    public final void release() {
        if (sheet != null) sheet.release();
        // After release, the lookup methods throw until load runs again.
        frames = null;
        animationNames = null;
        sheet = null;
    }

    public int getMaxCellCount() {
        int maxCellCount = 0;
        for (int i = 0; i < frames.length; i++) {
            // All frames of one animation share a length, so the first frame gives the cell count;
            // a length of 10 means 3 cells.
            int currentCellCount = (frames[i][0].length - 1) / valuesPerCell;
            if (currentCellCount > maxCellCount) {
                maxCellCount = currentCellCount;
            }
        }
        return maxCellCount;
    }

    public short[][] getAnimation(String name) {
        // This is a linear search by name: with duplicate names the first match wins, and null
        // means no match.
        for (int i = 0; i < animationNames.length; i++) {
            if (animationNames[i].equals(name)) {
                return frames[i];
            }
        }
        return null;
    }

    public short[] getFrame(int animation, int i) {
        return frames[animation][i];
    }

    // rethrows any exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
