/*
 * Checks entries of the started game's data files through reflective calls into GameResources,
 * SpongeBob and GameScreen. startGame runs once for the class, so all tests share one started
 * game, and stopGame ends it after the last test. The level test builds a fresh GameScreen for
 * each world and mission and compares the creatures it spawns with the NEEDS table.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The data files r0 and l0, as the started game loads them. */
public class ResourcesTest
{
	@BeforeClass
	public static void startGame() throws Exception
	{
		Emulator.wipeRecords();
		Emulator.start();
	}

	@AfterClass
	public static void stopGame()
	{
		Emulator.stop();
	}

	@Test
	public void everyImageAndDataEntryLoads() throws Exception
	{
		// Ids 0 to 109 are asked for as images and 110 to 145 as raw data, and a null for any of
		// them fails.
		for (int id = 0; id < 110; ++id)
			assertNotNull("image " + id, Emulator.call("GameResources", "getImage", new Class<?>[] { int.class }, id));
		for (int id = 110; id < 146; ++id)
			assertNotNull("data " + id, Emulator.call("GameResources", "readResource", new Class<?>[] { int.class }, id));
		assertEquals("Photo Safari", Emulator.call("GameResources", "getString", new Class<?>[] { int.class }, 0));
		assertEquals(" Score: 120.", Emulator.call("GameResources", "getFormattedString",
			new Class<?>[] { int.class, String[].class }, 60, new String[] { "120" }));
	}

	@Test
	public void theLastEntryOfAFileNumberedOneTakesItsSizeFromTheEndOffset() throws Exception
	{
		Class<?>[] id = { int.class };
		// The key packs 1 into the bits from 16 upward and 145 below them, 65536 + 145 = 65681,
		// and its size must equal the length readResource returns for 145.
		assertEquals(((byte[]) Emulator.call("GameResources", "readResource", id, 145)).length,
			Emulator.call("GameResources", "getDataSize", id, (1 << 16) | 145));
	}

	@Test
	public void everyCreatureSetDecodesSevenFramesOnEachSide() throws Exception
	{
		for (int set = 118; set <= 144; set += 2)
		{
			// Sets 118 to 134 have two sides and 136 to 144 one, and each set number is loaded on
			// its own before its frame keys.
			int sides = set < 136 ? 2 : 1;
			Emulator.call("SpongeBob", "loadImage", new Class<?>[] { int.class }, set);
			int[] colour = new int[sides];
			for (int side = 0; side < sides; ++side)
				for (int frame = 0; frame < 7; ++frame)
				{
					int key = set + 1111 * frame + 69096 * side;
					Image image = (Image) Emulator.call("SpongeBob", "loadImage", new Class<?>[] { int.class }, key);
					// The same key plus 3141591 returns an int array of offsets rather than an
					// image.
					int[] offsets = (int[]) Emulator.call("SpongeBob", "loadImage", new Class<?>[] { int.class }, key + 3141591);
					assertNotNull("set " + set + " side " + side + " frame " + frame, image);
					// The first offset is minus half the width, so a width of 30 gives -15 and, as
					// integer division truncates, 31 also gives -15.
					assertEquals(-image.getWidth() / 2, offsets[0]);
					int[] pixel = new int[1];
					image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
					// Only the last frame's top-left pixel is kept for each side, and the two
					// sides must differ in it.
					colour[side] = pixel[0];
				}
			if (sides == 2)
				assertNotEquals("the two sides of set " + set, colour[0], colour[1]);
		}
	}

	// Mission needs per world (1..9) and mission (first, second): {category, count} pairs, as
	// GameScreen.checkStageCompleted rules; categories as getSpriteCategory, 8 hearts, 9 gems.
	private static final int[][][][] NEEDS = {
		{ {}, { { 1, 1 } } },
		{ { { 5, 1 }, { 3, 1 } }, { { 5, 1 }, { 3, 1 }, { 2, 1 }, { 6, 1 } } },
		{ { { 9, 2 }, { 1, 1 }, { 5, 1 } }, { { 0, 1 }, { 1, 1 }, { 2, 1 } } },
		{ { { 2, 1 }, { 1, 1 }, { 4, 1 } }, { { 3, 1 }, { 0, 1 }, { 2, 1 } } },
		{ { { 3, 1 }, { 0, 1 } }, { { 5, 1 }, { 1, 1 }, { 4, 1 }, { 3, 1 }, { 7, 1 } } },
		{ { { 0, 1 }, { 2, 1 }, { 1, 1 } }, { { 0, 1 }, { 2, 1 } } },
		{ { { 8, 4 }, { 4, 1 } }, { { 8, 4 }, { 0, 1 }, { 4, 1 }, { 2, 1 }, { 3, 1 } } },
		{ { { 5, 1 }, { 3, 1 }, { 4, 1 }, { 0, 1 }, { 1, 1 } }, { { 9, 4 }, { 0, 1 }, { 2, 1 } } },
		{ { { 9, 2 }, { 6, 1 } }, { { 3, 1 }, { 4, 1 }, { 5, 1 }, { 2, 1 }, { 0, 1 }, { 6, 1 } } },
	};
	/**
	 * Maps each typeId to the category counted against NEEDS, so type 4 counts as category 1 and
	 * types 10, 11 and 19 count as 9.
	 */
	private static final int[] CATEGORY = { 0, 0, 2, 2, 1, 1, 3, 3, 4, 4, 9, 9, 5, 5, 6, 6, 8, 8, 7, 9 };

	@Test
	public void everyLevelSpawnsTheCreaturesItsMissionsNeed() throws Exception
	{
		Class<?> board = Emulator.gameClass("GameScreen");
		for (int world = 1; world <= 9; ++world)
			for (int mission = 0; mission < 2; ++mission)
			{
				Object screen = board.getConstructor().newInstance();
				board.getMethod("setLevelAndMode", int.class, int.class).invoke(screen, world, mission);
				for (int step = 2; step <= 5; ++step)
					board.getMethod("loadPhase", int.class).invoke(screen, step);
				int[] count = new int[10];
				Object[] sprites = (Object[]) Emulator.getStatic("GameScreen", "movingSprites");
				assertTrue("world " + world + " has creatures", sprites.length >= 3);
				for (Object sprite : sprites)
				{
					int type = (int) Emulator.get(sprite, "typeId");
					assertTrue("world " + world + " mission " + mission + " type " + type,
						type > 17 || type % 2 == mission);
					++count[CATEGORY[type]];
				}
				for (int[] need : NEEDS[world - 1][mission])
					assertTrue("world " + world + " mission " + mission + " category " + need[0],
						count[need[0]] >= need[1]);
			}
	}
}
