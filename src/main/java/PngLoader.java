/*
 * Re-colours a paletted PNG resource in memory. The constructor reads the file twice: first to
 * count its bytes, then to copy every byte into data while walking the chunk headers and noting
 * where the palette entries start and how many there are. setPalette overwrites the leading
 * entries and rewrites that chunk's CRC so the patched bytes stay a valid PNG, and toImage decodes
 * them. Call the constructor, then setPalette, then toImage.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class PngLoader {

    private byte[] data;
    private int writePos;
    private int pltePos;
    private int paletteSize;

    private static int[] crcTable = new int[256];

    static {
        // This builds the CRC-32 lookup table used for PNG chunk checksums; the 0x7FFFFFFF masks
        // make the signed shift act as an unsigned one.
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) {
                if ((c & 1) != 0) {
                    c = 0xedb88320 ^ ((c >> 1) & 0x7FFFFFFF);
                }
                else {
                    c = (c >> 1) & 0x7FFFFFFF;
                }
            }
            crcTable[n] = c;
        }
    }

    public PngLoader(String path) {
        try {
            InputStream rs = getClass().getResourceAsStream(path);
            if (rs == null) throw new Exception("Could not load png file:" + path);

            int fileLength = 0;
            try {
                while (rs.read() >= 0) fileLength += 1;
            } catch (Exception e) {}
            rs.close();

            data = new byte[fileLength];
            int[] header = {0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a};
            boolean isEnd = false;
            rs = getClass().getResourceAsStream(path);
            // Every readByte also stores its byte at writePos, so once parsing ends data is a full
            // copy of the file.
            for (int i = 0; i < header.length; i++) if (readByte(rs) != header[i]) {
                throw new Exception("Not a png file:" + path);
            }
            while (!isEnd) {
                int chunkLength = readInt(rs);
                int chunkId = readInt(rs);

                switch (chunkId) {
                    case 0x49454e44:
                        isEnd = true;
                        skipBytes(chunkLength, rs);
                        readInt(rs);
                        break;
                    case 0x49484452:
                        skipBytes(chunkLength, rs);
                        readInt(rs);
                        break;
                    case 0x504c5445:
                        // readInt has just consumed the length and the four type bytes, so
                        // writePos sits at the first palette entry. Each entry is three bytes, so
                        // a length of 6 gives 2 entries.
                        paletteSize = chunkLength / 3;
                        pltePos = writePos;
                        skipBytes(chunkLength, rs);
                        readInt(rs);
                        break;
                    default:
                        skipBytes(chunkLength, rs);
                        readInt(rs);

                }
            }
            rs.close();
            rs = null;
            System.gc();
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }

    }

    private int computeCrc(byte[] buffer, int offset, int length) {
        int crc = 0xffffffff;

        for (int i = offset; i < offset + length; i++) {
            crc = crcTable[(crc ^ buffer[i]) & 0xff] ^ ((crc >> 8) & 0xffffff);
        }

        return crc ^ 0xffffffff;
    }

    private void writePaletteCrc() {
        // The checksum covers the four type bytes before pltePos plus the palette bytes. It is
        // stored big-endian right after them, so 2 entries put it at pltePos+6.
        int crc = computeCrc(data, pltePos - 4, paletteSize * 3 + 4);

        int chunkPos = pltePos + paletteSize * 3;
        data[chunkPos] = (byte) ((crc >> 24) & 0xFF);
        data[chunkPos + 1] = (byte) ((crc >> 16) & 0xFF);
        data[chunkPos + 2] = (byte) ((crc >> 8) & 0xFF);
        data[chunkPos + 3] = (byte) (crc & 0xFF);
    }

    public void setPalette(int[] palette) {
        // Colours beyond the file's palette size are dropped, and each 0xRRGGBB int is split into
        // three bytes.
        int len = Math.min(palette.length, paletteSize);
        for (int i = 0; i < len; i++) {
            int pos = i * 3;
            data[pltePos + pos] = (byte) ((palette[i] >> 16) & 0xFF);
            data[pltePos + pos + 1] = (byte) ((palette[i] >> 8) & 0xFF);
            data[pltePos + pos + 2] = (byte) (palette[i] & 0xFF);
        }

        writePaletteCrc();
    }

    public Image toImage() {
        return Image.createImage(data, 0, data.length);
    }

    private int readInt(InputStream is) {
        // Big-endian: the first byte read becomes the top eight bits.
        return (((readByte(is) << 24) & 0xff000000) |
                ((readByte(is) << 16) & 0xff0000) |
                ((readByte(is) << 8) & 0xff00) |
                readByte(is));
    }

    private void skipBytes(int number, InputStream is) {
        for (int i = 0; i < number; i++) {
            readByte(is);
        }
    }

    private int readByte(InputStream is) {
        try {
            int val = is.read();
            data[writePos++] = (byte) val;
            return val;
        } catch(Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    // rethrows any exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Callers write throw sneakyThrow(...) because this method never returns normally, and the
        // throw lets the compiler see that the path ends.
        throw (T) thrown;
    }
}
