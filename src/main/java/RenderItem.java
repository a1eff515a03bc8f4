/** Something drawn in a level, sorted by y, then layer, then x. */
public interface RenderItem
{
	int getX();

	int getY();

	int getWidth();

	int getHeight();

	boolean isCollidable();

	int getLayer();

	/**
	 * Takes the item's place in the order its y, layer and x give.
	 */
	void setSortIndex(int index);
}
