import javax.microedition.lcdui.Graphics;

// base class of the screens driven by the game loop
public abstract class Scene extends Engine {
	public boolean active = false;
	
	public byte layer = -1;
	
	/**
	 * GameLoop calls update twice per tick and render once per drawn frame.
	 */
	public abstract void update();
	
	public abstract void render(Graphics g);
	public abstract void pause();
	public abstract void resume();
	
	public abstract void init();
	public abstract void release();
}
