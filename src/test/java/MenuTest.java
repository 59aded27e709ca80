import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** The main menu as a player reaches it from a run and walks it with the keys. */
public class MenuTest {
	static final int UP = -1, DOWN = -2, FIRE = -5, RIGHT_SOFT = -7;

	Phone phone;

	@After
	public void stop() throws Exception {
		if (phone != null) {
			phone.stop();
		}
	}

	/** Down and up step through the items and stop at the ends; fire opens the focused one. */
	@Test
	public void theMainMenuIsWalkedWithTheKeysAndOptionsOpensAndGoesBack() throws Exception {
		phone = Phone.start(Moves.EN);
		Moves.toPlay(phone);
		Moves.toMainMenu(phone);
		assertEquals("Play", Moves.focused(phone));
		for (String item : new String[] {"Options", "Help", "About", "Exit"}) {
			phone.press(DOWN);
			phone.waitFor(item, () -> item.equals(Moves.focused(phone)));
		}
		phone.press(DOWN);
		assertEquals("Exit", Moves.focused(phone));
		for (String item : new String[] {"About", "Help", "Options"}) {
			phone.press(UP);
			phone.waitFor(item, () -> item.equals(Moves.focused(phone)));
		}
		phone.press(FIRE);
		Moves.ready(phone, 12);
		phone.press(RIGHT_SOFT);
		Moves.ready(phone, 4);
		phone.press(DOWN);
		phone.waitFor("Options again", () -> "Options".equals(Moves.focused(phone)));
	}
}
