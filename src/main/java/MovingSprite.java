import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A creature: it swims to and fro inside the box its spawn entry gives, bobbing up and down, and
 * is drawn from its frame set (creature type to set and side as in SpongeBob.drawLevelIcon).
 * Positions are its centre, worldX and getWorldY() in 1/1024 pixel, posX in pixels; velocities
 * are in 1/4096 pixel per millisecond. A shot stuns it and counts as damage; a photo (onHit)
 * makes it flee the viewfinder, out of its box, after which it is no longer active.
 */
public final class MovingSprite implements RenderItem
{
	private static final int FLAG_MIRROR = 1;
	private static final int BOB_PERIOD = 2400;
	private static final int FRAME_MS = 150;
	private static final int STUN_MS = 2500;
	private static final int HOP_MS = 600;

	public int typeId;
	public int worldX;
	public int posX;
	public int velocityX;
	public int velocityY;
	/** Frame of the set drawn: 0..3 swimming, 4 stunned, 5 and 6 fleeing. */
	public int frameIndex;
	/** Time into the bobbing cycle, in ms; the height above or below restY follows from it. */
	public int animFrame;
	public int flags;
	public int pointValue;
	public int damage;
	public boolean active = true;
	public boolean collected;

	private final int set;
	private final int side;
	private final int boxLeft, boxTop, boxRight, boxBottom;
	private final int worldWidth;
	private final int width, height;
	private final int bobRange;
	private int restY;
	private int stunTimer;
	private int hopTimer;
	private int hopHeight;
	private int sortIndex;

	public MovingSprite(int type, int groundHeight, int x, int y, int w, int h, int worldWidth,
	                    int worldHeight)
	{
		typeId = type;
		// Types above 17 have one side and continue the sets: type 18 gives 136. Below that, type
		// 5 gives set 122, side 1.
		if (type > 17)
		{
			set = 118 + ((type - 9) << 1);
			side = 0;
		}
		else
		{
			set = 118 + ((type >> 1) << 1);
			side = type & 1;
		}
		Image image = (Image) SpongeBob.loadImage(set);
		width = image.getWidth();
		height = image.getHeight();
		boxLeft = x;
		boxRight = x + w;
		boxTop = y;
		// The box never reaches into the ground.
		boxBottom = Math.min(y + h, worldHeight - groundHeight);
		this.worldWidth = worldWidth;
		// Half the height, but no more than half the spare room in the box. Height 20 in a 50 px
		// box gives 10; a box shorter than the creature gives 0.
		bobRange = Math.max(0, Math.min(height >> 1, (boxBottom - boxTop - height) >> 1));
		restY = (boxTop + boxBottom) >> 1;
		setPosX(x + (w >> 1));
		pointValue = 100 + 10 * type;
		// 60 to 120. At 120 and a 40 ms frame, worldX moves 1200, about 1.2 px.
		velocityX = 60 + 20 * (type & 3);
		// Mirrored exactly when moving right, as update keeps it.
		if ((GameScreen.random.nextInt() & 1) == 0)
			velocityX = -velocityX;
		else
			flags = FLAG_MIRROR;
		// A random start so creatures do not bob in step.
		animFrame = Math.abs(GameScreen.random.nextInt()) % BOB_PERIOD;
	}

	public int getWorldY()
	{
		return (restY + bob(animFrame)) << 10;
	}

	public int getPosX() { return posX; }

	public void setPosX(int x)
	{
		posX = x;
		worldX = x << 10;
	}

	public void setPosY(int y)
	{
		restY = y;
	}

	public boolean isDead()
	{
		return !active;
	}

	/** A shot: one more damage, and the creature holds still for a while (extra ms on top). */
	public void onShot(int extraStun)
	{
		++damage;
		// update returns early while stunned, so there is no swimming and no bobbing.
		stunTimer = STUN_MS + extraStun;
		frameIndex = 4;
	}

	/** Photographed: it will swim off, away from the viewfinder, three times as fast. */
	public void onHit()
	{
		collected = true;
		// Ends any stun so the flight starts on the next update.
		stunTimer = 0;
	}

	/** A hop of n half-heights, over 600 ms. */
	public void bounce(int n)
	{
		hopTimer = HOP_MS;
		// With n = 2 and height 30, the hop is 30 px.
		hopHeight = n * (height >> 1);
	}

	/** True once the creature has left its box, which only a fleeing one does. */
	public boolean isFinished()
	{
		// Gone once a full width past either side of the box.
		return posX < boxLeft - width || posX > boxRight + width;
	}

