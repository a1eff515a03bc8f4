/*
 * Checks the main and pause menus across restarts. A saved win turns New game into Continue.
 * Hiding the app opens the pause menu, and Resume shows text 26 again before play. Reset progress
 * brings New game back, even after another restart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The main menu and the pause menu: continue after a restart, and reset progress. */
public class MenuTest
{
	@After
	public void tearDown()
	{
		Emulator.stop();
	}

	/** A new install that wins the first mission and is closed from the main menu. */
	static void winFirstMissionAndExit() throws Exception
	{
		MissionTest.newGame();
		MissionTest.winFirstMission();
		Emulator.pageThrough(12);
		Emulator.pageThrough(10);
		Emulator.toMainMenu();
		Emulator.exitFromMenu();
	}

	@Test
	public void continueAfterARestartResumesAtTheSavedLevel() throws Exception
	{
		winFirstMissionAndExit();
		Emulator.start();
		assertTrue(Emulator.menuHas(Emulator.CONTINUE));
		assertFalse(Emulator.menuHas(Emulator.NEW_GAME));
		Emulator.choose(Emulator.CONTINUE);
		Emulator.pageThrough(10);
		// The first mission was won, so Continue resumes at level 1.
		assertEquals(1, MissionTest.level());
		Emulator.dive(1);
		assertTrue(Emulator.text(), Emulator.text().startsWith("Second mission"));
	}

	@Test
	public void hidingTheGameOpensThePauseMenuAndResumeShowsTheMissionAgain() throws Exception
	{
		MissionTest.newGame();
		Emulator.dive(1);
		// Calls pauseApp as the phone does when it hides the app, then startApp to bring it back.
		org.microemu.MIDletBridge.getMIDletAccess().pauseApp();
		Emulator.await("the pause menu", () -> (int) Emulator.get("phase") == Emulator.MENU, 5000);
		assertTrue(Emulator.menuHas(Emulator.RESUME));
		org.microemu.MIDletBridge.getMIDletAccess().startApp();
		Emulator.choose(Emulator.RESUME);
		Emulator.pageThrough(26);
		Emulator.await("play", () -> Emulator.mode() == 3, 5000);
	}

	@Test
	public void resetProgressBringsNewGameBackForGood() throws Exception
	{
		winFirstMissionAndExit();
		Emulator.start();
		Emulator.choose(Emulator.RESET);
		Emulator.await("the main menu", () -> (int) Emulator.get("phase") == Emulator.MENU, 5000);
		assertTrue(Emulator.menuHas(Emulator.NEW_GAME));
		assertFalse(Emulator.menuHas(Emulator.CONTINUE));
		Emulator.exitFromMenu();

		// Restarted, to show that the reset was kept in the records.
		Emulator.start();
		assertTrue(Emulator.menuHas(Emulator.NEW_GAME));
		Emulator.choose(Emulator.NEW_GAME);
		Emulator.pageThrough(10);
		assertEquals(0, MissionTest.level());
	}
}
