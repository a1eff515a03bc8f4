/*
 * Plays whole missions through the Emulator helper and reads game fields by reflection to check
 * what happened. Each test starts from wiped records through newGame, and tearDown stops the
 * emulator afterwards, so nothing carries from one test to the next. Waits poll the mode with a
 * timeout: mode 12 is awaited as the result and mode 2 as the map.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Missions played by key presses: the map, the mission text, photos, shots, the result. */
public class MissionTest
{
	@After
	public void tearDown()
	{
		Emulator.stop();
	}

	static void newGame() throws Exception
	{
		Emulator.wipeRecords();
		Emulator.start();
		Emulator.choose(Emulator.NEW_GAME);
		Emulator.pageThrough(10);
	}

	static int level() throws Exception
	{
		return (int) Emulator.getStatic("SpongeBob", "currentLevel");
	}

	/** The first mission: photos worth 500 points. */
	static void winFirstMission() throws Exception
	{
		Emulator.dive(1);
		Emulator.photo();
		Emulator.pageThrough(17);
		// The wait fails the test if mode 12 does not come within 10000 ms.
		Emulator.await("the result", () -> Emulator.mode() == 12, 10000);
	}

	@Test
	public void photosWorth500WinTheFirstMissionAndTheMapOffersTheNextLevel() throws Exception
	{
		newGame();
		winFirstMission();
		// The score is the first entry of the first row of lastResult, and the result text must
		// quote that same number.
		int score = (int) ((int[][]) Emulator.get("lastResult"))[0][0];
		assertTrue(score >= 500);
		assertTrue(Emulator.text(), Emulator.text().contains("Mission complete! Score: " + score + "."));
		Emulator.pageThrough(12);
		Emulator.pageThrough(10);
		assertEquals(1, level());
		// The map now points at the first place's second mission.
		assertEquals(1, Emulator.get("selectedIndex"));
		assertEquals(2, Emulator.getStatic("SpongeBob", "unlockMask"));
	}

	@Test
	public void aMissionIsLostWhenTheTimeRunsOut() throws Exception
	{
		newGame();
		Emulator.dive(1);
		// No photo is taken, so the test waits for the mode to leave 3 as the clock runs down,
		// allowing up to 130000 ms.
		Emulator.await("the time to run out", () -> Emulator.mode() != 3, 130000);
		Emulator.await("the result", () -> Emulator.mode() == 12, 10000);
		assertEquals("No photo was taken. ", Emulator.text());
		Emulator.pageThrough(12);
		Emulator.await("the map", () -> Emulator.mode() == 2, 10000);
		assertEquals(0, level());
	}

	@Test
	public void theSecondMissionWantsACreatureNoShotHasHit() throws Exception
	{
		newGame();
		winFirstMission();
		Emulator.pageThrough(12);
		Emulator.pageThrough(10);

		Emulator.dive(1);
		// STAR shoots before the photo, so the photographed crab has been hit and the round must
		// stay incomplete.
		Emulator.press(Emulator.STAR);
		Emulator.photo();
		Object board = Emulator.get("board");
		assertFalse("a crab a shot hit does not pass", (boolean) Emulator.get(board, "roundComplete"));
		Emulator.press(Emulator.POUND);
		Emulator.await("the result", () -> Emulator.mode() == 12, 10000);
		assertTrue(Emulator.text(), Emulator.text().startsWith("Mission failed."));
		Emulator.pageThrough(12);
		Emulator.pageThrough(10);
		assertEquals(1, level());

		Emulator.dive(1);
		Emulator.photo();
		Emulator.pageThrough(17);
		Emulator.await("the result", () -> Emulator.mode() == 12, 10000);
		assertTrue(Emulator.text(), Emulator.text().startsWith("Mission complete!"));
		assertEquals(2, level());
	}

	@Test
	public void theCheatRaisesTheLevelStopsTheClockAndCountsNoShots() throws Exception
	{
		newGame();
		Emulator.await("the map", () -> Emulator.mode() == 2, 10000);
		for (char key : "9274724".toCharArray())
			Emulator.press(key);
		// POUND after the typed keys confirms the cheat, which must raise the level from 0 to 1.
		Emulator.press(Emulator.POUND);
		assertEquals(1, level());
		Emulator.dive(1);
		Object board = Emulator.get("board");
		int time = (int) Emulator.get(board, "timeRemaining");
		Emulator.press(Emulator.STAR);
		// An unchanged timeRemaining after a second shows the clock stopped, and shotsUsed must
		// stay 0 even though STAR was pressed.
		Thread.sleep(1000);
		assertEquals(time, (int) Emulator.get(board, "timeRemaining"));
		assertEquals(0, (int) Emulator.get(board, "shotsUsed"));
		assertEquals("the red border", 0xff0000, Emulator.screen()[0]);
	}
}