	/** camX and camY are the viewfinder's centre in the world, in pixels. */
	public void update(int delta, int scrollX, int scrollY, int camX, int camY)
	{
		if (hopTimer > 0)
			hopTimer = Math.max(0, hopTimer - delta);
		if (!active)
			return;
		if (stunTimer > 0)
		{
			stunTimer -= delta;
			return;
		}
		animFrame = (animFrame + delta) % BOB_PERIOD;
		if (collected)
		{
			// Fleeing: away from the viewfinder, out of the box, then gone.
			velocityX = Math.abs(velocityX);
			if (posX < camX)
				velocityX = -velocityX;
			// Three quarters against the quarter used when swimming, so three times as fast.
			worldX += 3 * velocityX * delta >> 2;
			// Alternates frames 5 and 6 every 150 ms.
			frameIndex = 5 + (animFrame / FRAME_MS & 1);
			if (isFinished())
				active = false;
		}
		else
		{
			worldX += velocityX * delta >> 2;
			// restY is in pixels and velocityY in 1/4096 px/ms, so the shift is 12.
			restY += velocityY * delta >> 12;
			// Turns only when moving outward, so a creature already past an edge is not flipped
			// every frame.
			if ((worldX >> 10) < boxLeft && velocityX < 0 || (worldX >> 10) > boxRight && velocityX > 0)
				velocityX = -velocityX;
			if (restY < boxTop && velocityY < 0 || restY > boxBottom && velocityY > 0)
				velocityY = -velocityY;
			frameIndex = animFrame / FRAME_MS & 3;
		}
		flags = velocityX > 0 ? flags | FLAG_MIRROR : flags & ~FLAG_MIRROR;
		posX = worldX >> 10;
	}

	/** wrap: the world wraps in width, so a creature past the seam is drawn one world over. */
	public void draw(Graphics g, int scrollX, int scrollY, boolean wrap)
	{
		if (!active)
			return;
		// A parabola over 600 ms: 0 at both ends and hopHeight at 300 ms, since 4 * 300 * 300 /
		// 600 = 600.
		int lift = hopHeight * (4 * hopTimer * (HOP_MS - hopTimer) / HOP_MS) / HOP_MS;
		drawFrame(g, screenX(posX, scrollX, wrap), restY + bob(animFrame) - scrollY - lift, frameIndex,
		          flags);
	}

	/** Draws the creature as a photo recorded it: at worldX, in that frame, bob and facing. */
	public void drawPreview(Graphics g, int scrollX, int scrollY, int worldX, int frameIndex,
	                        int animFrame, int flags, int offX, int offY)
	{
		drawFrame(g, screenX(worldX >> 10, scrollX, true) + offX,
		          restY + bob(animFrame) - scrollY + offY, frameIndex, flags);
	}

	private int screenX(int x, int scrollX, boolean wrap)
	{
		x -= scrollX;
		// More than a width off screen means the creature is drawn one world width over.
		if (wrap && x < -width)
			x += worldWidth;
		else if (wrap && x > GameMIDlet.screenWidth + width)
			x -= worldWidth;
		return x;
	}

	private int bob(int phase)
	{
		// Triangle wave: down to +bobRange at half the period and back up to -bobRange.
		int half = BOB_PERIOD >> 1;
		int t = phase < half ? phase : BOB_PERIOD - phase;
		// Phase 0 gives -bobRange, 600 gives 0 and 1200 gives +bobRange.
		return bobRange * (2 * t - half) / half;
	}

	private void drawFrame(Graphics g, int x, int y, int frame, int flags)
	{
		int key = set + 1111 * frame + 69096 * side;
		Image image = (Image) SpongeBob.loadImage(key);
		int[] offsets = (int[]) SpongeBob.loadImage(key + 3141591);
		// Nothing is drawn until both the frame and its offsets are loaded.
		if (image == null || offsets == null)
			return;
		int w = image.getWidth();
		// Mirroring flips about the centre. With an offset of -w/2, the image still starts at x -
		// w/2.
		if ((flags & FLAG_MIRROR) != 0)
			g.drawRegion(image, 0, 0, w, image.getHeight(), Sprite.TRANS_MIRROR,
			             x - offsets[0] - w, y + offsets[1], Graphics.TOP | Graphics.LEFT);
		else
			g.drawImage(image, x + offsets[0], y + offsets[1], Graphics.TOP | Graphics.LEFT);
	}

	public int getX() { return posX; }

	public int getY() { return restY + (height >> 1); }

	public int getWidth() { return width; }

	public int getHeight() { return height; }

	public boolean isCollidable() { return false; }

	public int getLayer() { return 4; }

	public void setSortIndex(int index) { sortIndex = index; }
}
