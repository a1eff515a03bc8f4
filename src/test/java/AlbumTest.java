/*
 * Checks the photo album by driving the game in the emulator. The first test wins the first
 * mission, keeps a copy of the winning photo, restarts and opens the album, then compares its
 * first saved result and counts creature-coloured pixels on screen. The second test calls saveGame
 * and loadGame by reflection with only slot 1 holding a photo.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;

/** The photo album: the winning photo of a mission, kept in the save across a restart. */
public class AlbumTest
{
	// The first mission's creatures (types 0, 2 and 4) as their palettes draw them.
	private static final int[] CREATURE_COLOURS = { 0xf86040, 0xe070e0, 0xe03030 };

	@After
	public void tearDown()
	{
		// Ends any run a test left open, so the next test's start loads the game afresh.
		Emulator.stop();
	}

	@Test
	public void theWinningPhotoIsTheOneTheAlbumShowsAfterARestart() throws Exception
	{
		MissionTest.newGame();
		MissionTest.winFirstMission();
		// Cloned, so a later change to this row inside the running game cannot alter the expected
		// photo.
		int[] photo = ((int[][]) Emulator.get("lastResult"))[2].clone();
		Emulator.pageThrough(12);
		Emulator.pageThrough(10);
		Emulator.toMainMenu();
		Emulator.exitFromMenu();

		// A new start reloads the game's classes, so the album can only show what the save kept.
		Emulator.start();
		Emulator.choose(Emulator.CONTINUE);
		Emulator.pageThrough(10);
		Emulator.await("the map", () -> Emulator.mode() == 2, 10000);
		Emulator.press(Emulator.UP);
		Emulator.press(Emulator.KEY_5);
		Emulator.pageThrough(14);
		Emulator.await("the album list", () -> Emulator.mode() == 16, 10000);
		Emulator.press(Emulator.KEY_5);
		Emulator.await("the photo", () -> Emulator.mode() == 25 && Emulator.get("board") != null, 10000);
		Thread.sleep(500);
		assertArrayEquals(photo, ((int[][]) Emulator.get("savedResults"))[0]);

		// The photo's creatures are drawn in the middle of the screen, inside the photo's frame.
		int[] screen = Emulator.screen();
		int creatures = 0;
		// Scans the 120x120 block from x 60 and y 100 on the 240-wide screen (index y*240+x),
		// counting pixels that match any creature colour.
		for (int y = 100; y < 220; ++y)
			for (int x = 60; x < 180; ++x)
				for (int colour : CREATURE_COLOURS)
					if (screen[y * 240 + x] == colour)
						++creatures;
		assertTrue("creature pixels in the photo: " + creatures, creatures > 100);
	}

	@Test
	public void aLevelWithNoPhotoBeforeOneWithAPhotoIsSavedAndLoadedInPlace() throws Exception
	{
		// Wiped, so the null in slot 0 comes from this save and not from an earlier run.
		Emulator.wipeRecords();
		Emulator.start();
		Object game = Emulator.midlet();
		Field level = Emulator.gameClass("SpongeBob").getDeclaredField("currentLevel");
		level.setAccessible(true);
		level.set(null, 2);
		int[] photo = { 10, 20, 30 };
		((int[][]) Emulator.get("savedResults"))[1] = photo;
		Method save = game.getClass().getDeclaredMethod("saveGame");
		save.setAccessible(true);
		save.invoke(game);
		((int[][]) Emulator.get("savedResults"))[1] = null;
		Method load = game.getClass().getDeclaredMethod("loadGame");
		load.setAccessible(true);
		load.invoke(game);
		int[][] results = (int[][]) Emulator.get("savedResults");
		assertNull(results[0]);
		assertArrayEquals(photo, results[1]);
	}
}
