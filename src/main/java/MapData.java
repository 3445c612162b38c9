import java.io.DataInputStream;
import java.io.InputStream;

public class MapData {
	public byte[][][] tiles;
	
	public byte flags;
	
	public short width, height;
	
	// loads the tile layers from a resource
	public void load(String path) {
		// Layout: version, width, height and layer count as shorts; typeset count and flags as
		// bytes; one more short from version 4; typeset names as UTF; then, per layer, a short
		// index and height*width bytes row by row.
		try {
			InputStream si = getClass().getResourceAsStream(path);
			if (si == null) {
				throw new Exception(path);
			}
			DataInputStream s = new DataInputStream(si);
			
			// version
			short version = s.readShort();
			
			// map width and height
			width = s.readShort();
			height = s.readShort();
			
			// number of layers
			short numLayers = s.readShort();
			int numTypesets = s.readByte();
			
			flags = s.readByte();
			
			// skip the extra value of version 4 and later
			if (version >= 4) {
				s.readShort();
			}
			
			// create arrays
			tiles = new byte[numLayers][height][width];
			
			// skip typeset names
			for (int i = 0; i < numTypesets; i++) {
				s.readUTF();
			}
			
			// tile layers
			for (int l = 0; l < numLayers; l++) {
				// layer index
				short layer = s.readShort();
				
				// layer tile map
				for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
					// The stored layer index picks the slot, so an index outside numLayers throws.
					tiles[layer][y][x] = s.readByte();
				}
			}
			
			s.close();
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}
	
	// rethrows any exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased, so checked exceptions pass through unchanged; the return type
		// lets callers write throw.
		throw (T) thrown;
	}
}
