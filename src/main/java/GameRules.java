import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameRules {
	public static void setSoundOption(int option, Element skate) {
		// The sound plays only when switching to option 1 from another option, outside state 4,
		// and while count is 0.
		if (option == 1 && skate.ints[43] != 1 && skate.ints[45] != 4 && skate.count == 0)
			BattleManager.playSound(null, 0, 0, 14, -1, (Element) skate.slots[3]);
		skate.ints[43] = option;
	}

	public static void startGame(Element skate) {
		setVisibleFlag2(true, (Element) skate.slots[45]);
		((Element) skate.slots[36]).flag = 0;
		((Element) skate.slots[36]).ints[2] = 500;
		update(0, 0, (Element) skate.slots[36]);
		BattleManager.refresh((Element) skate.slots[36]);
	}

	public static void endGame(Element skate) {
		setVisibleFlag2(false, (Element) skate.slots[45]);
		((Element) skate.slots[36]).flag = 0;
		((Element) skate.slots[36]).ints[2] = 0;
		update(0, 0, (Element) skate.slots[36]);
		BattleManager.refresh((Element) skate.slots[36]);
	}

	private static void restartLevel(Element skate) {
		resetTimer(skate);
		skate.ints[31] = 2;
		skate.ints[30] = 0;
		setPhase(1, skate);
		// A pending direction key is replayed after the restart; any other pending key is cleared
		// and command 2 is issued instead.
		if (isDirectionKey(skate.ints[37]))
			handleCommand(skate.ints[37], skate);
		else {
			skate.ints[37] = 0;
			handleCommand(2, skate);
		}
	}

	public static void addIfAbsent(Element item, Element vector) {
		boolean vectorcontains;
		// Tag 47 vectors are never added to.
		switch (vector.tag) {
		case 47:
			break;
		default:
			vectorcontains = ((Vector) vector.slots[0]).indexOf(item) >= 0;
			if (!vectorcontains)
				((Vector) vector.slots[0]).addElement(item);
		}
	}

	public static boolean bytesEqual(Element other, Element skate) {
		// Lengths are compared first, so the loop below indexes only within both strings.
		int a1 = BattleManager.stringLength(((byte[]) skate.slots[0]));
		if (BattleManager.stringLength(((byte[]) other.slots[0])) != a1)
			return false;
		else {
			for (int i = 0; i < a1; i++)
				if (((byte[]) skate.slots[0])[i] != ((byte[]) other.slots[0])[i])
					return false;
		}
		return true;
	}

	public static void resetState(boolean clearFlag, Element skate) {
		if (clearFlag)
			skate.flag = (short) 0;
		skate.ints[0] = 0;
		skate.level = 0;
		skate.extra = 0;
		skate.index = 0;
		skate.mode = 0;
		skate.count = 0;
		for (int i = 0; i < skate.ints[3]; i++)
			resetChild(((Element[]) skate.slots[0])[i]);

	}

	private static int calcBonus(int kind, int amount, Element skate) {
		switch (kind) {
		case 1: // '\001'
			// Rounds amount to the nearest thousand and gives 5 points per thousand: amount 1500
			// gives 5 * 2000 / 1000 = 10.
			return 5 * (amount + 500) / 1000;

		case 2: // '\002'
			return 5 * (amount + 500) / 1000;

		case 4: // '\004'
			return 5 * (amount + 500) / 1000;

		case 3: // '\003'
			return 10;

		case 5: // '\005'
			return 5 * (amount + 500) / 1000;

		case 12: // '\f'
			return 5;

		case 13: // '\r'
			return 20;

		case 14: // '\016'
			return 15;

		case 6: // '\006'
			return 5 * (amount + 500) / 1000;

		case 7: // '\007'
			return 5 * (amount + 500) / 1000;

		case 8: // '\b'
			return 10;

		case 9: // '\t'
			return 100;

		case 10: // '\n'
			return 10;

		case 11: // '\013'
			return 5 * (amount + 500) / 1000;

		case 15: // '\017'
			return 20;

		case 16: // '\020'
			return 20;

		case 17: // '\021'
			// Same rounding as the other amount-based kinds but at 15 per thousand; amount 2499
			// gives 15 * 2999 / 1000 = 44.
			return 15 * (amount + 500) / 1000;

		case 18: // '\022'
			return 0;

		case 19: // '\023'
			return 20;
		}
		// Unlisted kinds, including negative ones, give no bonus.
		return 0;
	}

	public static boolean isSlotReady(int row, int offset, Element skate) {
		// Slots are laid out four per row, so row 2, offset 1 is index 9.
		int i = row * 4 + offset;
		Element element = ((Element[]) skate.slots[2])[i];
		if (element.count == 0 && element.flag != 0)
			return true;
		else
			return false;
	}

	public static Element findMatchingItem(Element item) {
		Element slots[] = (Element[]) item.slots[4];
		for (int i = 0; i < item.ints[1]; i++)
			if (BattleManager.isActive(slots[i]) && BattleManager.matches((Element) slots[i].slots[1], (Element) item.slots[7]))
				return slots[i];

		// When nothing matches, the first slot is returned as the default, so at least one slot
		// must exist.
		return slots[0];
	}

	public static void openScreen(int screen, Element target) {
		if (BattleManager.canShow()) {
			BattleManager.setState(0, target);
			BattleManager.show(screen, getDisplayState());
		}
	}

	public static void drawRegion2(Element source, int x, int y, int srcX, int srcY, int width, int height, byte transform, Element target) {
		Image image = getImage(source);
		((Graphics) target.slots[7]).setClip(x, y, width, height);
		if (transform != 0)
			((Graphics) target.slots[7]).drawRegion(image, srcX, srcY, width, height, transform, x, y, 20);
		else
			((Graphics) target.slots[7]).drawImage(image, x - srcX, y - srcY, 20);
	}

	public static void drawAt(Element source, int x, int y, Element item) {
		if (item.tag != 3)
			drawClipped(source, (short) (x - item.index), (short) (y - item.level), (short) 0, (short) 0, BattleManager.getWidth(source), getType(source), false, false, item);
		else {
			Image image = getImage(source);
			((Graphics) item.slots[7]).drawImage(image, x, y, 20);
		}
	}

	public static void selectItem(Element element) {
		// Ignores positions outside the 11 x 4 grid before indexing.
		if (element.ints[9] < 0 || element.ints[9] >= 11 || element.ints[8] < 0 || element.ints[8] >= 4)
			return;
		Element item = ((Element[]) element.slots[2])[BattleManager.getSlotIndex(element)];
		resetState(false, item);
		element.slots[1] = item;
	}

	public static boolean navigateTo(int target, Element screen) {
		// -1 means close the screen instead of navigating, and false is returned.
		if (target == -1) {
			BattleManager.closeScreen(screen);
			return false;
		} else {
			// The previous screen is kept in slots[1] and its index in ints[36], so one step back
			// is always possible; only a single level is remembered.
			screen.slots[1] = (Element) screen.slots[0];
			screen.slots[0] = ((Element[]) screen.slots[2])[target];
			screen.ints[36] = screen.ints[13];
			screen.ints[13] = target;
			return true;
		}
	}

	public static void setStringData(byte[] source, int start, int length, Element skate) {
		skate.slots[0] = null;
		// One extra byte holds a terminating zero, so stringLength-based comparisons such as
		// bytesEqual stop at the copied length.
		skate.slots[0] = new byte[length + 1];
		copyString(((byte[]) skate.slots[0]), source, 0, start, length);
		((byte[]) skate.slots[0])[((byte[]) skate.slots[0]).length - 1] = 0;
	}

	public static void activateChain(boolean flag, Element elem) {
		Element current = elem;
		do {
			// Walks up the parent links to the root. Only a chain whose root is the global root is
			// brought to front and toggled.
			if ((Element) current.slots[1] == null) {
				if (current == BattleManager.globals.slots[1]) {
					BattleManager.bringToFront(elem);
					BattleManager.setActive(flag, elem);
				}
				return;
			}
			current = (Element) current.slots[1];
		} while (true);
	}

	public static short readShort(Element skate) {
		// Big-endian unsigned read: bytes 0x01 0x02 at the cursor give 258; the cursor then moves
		// past both bytes, so successive calls walk the buffer.
		short value = (short) (((((byte[]) skate.slots[0])[skate.ints[1]]) & 255) * 256 + (((byte[]) skate.slots[0])[skate.ints[1] + 1] & 255));
		skate.ints[1] += 2;
		return value;
	}

	public static Element createSprite(int type, boolean visible, int x, int y, int width, int height, int frame, Element skate) {
		return BattleManager.spawn(type, visible, x, y, width, height, frame, 85, 85, skate);
	}

	private static boolean canAct(Element skate) {

		// Acting needs an allowed state, ints[8] not past ints[9], and more than 100 ms since the
		// time in ints[23].
		return (skate.ints[48] == 1 || skate.ints[48] == 2 || skate.ints[48] == 6 || skate.ints[48] == 5 || skate.ints[48] == 7 || skate.ints[48] == 4) && skate.ints[8] <= skate.ints[9] && ((int) System.currentTimeMillis() - skate.ints[23]) > 100;
	}

	public static int getMoreGamesMode(Skate skate) {
		String appProperty = ((MIDlet)skate).getAppProperty("MoreGames_Impl");
		if (appProperty == null) {
			return 0;
		}
		String lowerCase = appProperty.toLowerCase();
		// Only these three mode strings are recognized; any other value, or a missing property,
		// gives mode 0.
		if ((lowerCase.equals("static") || lowerCase.equals("wap")) || lowerCase.equals("wapstatic")) {
			if (lowerCase.equals("static")) {
				return 1;
			}
			((MIDlet)skate).getAppProperty("MoreGames_WAP_URI");
			if (lowerCase.equals("wap")) {
				return 0;
			}
			if (lowerCase.equals("wapstatic")) {
				return 1;
			}
			return 2;
		}
		return 0;
	}

	public static boolean isBlocked(Element element) {
		if (element.ints[45] == 2 && element.ints[50] < 0 && (Element)element.slots[0] != null && BattleManager.isRunning((Element)element.slots[0])) {
			return true;
		}
		return false;
	}

	public static void setChildrenActive(boolean flag, Element parent) {
		int i = 0;
		Element initNewPlayer;
		for (; i < parent.ints[3]; ++i) {
			initNewPlayer = ((Element[]) parent.slots[0])[i];
			if ((Element) initNewPlayer.slots[0] != null) {
				setVisibleFlag2(flag, (Element) initNewPlayer.slots[0]);
			}
		}
	}

	private static int getMoveResult(int ctrl, int step, Element skate) {
		switch (ctrl) {
		default:
			return BattleManager.getSelection((Element) skate.slots[3]);

		case 5: // '\005'
		case 2: // '\002'
		case 7: // '\007'
			return stepIndex(step, false, (Element) skate.slots[3]);

		case 3: // '\003'
		case 4: // '\004'
		case 6: // '\006'
			return stepIndex(step, true, (Element) skate.slots[3]);
		}
	}

	private static String detectLocale(String languages[], Skate skate)
	{
		String locale = System.getProperty("microedition.locale");
		// A platform without a locale property yields the marker string "fail" rather than null.
		if(locale == null) {
			return "fail";
		}
		int chineseCount = 0;
		int i = 0;
		while(i < languages.length) {
			System.out.println(languages[i]);
			if((languages[i].equals("sc")) || (languages[i].equals("tc"))) {
				++chineseCount;
			}

			++i;
		}

		String result;
		// The Chinese variants are chosen only when both "sc" and "tc" style entries exist;
		// otherwise the first two letters of the locale are used, e.g. "en-US" gives "en".
		if((chineseCount > 1) && locale.equals("zh-CN")) {
			result = "sc";
		}
		else if((chineseCount > 1) && locale.equals("zh-HK")) {
			result = "tc";
		}
		else {
			result = locale.substring(0, 2);
		}

		return result;

	}

	public static void applyClip(Element element) {
		switch(element.tag) {
		case 3: {
			((Graphics)element.slots[7]).setClip(element.count, element.dirty, element.extra, element.mode);
			return;
		}
		}

	}

	private static int scale(int value, Element element) {
		// Fixed-point scale with 1024 as one: a factor of 512 halves the value, e.g. 512 * 300 >>
		// 10 = 150.
		return (element.ints[49] * value) >> 10;
	}

	private static void loadImageData(byte[] data, byte[] item_data, Element element) {
		// Length excludes the trailing 4 bytes of the item data; it is stored big-endian at
		// offsets 35..36 ahead of the chunk tag at 37, and the item bytes are copied from offset
		// 41 onwards. `data` must be at least 41 + item length bytes long.
		int length = item_data.length - 4;
		data[33] = 0;
		data[34] = 0;
		data[35] = (byte) (length >>> 8);
		data[36] = (byte) (length & 0xff);
		BattleManager.putString("\u504c\u5445", data, 37);
		System.arraycopy(item_data, 0, data, 41, item_data.length);
		// Image width and height are cached on the element so that later layout does not need the
		// Image.
		Image image = Image.createImage(data, 0, data.length);
		element.flag = (short) image.getWidth();
		element.active = (short) image.getHeight();
		element.slots[1] = image;
	}

	private static int remainingCapacity(Element skate) {

		return skate.ints[34] - computeOffset(skate.ints[33], (Element) skate.slots[0] );
	}

	public static int getTableValue(Element table, byte char_code, boolean check_b1, boolean check_b2, boolean check_b3, Element skate) {
		short[] tbl_data = (short[]) table.slots[1];
		int index = lookupIndex(char_code, skate);
		int result = 0;
		// Code -1 and newline (10) never contribute width, nor do unmapped codes.
		if (char_code != -1 && char_code != 10 && index != 255) {
			// Each glyph owns 8 shorts in the table, so glyph 3 starts at short 24.
			int idx = index << 3;
			if (check_b2 && check_b3) {
				result = tbl_data[idx + 2];
			}
			else {
				result = tbl_data[idx + 6];
			}

			if (!check_b1) {
				result += tbl_data[idx + 4];
			}
		}
		return result;
	}

	public static boolean isTimeToFire(int now, int kind, Element skate) {
		int start = 0;
		int minimum = 0;
		int period = 0;
		switch (kind) {
		case 0:
			start = skate.ints[28];
			minimum = 4;
			period = 2;
			break;

		case 1:
			start = skate.ints[19];
			minimum = 200;
			period = 100;
			break;
		}
		// Fires once `now` has reached `minimum` and a full `period` has passed since the phase of
		// `start` relative to `minimum`; e.g. kind 1, start 250, now 300: (250-200)%100 = 50, plus
		// 50 elapsed = 100 >= 100, so true.
		if ((start - minimum) % period + (now - start) >= period && now >= minimum)
			return true;
		return false;
	}

	private static int lookupIndex(byte charCode, Element skate) {
		// Maps a character code into the table range: with first code 32 and count 95, code 65
		// gives offset 33 and reads entry 36. Codes outside the range yield 255, meaning no glyph.
		short offset = (short) ((charCode & 255) - (((short[]) skate.slots[1])[1]&255));
		if (offset >= 0 && offset < (((short[]) skate.slots[1])[2] & 255)) {
			return ((short[]) skate.slots[1])[3 + offset] & 255;
		}
		return 255;
	}

	public static void exitApp(Skate skate)
	{
		skate.exiting = true;
		// State is saved before resources are disposed and the midlet is destroyed, since nothing
		// runs after notifyDestroyed.
		saveState(BattleManager.gameData);
		Element menuState = getMenuState();
		for (int i = 0; i < 1; i++) {
			BattleManager.dispose(((Element[])menuState.slots[0])[0]);
		}
		System.gc();
		if (skate.openUrlOnExit) {
			try {
				// Failure to open the exit link must not stop shutdown, so exceptions are ignored.
				skate.platformRequest(skate.exitUrl);
			} catch (Exception exception) {
			}
		}
		skate.notifyDestroyed();
	}

	private static void resetAll2(Element skate) {
		resetSelection(null, false, skate);
		setFlag(false, skate);
		setVisibleFlag(true, true, skate);
		resetTimer(skate);
		skate.ints[31] = 2;
		skate.ints[30] = 0;
	}

	public static void updateTarget(Element source, Element holder) {
		if ((Element) holder.slots[11] != null) {
			Element child = BattleManager.getChild(0, (Element)holder.slots[11]);
			boolean visible;
			if (source != null) {
				visible = true;
			}
			else {
				visible = false;
			}

			setVisibleFlag2(visible, child);
			if (source != null) {
				attachTo(source, child);
			}
		}

	}

	private static void sendShort(short shortInt, Element element) {
		((byte[])element.slots[1])[0] = (byte)(255 & shortInt >> 8);
		((byte[])element.slots[1])[1] = (byte)(255 & shortInt);
		BattleManager.sendBytes(((byte[])element.slots[1]), 2, element);
	}

	public static short randomRange(short min, short max) {
		if (max == min) {
			return min;
		}
		else {
			// Linear congruential step on the shared seed in `globals.ints[0]`; bits 16..30 give
			// 0..32767, reduced modulo the inclusive span, so min 0, max 1 yields 0 or 1. The seed
			// advances on every call except when min equals max.
			return (short) (min + ((BattleManager.globals.ints[0] = 214013 * BattleManager.globals.ints[0] + 2531011) >> 16 & 32767) % (max - min + 1));
		}
	}

	public static int countActive(Element skate) {
		int i = 0;
		for (int i1 = 0; i1 < skate.ints[3]; i1++) {
			if (((Element[]) skate.slots[0])[i1].active != 0)
				i++;
		}

		return i;
	}

	public static int popStack(Element skate) {
		// Reads the top of the int stack, marks that cell -1, then decrements the top index; the
		// caller must not pop an empty stack, since a negative top index throws.
		int i = ((int[]) skate.slots[9])[skate.ints[14]];
		((int[]) skate.slots[9])[skate.ints[14]--] = -1;
		return i;
	}

	private static void setDirection(Element skate) {
		skate.ints[8] = skate.ints[7] + skate.ints[9];
		if (randomRange((short) 0, (short) 1) == 0)
			skate.ints[6] = -1;
		else
			skate.ints[6] = 1;
	}

	public static void releaseSlot(int slot, Element skate) {
		Element sound = ((Element[]) skate.slots[12])[slot];
		if (sound != null) {
			// The sound is stopped if it is still active, and the slot is always cleared.
			if (isFinished(sound) || BattleManager.isPlaying(sound)) {
				BattleManager.stop(sound);
			}

			( (Element[]) skate.slots[12])[slot] = null;
		}
	}

	public static short getPosition(Element elem) {
		switch(elem.tag) {
		case 17: {

			return  (short) (elem.mode - elem.shorts[0]);
		}
		default: {
			return  elem.ready;
		}
		}

	}

	public static Element getDisplayState() {
		if ((Element) BattleManager.globals.slots[3] == null) {
			BattleManager.globals.slots[3] = new Element(35);
		}
		return (Element) BattleManager.globals.slots[3];
	}

	public static Element getMenuState() {
		if ((Element) BattleManager.globals.slots[2] == null) {
			BattleManager.globals.slots[2] = new Element(42);
		}
		return (Element) BattleManager.globals.slots[2];
	}

	public static Element cloneFromData(Element item_data, Element template) {
		byte[] data = (byte[]) item_data.slots[0];
		Element clone = new Element((byte[]) template.slots[0]);
		loadInto(data, clone);
		return clone;
	}

	private static boolean isIdle(Element item) {
		if (item.ints[48] == 14 || item.ints[48] == 17) {
			return false;
		}
		else {
			if ((item.ints[45] != 0) && (item.ints[45] != 7)) {
				return false;
			}
			return true;
		}
	}

	private static byte[] readBytes(int len, Element skate) {
		byte index[] = new byte[len];
		BattleManager.read(index, 0, len, (Element) skate.slots[1]);
		return index;

	}

	private static void setPaused(boolean muted, Element target) {
		// The event is sent only on a real change, so repeated calls with the same value are
		// silent.
		if ((muted ? 1 : 0) != target.shorts[0]) {
			target.shorts[0] = (short) (muted ? 1 : 0);
			if (muted) {
				muted = true;
			}
			else {
				muted = false;
			}
			propagateEvent(target, -127, (muted ? 1 : 0), target);
		}

	}

	public static void drawAtOffset(short x, short y, short width, short height, Element skate) {
		BattleManager.drawRect((short) (x + BattleManager.getOffsetX(skate)), (short) (y + skate.level), width, height, skate);
	}

	private static int getTimeScale(Element elem) {
		switch(elem.tag) {
		case 18: {

			return  elem.ints[49];
		}
		default: {
			// Recurses up slots[6] until a tag 18 element is found; the chain must contain one.
			return  getTimeScale((Element) elem.slots[6]);
		}
		}

	}

	public static byte[] accessRecord(Element elem, byte[] data, int record_length, boolean create_flag) {
		String s = BattleManager.getStoreName(elem);
		if (create_flag) {
			try {
				// Writing always replaces the whole store: it is deleted first so that exactly one
				// record remains. A missing store on delete is ignored.
				RecordStore.deleteRecordStore(s);
			}
			catch(Throwable dummy) {}
		}

		RecordStore record_store = null;
		try {
			record_store = RecordStore.openRecordStore(s, create_flag);
			if (create_flag) {
				// -1 means store the whole array.
				int data_length = record_length == -1 ? data.length : record_length;
				record_store.addRecord(data, 0, data_length);

			}
			else {
				// Reads the newest record, whose id is one below the next id to be assigned. Any
				// failure leaves the passed-in data unchanged and returns it.
				data = record_store.getRecord(record_store.getNextRecordID() - 1);
			}
		}
		catch (Throwable ex) {}

		try {
			if (record_store!= null) {
				record_store.closeRecordStore();
			}
		}
		catch (Throwable tex) {
		}

		return data;

	}

	public static void setFlagBits(int kind, Element skate) {
		if (kind == 0) {
			skate.ints[24] |= 4;
		}
		if(kind == 1) {
			skate.ints[24] |= 2;
		}
	}

	public static int countOpen(Element skate) {
		int open = 0;
		// Checks a fixed 44 entries; slots[2] must hold at least that many.
		for (int i1 = 0; i1 < 44; i1++) {
			if (((Element[]) skate.slots[2])[i1].flag != 0)
				open++;
		}

		return open;
	}

	public static void setMuted(boolean muted, Element target) {
		if ((muted ? 1 : 0) != target.phase) {
			target.phase = (short) (muted ? 1 : 0);
			if (muted) {
				muted = true;
			}
			else {
				muted = false;
			}
			propagateEvent(target, -125, (muted ? 1 : 0), target);
		}
	}

	private static void sendPair(Element source, boolean flag, Element skate) {
		short posXY[] = new short[2];
		computePosition(posXY, source, flag, skate);
		BattleManager.sendPosition(posXY[0], posXY[1], skate);
	}

	public static byte popByte(Element skate) {
		// The byte stack holds two-byte entries; the cursor drops by 2 and the second byte of the
		// removed entry is returned.
		skate.ints[5] -= 2;
		return ((byte[])skate.slots[9])[skate.ints[5] + 1];
	}

	private static short getAbsolutePos(Element item) {
		Element parent = (Element) item.slots[1];
		if (parent != null) {
			// Absolute position adds each ancestor's position less its scroll, recursively up to
			// the root.
			return (short) (item.mode + getAbsolutePos(parent) - BattleManager.getScroll(parent));
		}

		return item.mode;
	}

	public static int getDirection(Element elem) {
		switch(elem.tag) {
		case 57: {
			return elem.ints[1];
		}
		default: {
			return elem.ints[6];
		}
		}
	}

	public static void reset(Element skate) {
		skate.active = 1;
		skate.index = -1;
		skate.slots[4] = null;
		skate.offset = 1;
	}

	private static short[] readShorts(int count, Element skate) {
		short shorts[] = new short[count];
		for (int i = 0; i < count; i++) {
			shorts[i] = BattleManager.nextShort(skate);
		}
		return shorts;
	}

	public static void readNextByte(Element element) {
		sendShort(((byte[])element.slots[8])[element.ints[3]++], element);
	}

	public static int getTotalLength(Element skate) {
		return skate.ints[5] + skate.ints[4];
	}

	private static void copyInts(int to, int from, Element skate) {
		for (int i = 0; i < 4; i++) {
			((int[]) (skate.slots[1]))[to + i] = ((int[]) (skate.slots[1]))[from + i];
		}
	}

	public static Object getObject(int index, Element skate) {
		if (index == -1) {
			// -1 takes the next object at the cursor and advances it.
			index = skate.ints[1]++;
		}
		return ((Object[]) skate.slots[3])[index];
	}

	public static int clampIndex(int index, short dims[]) {

		// Out-of-range indices clamp to the nearest end, or wrap to the opposite end when dims[5]
		// is nonzero. With 5 entries, -1 gives 0 (clamp) or 4 (wrap), and 7 gives 4 (clamp) or 0
		// (wrap).
		short max_val = dims[0];
		if (index < 0) {
			int wrapped = 0;
			if (dims[5] != 0) {
				wrapped = max_val - 1;
			}
			index = wrapped;
		}
		else if (index >= max_val) {
			int wrapped = max_val - 1;
			if (dims[5] != 0) {
				wrapped = 0;
			}
			index = wrapped;
		}
		return index;
	}

	public static boolean hasChildren(Element element) {
		// Only the first child's count is checked.
		if (((Element[]) element.slots[2])[0].ints[3] > 0) {
			return true;
		}
		return false;
	}

	private static void decreaseClamped(int amount, Element element) {
		// Subtracts without going below zero: 3 minus 5 gives 0.
		int remaining = (element.ints[47] < amount ? 0 : element.ints[47] - amount);
		element.ints[47] = remaining;
	}

	public static void toggleDirection(Element skate) {
		skate.ints[17] = (skate.ints[17] == -1 ? 1 : -1);
	}

	public static void setFastMode(boolean f, Element element) {
		element.shorts[3] = (short) (f ? 1 : 0);
		if (element.shorts[3] != 0) {
			element.ints[10] = 7000;
		}

	}

	public static int getSpeed(Element skate) {
		switch (skate.ints[4]) {
		default: {
			return 20 * 105;
		}
		case 1: break;
		case 0: break;
		}
		return 20 * 105;
	}

	public static boolean isInMenuState(Element skate) {
		if (skate.ints[45] == 5 || skate.ints[45] == 3 || skate.ints[45] == 6) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Moves the cursor in ints[7] back (ch true) or forward by `elapsed`; returns -1 when the
	 * result leaves 0..ints[23]-1, so callers must treat -1 as no move.
	 */
	private static int stepIndex(int elapsed, boolean ch, Element skate) {
		if (ch) {
			elapsed = skate.ints[7] - elapsed;
		}
		else {
			elapsed = skate.ints[7] + elapsed;
		}

		if (elapsed < skate.ints[23] && elapsed >= 0) {
			return elapsed;
		}
		else {
			return -1;
		}
	}

	public static void setCursor(int cursor, Element element) {
		element.ints[1] = cursor >> 0;
	}

	public static void setValueAt(int index, int value, Element element) {
		element.ints[1] = 0;
		((short[]) element.slots[7])[index] = (short) value;
	}

}
