/**
 * A tile (kind 1) or a piece of scenery (kind 2) of a level, placed by GameScreen.loadPhase;
 * index is its row in that kind's spawn table.
 */
public final class SpawnedObject implements RenderItem
{
	public final int index;
	public final int kind;
	/**
	 * Position, size, layer and collidability are final, so an object's sort keys (y, layer, x)
	 * never change once it is placed; only sortIndex is set again.
	 */
	private final int x;
	private final int y;
	private final int width;
	private final int height;
	private final int layer;
	private final boolean collidable;
	private int sortIndex;

	/** baseY, the y of the object's base, is where it is drawn from; sorting uses y. */
	public SpawnedObject(int index, int x, int y, int width, int height, int kind, int layer,
	                     boolean collidable, int baseY)
	{
		this.index = index;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.kind = kind;
		this.layer = layer;
		this.collidable = collidable;
	}

	public int getX() { return x; }

	public int getY() { return y; }

	public int getWidth() { return width; }

	public int getHeight() { return height; }

	public boolean isCollidable() { return collidable; }

	public int getLayer() { return layer; }

	public void setSortIndex(int index) { sortIndex = index; }
}
