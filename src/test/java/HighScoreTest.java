/*
 * Checks the high-score table through the running game. One test calls submitScore by reflection
 * and traces the rank each score gets. The other plays two missions, restarts, and reads the table
 * that Renderer shows.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The high-score table: results go in ranked, are kept in the "HoF" record, and Back leaves. */
public class HighScoreTest
{
	@After
	public void tearDown()
	{
		Emulator.stop();
	}

	/**
	 * Takes a photo, pages through text 17 to the result, reads the score from lastResult[0][0],
	 * then pages through texts 12 and 10.
	 */
	static int finishMission() throws Exception
	{
		Emulator.photo();
		Emulator.pageThrough(17);
		Emulator.await("the result", () -> Emulator.mode() == 12, 10000);
		int score = ((int[][]) Emulator.get("lastResult"))[0][0];
		Emulator.pageThrough(12);
		Emulator.pageThrough(10);
		return score;
	}

	static int submit(int score) throws Exception
	{
		return submit(score, null);
	}

	static int submit(int score, String name) throws Exception
	{
		Object table = Emulator.get("highScores");
		// The score goes into table 0 as a one-element array, and the returned value is its rank.
		return (int) table.getClass().getMethod("submitScore", int.class, int[].class, String.class)
			.invoke(table, 0, new int[] { score }, name);
	}

	@Test
	public void aScoreRanksBelowEqualOnesAndOnlyBeatingTheFifthEntersTheTable() throws Exception
	{
		Emulator.wipeRecords();
		Emulator.start();
		assertEquals(1, submit(300));
		// An equal score ranks below the one already there.
		assertEquals(2, submit(300));
		assertEquals(1, submit(500));
		// After 500, 300 and 300, a 100 is fourth and a 50 fifth, which fills the table.
		assertEquals(4, submit(100));
		assertEquals(5, submit(50));
		assertEquals("not above the fifth", 6, submit(50));
		// At 60 it beats the fifth entry, 50, so it takes fifth place.
		assertEquals(5, submit(60));

		submit(900, "ANN");
		String[] names = ((String[][]) Emulator.get(Emulator.get("highScores"), "names"))[0];
		assertEquals("a given name", "ANN", names[0]);
		// The second name is the one passed as null, which the table stores as PLAYER.
		assertEquals("no name", "PLAYER", names[1]);
	}

	@Test
	public void twoResultsComeBackRankedAfterARestart() throws Exception
	{
		MissionTest.newGame();
		Emulator.dive(1);
		int first = finishMission();
		Emulator.dive(1);
		int second = finishMission();
		// Different scores, so the ranked order below is a real check.
		assertTrue(first != second);
		Emulator.toMainMenu();
		Emulator.exitFromMenu();

		Emulator.start();
		Emulator.choose(Emulator.HIGH_SCORES);
		Emulator.await("the table", () -> (int) Emulator.get("phase") == Emulator.SCREEN, 5000);
		assertEquals("High scores", Emulator.getStatic("Renderer", "title"));
		// The three rows without a result show 0.
		assertArrayEquals(new String[] {
			"1.  " + Math.max(first, second), "2.  " + Math.min(first, second), "3.  0", "4.  0", "5.  0" },
			(String[]) Emulator.getStatic("Renderer", "lines"));
		Emulator.press(Emulator.SOFT_LEFT);
		Emulator.await("the main menu", () -> (int) Emulator.get("phase") == Emulator.MENU, 5000);
		assertTrue(Emulator.menuHas(Emulator.CONTINUE));
	}
}
