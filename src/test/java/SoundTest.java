/*
 * Starts a new game with sound on, turns sound off from the pause menu, then restarts without
 * wiping records to see whether the setting holds. Music state is read by reflection from the
 * musicPlayer field.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Music: the map's track plays with sound on; sound off stops it, also after a restart. */
public class SoundTest
{
	private static final int MAP_TRACK = 113;

	@After
	public void tearDown()
	{
		Emulator.stop();
	}

	static Object music() throws Exception
	{
		return Emulator.get("musicPlayer");
	}

	/**
	 * A track of -1 goes with a null player in the checks below, meaning no music is playing.
	 */
	static int track() throws Exception
	{
		return (int) Emulator.get(music(), "track");
	}

	@Test
	public void withSoundOnTheMapsTrackPlaysAndSoundOffStaysOff() throws Exception
	{
		MissionTest.newGame();
		Emulator.await("the map's track", () -> track() == MAP_TRACK, 10000);
		javax.microedition.media.Player player = (javax.microedition.media.Player) Emulator.get(music(), "player");
		assertEquals(javax.microedition.media.Player.STARTED, player.getState());

		Emulator.press(Emulator.SOFT_LEFT);
		Emulator.await("the pause menu", () -> (int) Emulator.get("phase") == Emulator.MENU, 5000);
		// Choosing the sound-on entry turns sound off, after which the menu offers the sound-off
		// entry instead.
		Emulator.choose(Emulator.SOUND_ON);
		assertTrue(Emulator.menuHas(Emulator.SOUND_OFF));
		assertEquals(-1, track());
		assertNull(Emulator.get(music(), "player"));
		Emulator.choose(Emulator.RESUME);
		Emulator.await("the map", () -> Emulator.mode() == 2 && (int) Emulator.get("phase") == Emulator.GAME, 10000);
		Thread.sleep(500);
		assertEquals(-1, track());

		Emulator.toMainMenu();
		Emulator.exitFromMenu();
		// Records are not wiped before this start, so the sound choice made earlier carries over.
		Emulator.start();
		assertTrue(Emulator.menuHas(Emulator.SOUND_OFF));
		Emulator.choose(Emulator.NEW_GAME);
		Emulator.pageThrough(10);
		Emulator.await("the map", () -> Emulator.mode() == 2, 10000);
		Thread.sleep(500);
		assertEquals(-1, track());
	}
}
