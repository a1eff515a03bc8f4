/*
 * Starts from wiped records and checks that the game reaches its main menu, offering a new game,
 * with the backdrop field set behind it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class StartTest
{
	@After
	public void tearDown()
	{
		Emulator.stop();
	}

	@Test
	public void splashThenIntroThenMainMenuOverTheBackdrop() throws Exception
	{
		Emulator.wipeRecords();
		Emulator.start();
		assertEquals(Emulator.MENU, Emulator.get("phase"));
		assertTrue("a first start offers a new game", Emulator.menuHas(Emulator.NEW_GAME));
		assertTrue("the backdrop runs behind the menu", Emulator.get("backdrop") != null);
	}
}
