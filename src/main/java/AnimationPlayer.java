import javax.microedition.lcdui.Graphics;

public class AnimationPlayer extends Engine {
	/**
	 * Each frame holds its duration at index 0, then records of recordSize values: x, y, and a
	 * packed value with the cell index in the high byte and the z bits in the low byte.
	 */
	private short[][] frames;
	public SpriteAnimation animations;
	
	// sprite buffers
	private short[] prevFrame;
	private short[] nextFrame;
	private short[] currentFrame;
	
	public short[] buffer;
	
	// number of values currently held in the buffer
	private int recordCount;
	
	// animation state
	private boolean playing;	
	
	// record size
	public static int recordSize = 3;
	
	// frame timing
	private int speed;				// playback speed (16.16)
	private int frameLength;		// animation frame length in ticks
	private int frameTick;	// frame tick counter
	private int frameIndex;			// animation frame data buffer index
	
	private boolean looping;
	private int loopCount, maxLoops;
	
	public AnimationPlayer() {
	
	}
	
	public AnimationPlayer(SpriteAnimation animationSet) {
		setAnimations(animationSet);
	}
	
	public final void setAnimations(SpriteAnimation animationSet) {
		animations = animationSet;
		frames = null;
		
		// Must hold every record of the largest frame, because sortRecords copies a whole frame
		// into it.
		buffer = new short[animationSet.getMaxCellCount() * recordSize];
	}
	
	public void advance() {
		// return immediately if not playing
		if (!playing) return;
		
		// update frame timer
		frameTick += 1;
		
		if (frameTick >= frameLength) {
			frameTick = 0;
			
			// store frame data for rendering
			currentFrame = nextFrame;
			
			// sort buffer
			sortRecords(currentFrame, buffer);
			
			// advance sequence index
			frameIndex++;
			if (frameIndex >= frames.length) {
				if (!looping) {
					playing = false;
				}
				else {
					loopCount++;
					// A negative maxLoops never stops. A count of 2 stops after the second pass,
					// and counts of 0 and 1 both play once.
					if (loopCount >= maxLoops && maxLoops >= 0) {
						playing = false;
					} else {
						// loop
						frameIndex = 0;
						
						prevFrame = nextFrame;
						// next frame
						nextFrame = frames[0];
						
						frameLength = (65536 * nextFrame[0]) / speed;
					}
				}
			} else {
				prevFrame = nextFrame;
				// next frame
				nextFrame = frames[frameIndex];
				
				frameLength = (65536 * nextFrame[0]) / speed;
			}
		}
	}
	
	public void play(String name) {
		playAt(name, 0x00010000);
	}
	
	public void playAt(String name, int speed) {
		looping = false;
		frames = animations.getAnimation(name);
		
		// return if no such frameset exists
		if (frames == null || frames.length <= 0) {
			playing = false;
			return;
		}
		
		// get first frame
		prevFrame = frames[0];
		
		// store frame for rendering
		currentFrame = prevFrame;
		
		// sort buffer
		sortRecords(currentFrame, buffer);
		
		// A single frame stays on screen as a still, with playing left false.
		if (frames.length == 1) {
			playing = false;
			return;
		}
		
		// resolve frame speed
		this.speed = speed;
		
		frameTick = 0;
		frameIndex = 1;
		
		// get next frame
		nextFrame = frames[1];
		// Ticks to wait before the next frame are its duration scaled by the 16.16 speed; duration
		// 4 at 0x20000 (2.0) gives 65536*4/131072 = 2.
		frameLength = (65536 * nextFrame[0]) / speed;
		
		playing = true;
	}
	
	public void loop(String name) {
		startLoop(name, -1, 65536);
	}
	
	public void loop(String name, int count) {
		startLoop(name, count, 65536);
	}
	
	public void startLoop(String name, int count, int speed) {
		maxLoops = count;
		loopCount = 0;
		playAt(name, speed);
		
		// Set after playAt, because playAt clears looping.
		looping = true;
	}
	
	public boolean isFinished() {
		return !playing;
	}
	
	public void draw(Graphics g, int x, int y) {
		SpriteSheet sheet = animations.sheet;
		
		// recordCount counts values, not records, so the loop steps by recordSize.
		for (int i = 0; i < recordCount; i += recordSize) {
			sheet.drawRegion(g, (buffer[i + 2] >> 8) & 0x00FF, x + buffer[i], y + buffer[i + 1]);
		}
	}
	
	public SpriteSheet getSheet() {
		return animations.sheet;
	}
	
	// searches current set of frames for the frame currently playing
	public int currentIndex() {
		for (int i = 0; i < frames.length; i++) {
			if (currentFrame == frames[i]) {
				return i;
			}
		}
		return -1;
	}
	
	public void sortRecords(short[] source, short[] target) {
		// number of records
		recordCount = source.length - 1;
		
		// copy only sprite records
		for (int l = 0; l < recordCount; l++) {
			target[l] = source[l + 1];
		}
		
		// bubble sort of the records by their z-index
		boolean notSorted = true;
		
		while (notSorted) {
			notSorted = false;
			
			for (int recordIndex = 0; recordIndex < recordCount - recordSize; recordIndex += recordSize)
			{
				// Records swap only on strictly greater, so equal z values keep their frame order;
				// bit 0 and the cell byte play no part.
				if (((target[recordIndex + 2] & 0x00FE) << 24) > ((target[recordIndex + recordSize + 2] & 0x00FE) << 24))
				{
					// swap values
					short a = target[recordIndex];
					short b = target[recordIndex + 1];
					short c = target[recordIndex + 2];
					
					target[recordIndex] = target[recordIndex + recordSize];
					target[recordIndex + 1] = target[recordIndex + recordSize + 1];
					target[recordIndex + 2] = target[recordIndex + recordSize + 2];
					
					target[recordIndex + recordSize] = a;
					target[recordIndex + recordSize + 1] = b;
					target[recordIndex + recordSize + 2] = c;
					
					notSorted = true;
				}
			}
		}
	}
	
	public int getX(int index) {
		// Offset 1 skips the frame's duration value.
		return currentFrame[index * recordSize + 1];
	}
	
	public int getY(int index) {
		return currentFrame[index * recordSize + 2];
	}
}
