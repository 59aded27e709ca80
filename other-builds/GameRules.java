import com.nokia.mid.sound.Sound;
import java.io.InputStream;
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

    // Writes the decimal digits of value right-aligned before a terminating zero at index 15;
    // returns the index of the first character.
    public static int writeDecimal(byte[] buffer, int value) {
        int pos = 15;
        boolean negative = false;
        if (value < 0) {
            negative = true;
            value = -value;
        }
        buffer[pos] = 0;
        do {
            buffer[--pos] = (byte) ('0' + value % 10);
            value /= 10;
        } while (value != 0);
        if (negative) {
            buffer[--pos] = '-';
        }
        return pos;
    }

    public static boolean isActive2(Element e) {
        Element owner = BattleManager.getOwner(e);
        return owner != null && owner.mode != 0;
    }

    public static void applyToChildren(Element script, Element parent) {
        for (Element child = (Element) parent.slots[3]; child != null; child = (Element) child.slots[0]) {
            if (BattleManager.isVisible(child)) {
                BattleManager.applyEffect(script, child);
            }
        }
    }

    public static void clearIfIndex(int index, Element s) {
        for (int i = 0; i < 1; i++) {
            if (((int[]) s.slots[5])[0] == index) {
                BattleManager.resetSlot(0, s);
            }
        }
    }

    public static short[] getBounds(Element script) {
        return BattleManager.computeRect(script.mode, script.count, script.dirty, script.flag);
    }

    public static void setPosition(short x, short y, Element s) {
        BattleManager.invalidate(s);
        s.mode = x;
        s.count = y;
        BattleManager.refresh(s);
        BattleManager.invalidate(s);
    }

    private static void copyString(byte[] dst, byte[] src, int dstIdx, int srcIdx, int maxLen) {
        for (int i = 0; i < maxLen; i++) {
            dst[dstIdx + i] = src[srcIdx + i];
            if (src[srcIdx + i] == 0) {
                break;
            }
        }
    }

    public static boolean overlaps(short x1, short y1, short w1, short h1, short x2, short y2, short w2, short h2) {
        return x2 + w2 >= x1 && y2 + h2 >= y1 && x1 + w1 >= x2 && y1 + h1 >= y2;
    }

    public static int mapIndex(int index, Element script) {
        if (((short[]) script.slots[7])[index] != 0) {
            index = ((short[]) script.slots[7])[index];
        }
        return index;
    }

    private static void setOffset(short x, short y, Element target) {
        ((int[]) target.slots[1])[4] = x;
        ((int[]) target.slots[1])[5] = y;
    }

    public static void init(Element form) {
        form.active = 1;
        form.slots[4] = new int[1];
    }

    private static void clearKeyStates(Element script) {
        BattleManager.releaseSlot(47, script);
        BattleManager.releaseSlot(44, script);
        BattleManager.releaseSlot(45, script);
        BattleManager.releaseSlot(46, script);
    }

    public static boolean isValidKind(int kind) {
        return 2 == kind || 3 == kind || 4 == kind || 5 == kind || 6 == kind || 7 == kind || 8 == kind || 9 == kind || 10 == kind || 11 == kind || 12 == kind || 12 == kind;
    }

    public static void resetTimer(Element script) {
        if (script.ints[16] != 0) {
            script.ints[16] = 0;
            setMenuState(0, script);
        }
    }

    public static Element createChild(int flag, Element parent) {
        Element e = new Element(8);
        e.slots[0] = parent;
        e.flag = (short) flag;
        return e;
    }

    public static void clipAndDraw(Element dc, Element src, short x,
            short y, short w, short h, short clipX, short clipY) {
        if (x > -w && x < 208 && y > -h && y < 208) {
            drawClipped(dc, src, x, y, w, h, clipX, clipY);
        }
    }

    public static Element createFrame(int atlas, boolean pingPong, int cellW, int cellH, int sub, Element scheduler) {
        return BattleManager.createFrame(atlas, pingPong, cellW, cellH, sub, 85, scheduler);
    }

    public static void setRect(short x, short y, short w, short h, Element target) {
        int[] rects = (int[]) target.slots[1];
        rects[4] = x;
        rects[5] = y;
        rects[6] = w;
        rects[7] = h;
    }

    public static boolean isTouchActive(Element script) {
        return (script.ints[47] > 0) && (script.level != 0);
    }

    public static boolean isFinished(Element script) {
        return ((byte) script.active) == 6;
    }

    public static void setMode(int mode, Element script) {
        if (script.ints[29] != 0) {
            script.ints[29] = mode;
        }
    }

    public static void setPhase(int phase, Element script) {
        script.ints[45] = phase;
        if (phase != 2) {
            script.ints[10] = 0;
        }
    }

    public static Element createFrameAt(int atlas, boolean pingPong, int x, int y, Element scheduler) {
        return createFrame(atlas, pingPong, x, y, 85, scheduler);
    }

    public static short getRectBottom(int index, Element script) {
        return ((short[]) script.slots[1])[(index << 3) + 7];
    }

    public static short getRectRight(int index, Element script) {
        return ((short[]) script.slots[1])[(index << 3) + 6];
    }

    public static boolean hasElement(int index) {
        if (BattleManager.screens.size() <= index) {
            return false;
        }
        if (index < 0) {
            return false;
        }
        if (BattleManager.screens.elementAt(index) == null) {
            return false;
        }
        return true;
    }

    public static void setFlag(boolean value, Element script) {
        script.count = (short) (value ? 1 : 0);
        updateTextColor(script);
    }

    private static int bitCount(int bits) {
        int count = 0;
        for (int i = 0; i < 32; i++) {
            if ((bits & 1 << i) != 0) {
                count++;
            }
        }
        return count;
    }

    public static Element fromByte(byte b) {
        return new Element(new byte[]{b, '\u0000'});
    }

    public static short[] getFrameData(Element script) {
        return makePair(getAbsolutePos(script), BattleManager.isTouchActive(script));
    }

    public static void showFrame(int playId, Element form) {
        setPage(playId, false, form);
    }

    private static Image getImage(Element script) {
        return (Image) script.slots[1];
    }

    private static int decayToward(int value, int numerator, int target) {
        if (value > target) {
            value -= value * numerator / 100;
        }
        if (value < target) {
            value = target;
        }
        return value;
    }

    public static void setVisibleFlag(boolean visible, Element script) {
        updateVisibility(visible, false, script);
    }

    public static void dispatch(int command, Element s) {
        BattleManager.sendCommand((byte) command, (Element) s.slots[10]);
    }

    public static boolean isSameOrAncestor(byte child, byte ancestor) {
        byte[] parents = BattleManager.parents;
        while (child != ancestor) {
            if (child == -1) {
                return false;
            }
            child = parents[child];
        }
        return true;
    }

    public static void resetAll(Element script) {
        for (int i = 0; i < 1; i++) {
            BattleManager.resetSlot(0, script);
        }
    }

    public static void allocateRects(Element target) {
        target.slots[1] = new int[12];
    }

    public static int getState(Element concept) {
        return (byte) concept.active;
    }

    public static boolean hasFlagsSet(Element script) {
        return (script.ints[3] & 0x0C) != 0;
    }

    public static short[] makePair(short a, short b) {
        return new short[]{a, b};
    }

    public static short getHandle(Element script) {
        return BattleManager.readHandle(script);
    }

    public static boolean hasCounter(Element script) {
        return script.ints[12] > 0;
    }

    public static int mapKeyToIndex(int key) {
        switch (key) {
            case 24:
                return 5;
            case 25:
                return 3;
            case 26:
                return 4;
            case 27:
                return 8;
            case 28:
                return 7;
            default:
                return 1;
        }
    }

    public static boolean isPressed(Element script) {
        return script.ints[47] > 0;
    }

    private static boolean isOverLimit(Element script) {
        return script.ints[2] >= 500;
    }

    public static short getY(Element script) {
        return script.count;
    }

    public static short getType(Element script) {
        return script.active;
    }

    private static boolean isIdle2(Element script) {
        return script.ints[31] == 0;
    }

    public static short getX(Element script) {
        return script.mode;
    }

    public static boolean hasTimer(Element script) {
        return script.ints[2] > 0;
    }

    public static boolean isSpecialKey(int key) {
        return key == 19
                || key == 15
                || key == 16
                || key == 13
                || key == 18;
    }

    public static boolean isDirectionKey(int key) {
        return key == 4
                || key == 5
                || key == 7
                || key == 2;
    }


    /**
     * Advances one element by one frame. time is an absolute clock in the same units as delta;
     * delta is the frame step. Behaviour is chosen by the low byte of the tag, so tags that differ
     * only above the low eight bits share a branch. Child elements are advanced by calling this
     * method again with their own tag, and a call with time and delta both zero snaps a child to
     * the value just written into it without moving it forward.
     */
    public static void update(int time, int delta, Element elem) {
        switch ((byte) elem.tag) {
            case 0:
            case 16:
            case 26:
            case 37:
            case 51:
            case 59:
            case 63:
            case 66:
            case 67:
            case 76:
            case 87:
            case 91:
                // A negative step does nothing for these screens, and a step above 1000 is dropped
                // whole rather than clamped, so a long stall never turns into one big jump.
                if (delta >= 0) {
                    if (delta > 1000) {
                        return;
                    }
                    // A pause request on the holder in slots[12] is handled before any game logic.
                    // The first frame shows the overlay and sets engaged. The next frame, if the
                    // request is still set, resumes and clears both fields. Each frame returns
                    // early, so nothing else advances while the request is pending.
                    if (((Element) ((Element) elem.slots[12]).slots[14]).flags[0] != 0) {
                        if (((Element) ((Element) elem.slots[12]).slots[14]).engaged != 0) {
                            resumeGame((Element) elem.slots[12]);
                            ((Element) ((Element) elem.slots[12]).slots[14]).flags[0] = 0;
                            if (Game.isPlaying(elem)) {
                                Game.showOverlay(false, (Element) elem.slots[12]);
                            }
                            ((Element) ((Element) elem.slots[12]).slots[14]).engaged = 0;
                            return;
                        }
                        ((Element) Game.root.slots[1]).flags[4] = 1;
                        Game.showOverlay(true, (Element) elem.slots[12]);
                        ((Element) ((Element) elem.slots[12]).slots[14]).engaged = 1;
                        return;
                    }
                    // A queued command in ints[0] goes out only every second frame. ints[1] counts
                    // frames and is reset to zero when it fires, so the command runs on frames 2,
                    // 4, 6 and so on while ints[0] stays non-zero.
                    if (elem.ints[0] != 0) {
                        int[] values = elem.ints;
                        int ticks = elem.ints[1] + 1;
                        values[1] = ticks;
                        if (ticks >= 2) {
                            elem.ints[1] = 0;
                            Game.applyCommand(elem.ints[0], elem);
                            return;
                        }
                    } else if (Game.isPlaying(elem)) {
                        byte tag = (byte) elem.tag;
                        if (tag != 0) {
                            if (tag != 87) {
                                if (tag != 37) {
                                    if (tag != 63) {
                                        return;
                                    }
                                    // ints[3] builds up elapsed time. Once it passes 10000 the
                                    // session ends and the state is reset. Within the window from
                                    // 1 up to ints[5], the bar in slots[16] moves by ints[6] /
                                    // ints[4]; ints[4] must be positive for this, which keeps the
                                    // division from being by zero.
                                    elem.ints[3] = elem.ints[3] + delta;
                                    if (elem.ints[3] > 10000) {
                                        Game.setState(0);
                                        Game.reset();
                                        endSession(Game.skate);
                                        return;
                                    }
                                    // ints[6] drops by delta each frame and is then divided by
                                    // ints[4] to give the bar's y. For example, ints[6] = 3000 and
                                    // ints[4] = 10 put the bar at 300; a frame of 50 lowers
                                    // ints[6] to 2950 and the bar to 295.
                                    if (elem.ints[4] > 0 && elem.ints[3] > 0 && elem.ints[3] <= elem.ints[5]) {
                                        elem.ints[6] = elem.ints[6] - delta;
                                        Element bar = (Element) elem.slots[16];
                                        setPosition(getX((Element) elem.slots[16]), (short) (elem.ints[6] / elem.ints[4]), bar);
                                        return;
                                    }
                                } else {
                                    // This screen moves on once flags[1] is set or once the time
                                    // built up in ints[3] reaches the limit held in ints[4].
                                    elem.ints[3] = elem.ints[3] + delta;
                                    if (elem.flags[1] != 0 || elem.ints[3] >= elem.ints[4]) {
                                        advanceScreen((Element) elem.slots[12]);
                                        return;
                                    }
                                }
                            } else {
                                // the frame step is capped at 250
                                int step = delta;
                                if (delta > 250) {
                                    step = 250;
                                }
                                // When ints[11] of the body is 1, it is moved to 2 before screen 7
                                // opens. That makes the open happen only once, and the rest of
                                // this frame is skipped.
                                if (((Element) elem.slots[20]).ints[11] == 1) {
                                    ((Element) elem.slots[20]).ints[11] = 2;
                                    openScreen((byte) 7, (Element) elem.slots[12]);
                                    return;
                                }
                                // These are only pre-round steps: the rider in slots[21] must not
                                // have finished, and the board in slots[17] must have something in
                                // slots[4]. While slots[18] holds a mount, all further work in
                                // this frame is skipped.
                                if (((Element) elem.slots[21]).finished == 0 && (Element) ((Element) elem.slots[17]).slots[4] != null) {
                                    ((Element) elem.slots[12]).flags[4] = 0;
                                    if ((Element) elem.slots[18] != null) {
                                        return;
                                    }
                                    refreshHud(elem);
                                    if (((Element) elem.slots[20]).started == 0) {
                                        if (!Game.isReady((Element) elem.slots[20])) {
                                            ((Element) elem.slots[20]).flags[1] = 0;
                                            Game.assignTarget(null, elem);
                                            setMode(0, elem);
                                            // A negative ints[5] acts as a delay before start,
                                            // counted up by the capped step. The launch waits
                                            // until the delay reaches zero and canStart allows it;
                                            // ints[5] is then set back to zero.
                                            if (elem.ints[5] < 0) {
                                                elem.ints[5] = elem.ints[5] + step;
                                                return;
                                            }
                                            if (!canStart((Element) elem.slots[21])) {
                                                return;
                                            }
                                            elem.ints[5] = 0;
                                            launch(true, true, (Element) elem.slots[21]);
                                            ((Element) elem.slots[20]).ints[21] = ((Element) elem.slots[20]).ints[15];
                                            Game.postEvent(0, elem);
                                        } else if (((Element) elem.slots[20]).flags[1] != 0 && ((Element) elem.slots[20]).flags[4] == 0) {
                                            ((Element) elem.slots[20]).flags[1] = 0;
                                            Game.postEvent(1, elem);
                                        }
                                    }
                                }
                                // This block runs once the rider has finished or the board has
                                // nothing in slots[4]. It restores the view that flags[3] saved,
                                // and it keeps the overlay only while the pause element is still
                                // engaged.
                                riderCheck: {
                                    if (((Element) elem.slots[21]).finished == 0) {
                                        int attached;
                                        if ((Element) ((Element) elem.slots[17]).slots[4] != null) {
                                            attached = 1;
                                        } else {
                                            attached = 0;
                                        }
                                        if (attached != 0) {
                                            break riderCheck;
                                        }
                                    }
                                    if (elem.flags[3] != 0) {
                                        Game.restoreView(elem);
                                        if (((Element) ((Element) elem.slots[12]).slots[14]).engaged == 0) {
                                            Game.showOverlay(false, (Element) elem.slots[12]);
                                        }
                                        elem.flags[3] = 0;
                                        refreshHud(elem);
                                    }
                                    // Once the body has started, any mount left in slots[18] is
                                    // taken off. The idle update runs only when no mount remains.
                                    if ((Element) elem.slots[18] != null && ((Element) elem.slots[20]).started != 0) {
                                        detach(elem);
                                    }
                                    int mounted;
                                    if ((Element) elem.slots[18] != null) {
                                        mounted = 1;
                                    } else {
                                        mounted = 0;
                                    }
                                    if (mounted == 0) {
                                        Game.updateIdle((Element) elem.slots[20]);
                                    }
                                }
                                // Both the finished flag and the settled state are captured before
                                // the physics step. Later code compares them with their new values
                                // to notice a recovery (finished going to zero) and a first
                                // settle.
                                short wasFinished = ((Element) elem.slots[20]).finished;
                                boolean wasSettled = Game.isSettled((Element) elem.slots[20]);
                                Element body = (Element) elem.slots[20];
                                // elapsed holds the capped step for the body timers further down,
                                // because remaining is used up by the rider loop.
                                int elapsed = step;
                                if (!Game.isIdle(body) && body.flags[5] == 0) {
                                    Element rider = (Element) body.slots[5];
                                    int remaining = step;
                                    // The capped step is spent over as many state passes as
                                    // needed. A state can use only part of it, for example by
                                    // stopping at a segment end or on landing, and the next pass
                                    // in the new state in ints[45] gets what is left. The loop
                                    // ends when the time is used up or the rider finishes.
                                    while (remaining > 0 && rider.finished == 0) {
                                        switch (rider.ints[45]) {
                                            case 0:
                                            case 1:
                                                {
                                                    int available = remaining;
                                                    int used = remaining;
                                                    if (Game.isCoasting(rider)) {
                                                        // While coasting, ints[39] is drained first. If it
                                                        // does not cover the time, this pass ends and the
                                                        // overflow carries to the next pass; for example,
                                                        // ints[39] = 30 with 50 remaining leaves -20, so 20
                                                        // carries over. Once ints[39] is negative, coasting
                                                        // is expected to have ended, or the loop would spin
                                                        // again.
                                                        rider.ints[39] = rider.ints[39] - remaining;
                                                        if (rider.ints[39] >= 0) {
                                                            remaining = 0;
                                                            break;
                                                        }
                                                        remaining = -rider.ints[39];
                                                        break;
                                                    }
                                                    // With ints[49] set, movement stops at the end of
                                                    // the current segment. used is cut to the time it
                                                    // takes to cover the remaining distance, and the
                                                    // edge callback fires. The leftover time goes to the
                                                    // next pass.
                                                    if (rider.ints[49] != 0) {
                                                        int dx = dxForTime(remaining, rider);
                                                        int maxDx = distanceToEnd(Game.getPosition(rider), rider.ints[17], rider.ints[13], (Element[]) rider.slots[2],
                                                                rider.ints[22]);
                                                        if (dx < 0) {
                                                            dx = -dx;
                                                        }
                                                        if (dx > maxDx) {
                                                            used = timeForDx(maxDx, rider);
                                                            Game.onEdgeReached(rider);
                                                        }
                                                    }
                                                    // The ints[30] timer counts down only while ints[31]
                                                    // is zero, and the expiry callback fires only if the
                                                    // rider has not started.
                                                    if (rider.ints[31] == 0) {
                                                        rider.ints[30] = rider.ints[30] - used;
                                                        if (rider.ints[30] <= 0 && rider.started == 0) {
                                                            Game.onTimerExpired(rider);
                                                        }
                                                    }
                                                    if (rider.ints[16] != 0) {
                                                        Game.updateEffect(used, rider);
                                                    }
                                                    int mode = rider.ints[48];
                                                    // Modes 14 and 17 fire an event at a set time. Other
                                                    // timed modes drain ints[8]. When it goes past zero,
                                                    // the overshoot is taken off used; for example,
                                                    // ints[8] = 10 with used = 25 ends at -15, so used
                                                    // becomes 10. The state then changes to 6 from state
                                                    // 1, or to 5 otherwise.
                                                    if (mode != 14 && mode != 17) {
                                                        if (Game.isTimedMode(rider.ints[48])) {
                                                            rider.ints[8] = rider.ints[8] - used;
                                                            if (rider.ints[8] <= 0) {
                                                                used -= -rider.ints[8];
                                                                if (rider.ints[45] == 1) {
                                                                    Game.changeState(6, rider);
                                                                } else {
                                                                    Game.changeState(5, rider);
                                                                }
                                                            }
                                                        }
                                                    } else if (Game.reachedTime(rider.ints[46], rider)) {
                                                        Game.fireEvent(rider);
                                                    }
                                                    // Position in ints[33] and ints[34] advances by the
                                                    // same cut-down used time. The old position is
                                                    // passed to onMoved so the holder can work out the
                                                    // change.
                                                    int oldX = rider.ints[33];
                                                    int oldY = rider.ints[34];
                                                    int newX = oldX + dxForTime(used, rider);
                                                    rider.ints[33] = newX;
                                                    int newY = oldY + dyForTime(used, rider);
                                                    rider.ints[34] = newY;
                                                    Game.onMoved(oldX, oldY, (Element) rider.slots[3]);
                                                    rider.ints[46] = rider.ints[46] + used;
                                                    if (Game.isCountingDown(rider)) {
                                                        rider.ints[38] = rider.ints[38] - used;
                                                    }
                                                    Game.updateAnimation(rider);
                                                    tickBody(used, rider);
                                                    // Whatever used did not take is handed back to the
                                                    // loop.
                                                    remaining = available - used;
                                                    break;
                                                }
                                            case 2:
                                                {
                                                    int available = remaining;
                                                    int used = remaining;
                                                    if (rider.ints[49] != 0) {
                                                        int dx = dxForTime(remaining, rider);
                                                        int maxDx = distanceToEnd(Game.getPosition(rider), rider.ints[17], rider.ints[13], (Element[]) rider.slots[2],
                                                                rider.ints[22]);
                                                        if (dx < 0) {
                                                            dx = -dx;
                                                        }
                                                        if (dx > maxDx) {
                                                            used = timeForDx(maxDx, rider);
                                                            Game.onEdgeReached(rider);
                                                        }
                                                    }
                                                    // Airborne: gravity is applied to the vertical speed
                                                    // before the fall distance for this time is taken.
                                                    // gap is the surface y at the rider's x minus the
                                                    // current y.
                                                    applyGravity(used, rider);
                                                    int dy = dyForTime(used, rider);
                                                    int moveY = dy;
                                                    int gap = surfaceYAt(rider.ints[33], (Element) rider.slots[0]) - rider.ints[34];
                                                    // Landing happens while falling (ints[50] negative)
                                                    // once the fall would reach the surface. If the
                                                    // rider is already below the surface, used is cut to
                                                    // the time needed to cover gap, and the vertical
                                                    // move is clamped so the rider sits on the surface.
                                                    if (rider.ints[50] < 0 && dy < gap) {
                                                        if (gap < 0) {
                                                            used = Game.timeForDistance(gap, rider);
                                                        }
                                                        rider.ints[46] = rider.ints[46] + used;
                                                        moveY = gap;
                                                        stepAnimation(rider);
                                                        if (rider.ints[48] == 11 || rider.ints[48] == 12 || rider.ints[48] == 18) {
                                                            touchSurface((Element) rider.slots[0], true, rider);
                                                        }
                                                        // A clean landing needs mode 0 and ints[3] at least
                                                        // ints[2]. Failing either, the busy flag is cleared
                                                        // and the state changes to 6 when switched, or 5
                                                        // otherwise.
                                                        if (rider.ints[48] == 0 && rider.ints[3] >= rider.ints[2]) {
                                                            if (!isFailed(rider)) {
                                                                if (rider.queued != 0) {
                                                                    clearQueue(rider);
                                                                    rider.queued = 0;
                                                                }
                                                                Element surface = (Element) rider.slots[0];
                                                                if (rider.pending != 0) {
                                                                    setBusy(false, rider);
                                                                }
                                                                if (Game.isSpecialSurface((Element) rider.slots[0])) {
                                                                    if (rider.ints[43] == 1) {
                                                                        // The slide length comes from speed times a 16.16
                                                                        // fraction. 466/65536 is about 0.0071 and 583/65536
                                                                        // is about 0.0089, so a speed of 65536 gives 466 or
                                                                        // 583. An unlocked, unswitched rider gets a quarter
                                                                        // of that; any other rider gets at least 1, so the
                                                                        // slide state always has time to count.
                                                                        int slide = Game.getSpeed(rider) * 466 >> 16;
                                                                        rider.ints[40] = slide;
                                                                    } else {
                                                                        int slide = Game.getSpeed(rider) * 583 >> 16;
                                                                        rider.ints[40] = slide;
                                                                    }
                                                                    if (rider.locked == 0 && !Game.isSwitched(rider)) {
                                                                        rider.ints[40] = rider.ints[40] / 4;
                                                                    } else if (rider.ints[40] == 0) {
                                                                        rider.ints[40] = 1;
                                                                    }
                                                                    Game.startSlide(rider);
                                                                } else if (rider.locked != 0) {
                                                                    alignToSurface(rider);
                                                                    int x = rider.ints[33];
                                                                    int offset;
                                                                    if (rider.ints[17] == 1) {
                                                                        // 85197 in 16.16 is about 1.3 units. The locked
                                                                        // rider is pushed that far along its facing in
                                                                        // ints[17].
                                                                        offset = 85197;
                                                                    } else {
                                                                        offset = -85197;
                                                                    }
                                                                    rider.ints[33] = x + offset;
                                                                    Game.changeState(5, rider);
                                                                    setBusy(false, rider);
                                                                } else if (Game.isEdge(surface)) {
                                                                    if (Game.isSwitched(rider)) {
                                                                        alignToSurface(rider);
                                                                    }
                                                                    playLanding((Element) rider.slots[3]);
                                                                    onRollOff(rider);
                                                                } else if ((((Element) rider.slots[0]).ints[3] & 0x1a00) != 0) {
                                                                    Game.changeState(5, rider);
                                                                } else {
                                                                    // A plain landing starts a countdown of 417 in
                                                                    // ints[38], sets ints[31] to 2 and picks animation
                                                                    // 0. Variants 1 and 6 play their own sound in place
                                                                    // of the landing sound.
                                                                    rider.ints[38] = 417;
                                                                    rider.ints[31] = 2;
                                                                    setAnimation(0, rider);
                                                                    int variant = rider.ints[37];
                                                                    if (variant != 1 && variant != 6) {
                                                                        playLanding((Element) rider.slots[3]);
                                                                    } else {
                                                                        playVariant(rider.ints[37], rider);
                                                                    }
                                                                }
                                                                // After landing, the per-jump fields are cleared:
                                                                // variant, ints[51], pending, engaged and armed. The
                                                                // pose is reset unless the rider is in state 3 or 4.
                                                                rider.ints[37] = 0;
                                                                rider.ints[51] = 0;
                                                                rider.pending = 0;
                                                                rider.engaged = 0;
                                                                if (rider.ints[45] != 4 && rider.ints[45] != 3) {
                                                                    resetPose(rider);
                                                                }
                                                                rider.armed = 0;
                                                            }
                                                        } else {
                                                            setBusy(false, rider);
                                                            if (Game.isSwitched(rider)) {
                                                                Game.changeState(6, rider);
                                                            } else {
                                                                Game.changeState(5, rider);
                                                            }
                                                        }
                                                        // The ints[2] and ints[3] counters are cleared on
                                                        // every landing, clean or not.
                                                        rider.ints[2] = 0;
                                                        rider.ints[3] = 0;
                                                    } else {
                                                        rider.ints[46] = rider.ints[46] + used;
                                                        stepAnimation(rider);
                                                    }
                                                    int oldX = rider.ints[33];
                                                    int oldY = rider.ints[34];
                                                    // In states 3 and 4, or when a special rider has
                                                    // failed, the airborne position is not changed this
                                                    // pass.
                                                    if (rider.ints[45] != 3 && rider.ints[45] != 4
                                                            && (!isSpecial(((Element) rider.slots[3]).ints[6]) || !isFailed(rider))) {
                                                        int newX = oldX + dxForTime(used, rider);
                                                        rider.ints[33] = newX;
                                                        rider.ints[34] = oldY + moveY;
                                                    }
                                                    Game.onMoved(oldX, oldY, (Element) rider.slots[3]);
                                                    Game.updateAnimation(rider);
                                                    tickBody(used, rider);
                                                    remaining = available - used;
                                                    break;
                                                }
                                            case 3:
                                                // State 3 waits 1250 past the ints[4] delay. The
                                                // deadline goes into ints[5] on first entry; zero
                                                // there means not yet set. The whole remaining step
                                                // is used up.
                                                if (rider.ints[5] == 0) {
                                                    rider.ints[5] = rider.ints[46] + rider.ints[4] + 1250;
                                                }
                                                rider.ints[46] = rider.ints[46] + remaining;
                                                if (rider.ints[46] >= rider.ints[5]) {
                                                    rider.ints[5] = 0;
                                                    rider.ints[4] = 0;
                                                    setPhase(0, rider);
                                                    setAnimation(7, rider);
                                                    rider.pending = 0;
                                                    Game.refreshLayout((Element) rider.slots[3]);
                                                }
                                                remaining = 0;
                                                break;
                                            case 4:
                                                // State 4 is the slide from the landing code. Its
                                                // end time is set once from ints[40]; on reaching
                                                // it, the switched or plain end is used. tickBody is
                                                // called with zero because time is advanced here
                                                // without motion.
                                                if (rider.ints[41] == 0) {
                                                    rider.ints[41] = rider.ints[46] + rider.ints[40];
                                                }
                                                rider.ints[46] = rider.ints[46] + remaining;
                                                if (rider.ints[46] >= rider.ints[41]) {
                                                    rider.ints[41] = 0;
                                                    rider.ints[40] = 0;
                                                    if (Game.isSwitched(rider)) {
                                                        endSwitchedSlide(rider);
                                                    } else {
                                                        endSlide(rider);
                                                    }
                                                }
                                                tickBody(0, rider);
                                                remaining = 0;
                                                break;
                                            case 5:
                                            case 6:
                                                {
                                                    int available = remaining;
                                                    int falling = 0;
                                                    // States 5 and 6: falling means standing on an edge
                                                    // with no support on either side. below means at or
                                                    // above the surface y.
                                                    if (Game.isEdge((Element) rider.slots[0]) && !hasSupport(false, true, (Element) rider.slots[3])
                                                            && !hasSupport(true, true, (Element) rider.slots[3])) {
                                                        falling = 1;
                                                    }
                                                    int used = available;
                                                    int below;
                                                    if (rider.ints[34] <= Game.getSurfaceY((Element) rider.slots[0])) {
                                                        below = 1;
                                                    } else {
                                                        below = 0;
                                                    }
                                                    // A rider that is neither below the surface nor
                                                    // falling keeps moving, still limited by the segment
                                                    // end. With upward speed it falls and lands on the
                                                    // surface, using only the landing time. Otherwise
                                                    // its pose is reset and it moves only sideways.
                                                    if (below == 0 && falling == 0) {
                                                        if (verticalSpeed(rider) > 0) {
                                                            applyGravity(available, rider);
                                                            if (rider.ints[49] != 0) {
                                                                int dx = dxForTime(available, rider);
                                                                int maxDx = distanceToEnd(Game.getPosition(rider), rider.ints[17], rider.ints[13],
                                                                        (Element[]) rider.slots[2], rider.ints[22]);
                                                                if (dx < 0) {
                                                                    dx = -dx;
                                                                }
                                                                if (dx >= maxDx) {
                                                                    used = timeForDx(maxDx, rider);
                                                                }
                                                            }
                                                            int moveY;
                                                            int dy = moveY = dyForTime(used, rider);
                                                            int gap = surfaceYAt(rider.ints[33], (Element) rider.slots[0]) - rider.ints[34];
                                                            if (dy <= gap) {
                                                                int landTime = Game.timeForDistance(gap, rider);
                                                                used = landTime;
                                                                rider.ints[46] = landTime + rider.ints[46];
                                                                moveY = gap;
                                                            } else {
                                                                rider.ints[46] = rider.ints[46] + used;
                                                            }
                                                            rider.ints[34] = rider.ints[34] + moveY;
                                                        } else {
                                                            resetPose(rider);
                                                            int dx = dxForTime(available, rider);
                                                            int maxDx = distanceToEnd(Game.getPosition(rider), rider.ints[17], rider.ints[13],
                                                                    (Element[]) rider.slots[2], rider.ints[22]);
                                                            if (dx < 0) {
                                                                dx = -dx;
                                                            }
                                                            if (dx >= maxDx) {
                                                                used = timeForDx(maxDx, rider);
                                                            }
                                                        }
                                                        int newX = rider.ints[33] + dxForTime(used, rider);
                                                        rider.ints[33] = newX;
                                                        rider.ints[46] = rider.ints[46] + used;
                                                        Game.updateAnimation(rider);
                                                        tickBody(used, rider);
                                                        remaining = available - used;
                                                        break;
                                                    }
                                                    // A rider that is below or falling is held for 250 +
                                                    // 1250 = 1500 time units, tracked in ints[18], and
                                                    // then respawned. Zero in ints[18] means the timer
                                                    // is not armed.
                                                    rider.ints[46] = rider.ints[46] + available;
                                                    if (rider.ints[18] == 0) {
                                                        rider.ints[18] = rider.ints[46] + 250 + 1250;
                                                    } else if (rider.ints[46] >= rider.ints[18]) {
                                                        // search ever wider around the rider for a segment to put it back on
                                                        rider.ints[18] = 0;
                                                        int offset = 0;
                                                        int shift = 0;
                                                        int attempts = 0;
                                                        int placed = 0;
                                                        int targetX = rider.ints[33];
                                                        // The first try is the rider's own position in the
                                                        // segment group chosen by segmentIndex(9, 0). Then
                                                        // up to 30 rings follow. Each ring widens the offset
                                                        // by 52429 (about 0.8 units in 16.16) and goes
                                                        // through the eight directions in slots[5].
                                                        // Directions 0, 4 and 5 look left, 1, 6 and 7 look
                                                        // right, and the rest keep the x. shift grows by
                                                        // 32768 (0.5) for each ring.
                                                        int startIndex = segmentIndex(9, 0, rider);
                                                        int chosenIndex = startIndex;
                                                        Element[] segments = ((Element[][]) ((Element) rider.slots[3]).slots[3])[startIndex];
                                                        Element[] chosenSegments = segments;
                                                        int count = ((int[]) ((Element) rider.slots[3]).slots[10])[startIndex];
                                                        int chosenCount = count;
                                                        int segment = findSegment(Game.getPosition(rider), segments, count);
                                                        Element target = segments[segment];
                                                        if (tryPlaceOn(rider, 0, target)) {
                                                            placed = 1;
                                                        }
                                                        // A group index of -1 or a segment of -1 skips that
                                                        // direction.
                                                        while (attempts < 30 && placed == 0) {
                                                            attempts++;
                                                            int distance = offset + 52429;
                                                            offset = distance;
                                                            for (int dir = 0; dir < 8; dir++) {
                                                                int direction = ((int[]) rider.slots[5])[dir];
                                                                int x = rider.ints[33];
                                                                switch (direction) {
                                                                    case 0:
                                                                    case 4:
                                                                    case 5:
                                                                        x -= distance;
                                                                        break;
                                                                    case 1:
                                                                    case 6:
                                                                    case 7:
                                                                        x += distance;
                                                                        break;
                                                                    default:
                                                                        break;
                                                                }
                                                                targetX = x;
                                                                int index = segmentIndex(((int[]) rider.slots[5])[dir], attempts, rider);
                                                                chosenIndex = index;
                                                                if (index != -1) {
                                                                    Element[] candidates = ((Element[][]) ((Element) rider.slots[3]).slots[3])[index];
                                                                    chosenSegments = candidates;
                                                                    int candidateCount = ((int[]) ((Element) rider.slots[3]).slots[10])[index];
                                                                    chosenCount = candidateCount;
                                                                    segment = findSegment(Game.positionAt(x, rider), candidates, candidateCount);
                                                                    if (segment != -1) {
                                                                        target = candidates[segment];
                                                                        if (tryPlaceOn(rider, shift, target)) {
                                                                            placed = 1;
                                                                            break;
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                            shift += 32768;
                                                        }
                                                        // If no placement worked, the rider falls back to
                                                        // group ints[21] at the position in ints[42].
                                                        // findSegment must find a segment there, because its
                                                        // result is used as an index without a check.
                                                        if (placed == 0) {
                                                            int fallbackIndex = rider.ints[21];
                                                            chosenIndex = fallbackIndex;
                                                            int fallbackX = targetX = Game.positionAt(rider.ints[42], rider);
                                                            Element[] fallbackSegments = ((Element[][]) ((Element) rider.slots[3]).slots[3])[fallbackIndex];
                                                            chosenSegments = fallbackSegments;
                                                            segment = findSegment(fallbackX, fallbackSegments, chosenCount = ((int[]) ((Element) rider.slots[3]).slots[10])[fallbackIndex]);
                                                            target = fallbackSegments[segment];
                                                        }
                                                        // The previous segment index and segment are kept in
                                                        // ints[36] and slots[1] before the new ones are set.
                                                        rider.ints[36] = rider.ints[13];
                                                        rider.ints[13] = segment;
                                                        rider.slots[1] = (Element) rider.slots[0];
                                                        rider.slots[0] = target;
                                                        rider.slots[2] = chosenSegments;
                                                        rider.ints[22] = chosenCount;
                                                        ((Element) rider.slots[3]).ints[7] = chosenIndex;
                                                        Element landing = target;
                                                        int placeX = targetX;
                                                        // The placed x is kept inside the segment, with a
                                                        // margin of 131072 (2 units) ahead in the facing
                                                        // direction and 32768 (0.5) behind. When the rider
                                                        // faces -1 the margins are swapped. For example,
                                                        // facing right on a segment from 0 to 10 units, a
                                                        // target at 9 moves to 8.
                                                        if (rider.ints[17] == -1) {
                                                            int toEnd = getEndX(target) - targetX;
                                                            if (targetX - target.ints[5] < 131072) {
                                                                placeX = landing.ints[5] + 131072;
                                                            } else if (toEnd < 32768) {
                                                                placeX = getEndX(landing) - 32768;
                                                            }
                                                        } else {
                                                            int fromStart = targetX - target.ints[5];
                                                            if (getEndX(target) - targetX < 131072) {
                                                                placeX = getEndX(landing) - 131072;
                                                            } else if (fromStart < 32768) {
                                                                placeX = landing.ints[5] + 32768;
                                                            }
                                                        }
                                                        rider.ints[33] = placeX;
                                                        int surfaceY = surfaceYAt(rider.ints[33], (Element) rider.slots[0]);
                                                        rider.ints[34] = surfaceY;
                                                        Game.refreshLayout((Element) rider.slots[3]);
                                                        setPhase(0, rider);
                                                        setAnimation(7, rider);
                                                        onRespawned(rider);
                                                    }
                                                    tickBody(available, rider);
                                                    remaining = 0;
                                                    break;
                                                }
                                            case 7:
                                                rider.ints[46] = rider.ints[46] + remaining;
                                                remaining = 0;
                                                break;
                                            default:
                                                break;
                                        }
                                        // A tracking rider that is not holding and sits idle in
                                        // state 0 or 7 with mode 0 times out once ints[46] reaches
                                        // ints[11].
                                        if (isTracking(rider) && !isHolding(rider) && rider.ints[48] == 0
                                                && (rider.ints[45] == 0 || rider.ints[45] == 7) && rider.ints[46] >= rider.ints[11]) {
                                            Game.onIdleTimeout(rider);
                                        }
                                    }
                                    // A finished body drains ints[0]. ints[2] scales ints[3] by
                                    // the fraction left, ints[0]/ints[1]; for example, 500, 1000
                                    // and 294 give 147. Past zero the body halts and spawns effect
                                    // 21. ints[1] must not be zero.
                                    if (body.finished != 0) {
                                        body.ints[0] = body.ints[0] - elapsed;
                                        if (body.ints[0] < 0) {
                                            body.ints[2] = 0;
                                            Game.halt(body);
                                            Game.spawnEffect(null, 0, 0, 21, -1, body);
                                        } else {
                                            body.ints[2] = body.ints[3] * body.ints[0] / body.ints[1];
                                        }
                                    }
                                    // The ints[12] timer, with ints[13] == 2, runs at half speed
                                    // while the body is finished.
                                    if (body.ints[12] > 0 && body.ints[13] == 2) {
                                        if (body.finished != 0) {
                                            body.ints[12] = body.ints[12] - elapsed / 2;
                                        } else {
                                            body.ints[12] = body.ints[12] - elapsed;
                                        }
                                    }
                                    Element set = Game.getCurrentSet(body);
                                    if (set != null && containsKind(25, set)) {
                                        body.ints[10] = body.ints[10] - elapsed;
                                        if (body.ints[10] < 0) {
                                            setExpired(true, body);
                                        }
                                    }
                                }
                                // Gauge 38 is reset and finished once the body finishes. While it
                                // is idle it is restarted on a first settle or during recovery.
                                // Otherwise it runs, and is capped at 998 and finished unless the
                                // body is recovering.
                                if (!Game.isIdle((Element) ((Element) elem.slots[20]).slots[8])) {
                                    if (((Element) elem.slots[20]).finished != 0) {
                                        if (((Element) elem.slots[38]).ints[2] != 0) {
                                            ((Element) elem.slots[38]).active = 0;
                                            ((Element) elem.slots[38]).ints[2] = 0;
                                            update(0, 0, (Element) elem.slots[38]);
                                            Game.finish((Element) elem.slots[38]);
                                        }
                                    } else if (Game.isIdle((Element) elem.slots[38])) {
                                        if (!wasSettled && Game.isSettled((Element) elem.slots[20]) || isRecovering((Element) elem.slots[20])) {
                                            ((Element) elem.slots[38]).active = 0;
                                            ((Element) elem.slots[38]).ints[2] = 0;
                                            update(0, 0, (Element) elem.slots[38]);
                                        }
                                    } else {
                                        update(time, step, (Element) elem.slots[38]);
                                        if (!isRecovering((Element) elem.slots[20]) && ((Element) elem.slots[38]).ints[2] >= 998) {
                                            ((Element) elem.slots[38]).ints[2] = 998;
                                            update(0, 0, (Element) elem.slots[38]);
                                            Game.finish((Element) elem.slots[38]);
                                        }
                                    }
                                    // Meter width is ints[2] * 147 / 500, so 500 maps to 147
                                    // pixels and the 294 of a full body maps to 86.
                                    short width = (short) (((Element) elem.slots[20]).ints[2] * 147 / 500);
                                    if (Game.getWidth((Element) elem.slots[44]) != width) {
                                        Element meter = (Element) elem.slots[44];
                                        Game.setSize(width, Game.getHeight((Element) elem.slots[44]), meter);
                                    }
                                    // Transition phases in ints[5]: 1 opens until gauge 36 reaches
                                    // 500 and then moves to 2, 3 closes until the gauge reaches 0
                                    // and then moves to 0, and 2 runs gauge 37.
                                    int transition = ((Element) elem.slots[20]).ints[5];
                                    if (transition == 1) {
                                        update(time, step, (Element) elem.slots[36]);
                                        if (((Element) elem.slots[36]).ints[2] >= 500) {
                                            finishOpening(elem);
                                            Game.onTransitionDone(elem);
                                            ((Element) elem.slots[20]).ints[5] = 2;
                                        }
                                        refreshBoard((Element) elem.slots[17]);
                                    } else if (transition == 3) {
                                        update(time, step, (Element) elem.slots[36]);
                                        if (((Element) elem.slots[36]).ints[2] <= 0) {
                                            finishClosing(elem);
                                            ((Element) elem.slots[20]).ints[5] = 0;
                                        }
                                        refreshBoard((Element) elem.slots[17]);
                                    } else if (transition == 2) {
                                        update(time, step, (Element) elem.slots[37]);
                                    }
                                }
                                // When the body goes from finished to not finished, gauge 37 is
                                // stopped and phase 3 starts the closing.
                                if (wasFinished != 0 && ((Element) elem.slots[20]).finished == 0) {
                                    ((Element) elem.slots[37]).active = 0;
                                    update(0, 0, (Element) elem.slots[37]);
                                    Game.finish((Element) elem.slots[37]);
                                    Game.onRecovered(elem);
                                    ((Element) elem.slots[20]).ints[5] = 3;
                                }
                                if (((Element) elem.slots[21]).finished == 0 && (Element) ((Element) elem.slots[17]).slots[4] != null && Game.isReady((Element) elem.slots[20])
                                        && !Game.isIdle((Element) elem.slots[20])) {
                                    int mounted;
                                    if ((Element) elem.slots[18] != null) {
                                        mounted = 1;
                                    } else {
                                        mounted = 0;
                                    }
                                    if (mounted == 0) {
                                        Element current = Game.getCurrentSet((Element) elem.slots[20]);
                                        // current can be null here; the eligibility branch below
                                        // uses current.ints without a check.
                                        if (shouldClose(current)) {
                                            closeSet(false, elem);
                                        }
                                        if (((Element) elem.slots[20]).flags[2] != 0) {
                                            ((Element) elem.slots[20]).flags[2] = 0;
                                            resetBody((Element) ((Element) elem.slots[20]).slots[5]);
                                            Game.refreshView((Element) elem.slots[17]);
                                            Game.finish((Element) elem.slots[20]);
                                            ((Element) elem.slots[39]).active = 0;
                                            ((Element) elem.slots[39]).ints[2] = 0;
                                            update(0, 0, (Element) elem.slots[39]);
                                        }
                                        if (((Element) elem.slots[20]).flags[3] != 0) {
                                            setExpired(false, (Element) elem.slots[20]);
                                            Element latest = Game.getCurrentSet((Element) elem.slots[20]);
                                            if (latest != null) {
                                                int size = latest.ints[3];
                                                for (int k = 0; k < size; k++) {
                                                    Element item = ((Element[]) latest.slots[0])[k];
                                                    if (item.finished == 0) {
                                                        int kind = Game.getKind(item);
                                                        Game.showMessage(2, ((Element[]) elem.slots[14])[kind], null, elem);
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                        if (!Game.isIdle((Element) elem.slots[20])) {
                                            if (Game.hasFinished((Element) elem.slots[20])) {
                                                Game.resetInput(elem);
                                                stopRider((Element) elem.slots[21]);
                                                setFrozen(true, (Element) elem.slots[21]);
                                                ((Element) elem.slots[21]).ints[29] = -1;
                                                Game.postEvent(5, elem);
                                            } else if (isEligible((Element) elem.slots[20])) {
                                                int scored;
                                                if (isSpecial(current.ints[1])) {
                                                    scored = 0;
                                                } else if (!containsKind(14, current) && !containsKind(13, current) && !containsKind(22, current) && !containsKind(17, current)
                                                        && !containsKind(18, current) && !containsKind(19, current) && !containsKind(20, current)) {
                                                    scored = 0;
                                                } else {
                                                    scored = 1;
                                                }
                                                // The first scoring set arms a 1200 delay in
                                                // ints[6], measured against time. Once it expires,
                                                // an armed body fires event 6; an unarmed one
                                                // becomes armed unless board type 15, 25 or 27
                                                // blocks it.
                                                if (scored != 0 && elem.ints[6] == 0) {
                                                    elem.ints[6] = time + 1200;
                                                } else if (elem.ints[6] <= time
                                                        && (isSpecial(current.ints[1]) || canStart((Element) elem.slots[21]) && Game.getKind((Element) elem.slots[21]) == 0)) {
                                                    ((Element) elem.slots[20]).marked = 1;
                                                    if (((Element) elem.slots[20]).armed != 0) {
                                                        ((Element) elem.slots[20]).armed = 0;
                                                        Game.halt((Element) elem.slots[20]);
                                                        Game.resetInput(elem);
                                                        ((Element) elem.slots[21]).ints[29] = -1;
                                                        elem.ints[6] = 0;
                                                        Game.setHighlight(false, elem);
                                                        ((Element) elem.slots[20]).flags[0] = 1;
                                                        Game.postEvent(6, elem);
                                                    } else {
                                                        Element board = (Element) ((Element) elem.slots[17]).slots[6];
                                                        int blocked;
                                                        if (board.ints[1] != 15 && board.ints[1] != 27 && board.ints[1] != 25) {
                                                            blocked = 0;
                                                        } else {
                                                            blocked = 1;
                                                        }
                                                        if (blocked == 0) {
                                                            stopRider((Element) elem.slots[21]);
                                                            ((Element) elem.slots[20]).armed = 1;
                                                            ((Element) elem.slots[20]).flags[2] = 1;
                                                            Game.setHighlight(true, elem);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        // The released set and the current set go back to the
                                        // board's pool at the end of each eligible frame.
                                        Element released = (Element) ((Element) elem.slots[20]).slots[1];
                                        if (released != null) {
                                            ((Element) elem.slots[20]).slots[1] = null;
                                            Game.recycle(released, (Element) elem.slots[17]);
                                        }
                                        if (current != null) {
                                            Game.recycle(current, (Element) elem.slots[17]);
                                        }
                                    }
                                }
                                if (((Element) elem.slots[21]).finished == 0 && (Element) ((Element) elem.slots[17]).slots[4] != null && Game.isReady((Element) elem.slots[20])
                                        && !Game.isIdle((Element) elem.slots[20])) {
                                    int mounted;
                                    if ((Element) elem.slots[18] != null) {
                                        mounted = 1;
                                    } else {
                                        mounted = 0;
                                    }
                                    if (mounted == 0) {
                                        // ints[29] other than -1 asks for a boost once. It is used
                                        // up here, and it turns the boost on only while the body
                                        // is not finished. A pending boost is cleared on a later
                                        // frame.
                                        if (((Element) elem.slots[21]).ints[29] != -1) {
                                            if (((Element) elem.slots[20]).finished == 0) {
                                                ((Element) elem.slots[20]).pending = 1;
                                                ((Element) elem.slots[20]).flags[2] = 1;
                                                setBoost(true, elem);
                                            }
                                            ((Element) elem.slots[21]).ints[29] = -1;
                                        } else if (((Element) elem.slots[20]).pending != 0) {
                                            ((Element) elem.slots[20]).pending = 0;
                                            Game.resetInput(elem);
                                            setBoost(false, elem);
                                        }
                                    }
                                }
                                if (!Game.isIdle((Element) elem.slots[39])) {
                                    update(time, step, (Element) elem.slots[39]);
                                    // Gauge 39 warns at 100 if cooldown gauge 40 is idle, and is
                                    // capped at 250 and finished.
                                    if (((Element) elem.slots[39]).ints[2] >= 100) {
                                        if (Game.isIdle((Element) elem.slots[40])) {
                                            Game.onWarning(elem);
                                        }
                                        if (((Element) elem.slots[39]).ints[2] >= 250) {
                                            ((Element) elem.slots[39]).active = 0;
                                            ((Element) elem.slots[39]).ints[2] = 250;
                                            update(0, 0, (Element) elem.slots[39]);
                                            Game.finish((Element) elem.slots[39]);
                                        }
                                    }
                                }
                                if (!Game.isIdle((Element) elem.slots[40])) {
                                    update(time, step, (Element) elem.slots[40]);
                                    if (((Element) elem.slots[40]).ints[2] >= 2000) {
                                        onCooldownDone(elem);
                                    }
                                }
                                if (elem.ints[4] != -1 && !Game.isIdle((Element) elem.slots[41])) {
                                    update(time, step, (Element) elem.slots[41]);
                                    if (((Element) elem.slots[41]).ints[2] >= getTimeLimit(elem)) {
                                        Game.onTimeLimit(elem);
                                    }
                                }
                                if (elem.ints[15] != 0) {
                                    // Steering inputs 1/9 and 2/15 apply only while the rider is
                                    // neither busy nor locked.
                                    switch (elem.ints[15]) {
                                        case 1:
                                        case 9:
                                            if (!isBusy((Element) elem.slots[21]) && ((Element) elem.slots[21]).locked == 0) {
                                                steer(true, elem);
                                            }
                                            break;
                                        case 2:
                                        case 15:
                                            if (!isBusy((Element) elem.slots[21]) && ((Element) elem.slots[21]).locked == 0) {
                                                steer(false, elem);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                update(time, step, (Element) elem.slots[17]);
                                // Feedback plays only on the frame the failure begins, and only
                                // when enabled.
                                if (isFailed((Element) elem.slots[21])) {
                                    if (elem.flags[5] == 0 && Game.isFeedbackEnabled()) {
                                        playFeedback(1000, (Element) ((Element) elem.slots[12]).slots[13]);
                                    }
                                    elem.flags[5] = 1;
                                } else {
                                    elem.flags[5] = 0;
                                }
                                int elapsedStep = step;
                                int points = ((Element) elem.slots[21]).ints[25];
                                int bonusKind = ((Element) elem.slots[21]).ints[26];
                                int bonusLevel = ((Element) elem.slots[21]).ints[1];
                                Element scoreLabel = (Element) elem.slots[35];
                                Element countLabel = (Element) elem.slots[34];
                                int counter = ((Element) elem.slots[21]).ints[32];
                                // The counter label blinks six times at 300 per toggle when the
                                // count changes. The score label blinks five times on a failure,
                                // and flags[2] stops that from happening again until the blinking
                                // ends.
                                if (elem.ints[11] > 0) {
                                    // blink the counter label a few times
                                    elem.ints[12] = elem.ints[12] - step;
                                    if (elem.ints[12] <= 0) {
                                        boolean show;
                                        if (!Game.isVisible(countLabel)) {
                                            show = true;
                                        } else {
                                            show = false;
                                        }
                                        setVisible(show, countLabel);
                                        elem.ints[11] = elem.ints[11] - 1;
                                        if (elem.ints[11] > 0) {
                                            elem.ints[12] = 300;
                                        }
                                    }
                                } else if (counter != elem.ints[10]) {
                                    elem.ints[10] = counter;
                                    elem.ints[12] = 300;
                                    elem.ints[11] = 6;
                                    setText(new Element(elem.ints[10], 46), countLabel);
                                    setVisible(true, countLabel);
                                }
                                if (elem.ints[8] > 0) {
                                    elem.ints[9] = elem.ints[9] - elapsedStep;
                                    if (elem.ints[9] <= 0) {
                                        boolean show;
                                        if (!Game.isVisible(scoreLabel)) {
                                            show = true;
                                        } else {
                                            show = false;
                                        }
                                        setVisible(show, scoreLabel);
                                        elem.ints[8] = elem.ints[8] - 1;
                                        if (elem.ints[8] > 0) {
                                            elem.ints[9] = 300;
                                        } else {
                                            elem.flags[2] = 0;
                                        }
                                    }
                                } else if (elem.flags[2] == 0 && isFailed((Element) elem.slots[21])) {
                                    elem.flags[2] = 1;
                                    elem.ints[9] = 300;
                                    elem.ints[8] = 5;
                                    setText((Element) elem.slots[25], scoreLabel);
                                    setVisible(true, scoreLabel);
                                    elem.ints[13] = 500;
                                } else {
                                    // Score, bonus or set messages rotate every 500.
                                    elem.ints[13] = elem.ints[13] - elapsedStep;
                                    if (elem.ints[13] <= 0) {
                                        if (points > 0) {
                                            int multiplier = ((Element) elem.slots[21]).ints[24];
                                            // The score is capped at 999999 for display. The
                                            // points, multiplier and bonus kind are cleared once
                                            // shown.
                                            int score = points * multiplier;
                                            if (score > 999999) {
                                                score = 999999;
                                            }
                                            Element stats = (Element) elem.slots[21];
                                            stats.ints[25] = 0;
                                            stats.ints[24] = 0;
                                            ((Element) elem.slots[21]).ints[26] = 0;
                                            Element multiplierText = new Element(multiplier, 46);
                                            Element separator = (Element) elem.slots[26];
                                            setText(new Element(concat(concat(new Element(score, 46), separator), multiplierText), 46), scoreLabel);
                                            setVisible(true, scoreLabel);
                                            elem.ints[13] = 500;
                                            // A rank title appears only when the multiplier
                                            // reaches the first threshold. The chance is 20% at 2
                                            // or below, 100% at 16 or above, and linear in
                                            // between; for example, 9 gives (7*80/14)+20 = 60%.
                                            // The rank is the highest of six thresholds not above
                                            // the multiplier.
                                            if (multiplier >= ((int[]) ((Element) elem.slots[16]).slots[0])[0]) {
                                                int rank = -1;
                                                int chance;
                                                if (multiplier <= 2) {
                                                    chance = 20;
                                                } else if (multiplier >= 16) {
                                                    chance = 100;
                                                } else {
                                                    chance = (multiplier - 2) * 80 / 14 + 20;
                                                }
                                                if (randomBetween((short) 1, (short) 100) <= chance) {
                                                    for (rank = 5; rank >= 0 && multiplier < ((int[]) ((Element) elem.slots[16]).slots[0])[rank]; rank--) {}
                                                }
                                                if (rank >= 0) {
                                                    Element title = new Element(((Element[]) elem.slots[32])[rank], 46);
                                                    Element suffix = new Element(multiplier, 46);
                                                    Game.append(new Element(((Element[]) elem.slots[32])[6], 46), suffix);
                                                    Game.showMessage(0, title, suffix, elem);
                                                }
                                            }
                                        } else if (isTracking((Element) elem.slots[21]) && bonusKind != 0) {
                                            if (countOf(bonusKind, 0, (Element) elem.slots[21]) > 0) {
                                                int amount = ((Element) elem.slots[21]).ints[12];
                                                Element name = concat((Element) elem.slots[24], ((Element[]) elem.slots[14])[bonusKind]);
                                                Element withLevel = concat(new Element(bonusLevel, 46), name);
                                                Element prefixed = concat((Element) elem.slots[23], withLevel);
                                                setText(new Element(concat(new Element(amount, 46), prefixed), 46), scoreLabel);
                                                setVisible(true, scoreLabel);
                                                elem.ints[13] = 500;
                                            }
                                        } else {
                                            Element set = Game.getCurrentSet((Element) elem.slots[20]);
                                            if (set != null && (containsKind(3, set) || containsKind(23, set) || containsKind(24, set) || set.ints[3] > 1
                                                    && (containsKind(6, set) || containsKind(7, set) || containsKind(17, set) || containsKind(25, set)))) {
                                                Element label = (Element) elem.slots[35];
                                                Element group = Game.getCurrentSet((Element) elem.slots[20]);
                                                int value;
                                                if (!containsKind(3, group) && !containsKind(23, group)) {
                                                    if (containsKind(24, group)) {
                                                        value = scoreFor(group.ints[0]);
                                                    } else if (!containsKind(6, group) && !containsKind(7, group) && !containsKind(17, group) && !containsKind(25, group)) {
                                                        value = 0;
                                                    } else {
                                                        value = sumScores(group);
                                                    }
                                                } else {
                                                    value = group.ints[0];
                                                }
                                                Element valueText = new Element(value, 46);
                                                Element caption = concat((Element) elem.slots[28], valueText);
                                                Element countSet = Game.getCurrentSet((Element) elem.slots[20]);
                                                int count;
                                                if (!containsKind(3, countSet) && !containsKind(23, countSet) && !containsKind(24, countSet)) {
                                                    if (!containsKind(6, countSet) && !containsKind(7, countSet) && !containsKind(17, countSet) && !containsKind(25, countSet)) {
                                                        count = 0;
                                                    } else {
                                                        count = countSet.ints[3];
                                                    }
                                                } else {
                                                    // Kinds 3, 23 and 24 take the count from the first
                                                    // item's ints[0].
                                                    count = ((Element[]) countSet.slots[0])[0].ints[0];
                                                }
                                                Element text = new Element(concat(new Element(count, 46), caption), 46);
                                                Element kindSet = Game.getCurrentSet((Element) elem.slots[20]);
                                                if (containsKind(3, kindSet)) {
                                                    concat((Element) elem.slots[29], text);
                                                } else if (containsKind(6, kindSet)) {
                                                    concat((Element) elem.slots[30], text);
                                                } else {
                                                    concat((Element) elem.slots[27], text);
                                                }
                                                setText(text, label);
                                                setVisible(true, label);
                                                elem.ints[13] = 500;
                                            } else {
                                                setText(((Element[]) elem.slots[13])[messageIndex((Element) elem.slots[20])], scoreLabel);
                                                setVisible(true, scoreLabel);
                                                elem.ints[13] = 500;
                                            }
                                        }
                                    }
                                }
                                // A finished rider brings up the overlay; flags[3] marks it so the
                                // view is restored later.
                                if (((Element) elem.slots[21]).finished != 0) {
                                    elem.flags[3] = 1;
                                    Game.showOverlay(true, (Element) elem.slots[12]);
                                }
                                if (Game.isReady((Element) ((Element) elem.slots[12]).slots[14]) && ((Element) ((Element) elem.slots[12]).slots[14]).flags[1] == 0
                                        || ((Element) ((Element) elem.slots[12]).slots[14]).started != 0) {
                                    openPause(elem);
                                    return;
                                }
                            }
                        } else {
                            elem.ints[3] = elem.ints[3] + delta;
                            // This intro screen moves on when flags[0] is set or after 9334 time
                            // units.
                            if (elem.flags[0] != 0 || elem.ints[3] >= 9334) {
                                advanceScreen((Element) elem.slots[12]);
                                return;
                            }
                        }
                    } else if (isIntroDone(elem)) {
                        Game.startRound(elem);
                        Game.showIntro(elem);
                    }
                }
                return;
            case 6:
            case 47:
                {
                    int whole = delta;
                    if (!Game.isIdle(elem)) {
                        int normal;
                        // ints[1] is a 16.16 rate, and 65536 means the step is used as is. For
                        // other rates, the scaled step plus the carried fraction in ints[0] is
                        // split. For example, delta 10 at rate 32768 adds 5.0 each frame; at 3 it
                        // gives 1.5, then 1 with a carry of 0.5, then 2.
                        if (elem.ints[1] == 65536) {
                            normal = 1;
                        } else {
                            normal = 0;
                        }
                        if (normal == 0) {
                            // scale the step by a 16.16 rate and keep the fraction
                            int[] values = elem.ints;
                            // delta << 16 is done in int before the widening, so deltas of 32768
                            // or more overflow.
                            int scaled = (int) ((long) (delta << 16) * elem.ints[1] >> 16) + elem.ints[0];
                            values[0] = scaled - ((whole = scaled >> 16) << 16);
                        }
                        elem.ints[2] = elem.ints[2] + whole;
                        onTick(elem.ints[2], whole, elem);
                    }
                    // For every tag other than 47, a finished flag packs the vector. Null holes
                    // are filled from the tail, which changes the order, and the flag is cleared.
                    if ((byte) elem.tag != 47 && elem.finished != 0) {
                        // fill each null slot with the last element and shrink the vector
                        Vector vector = (Vector) elem.slots[0];
                        while (true) {
                            int indexOf = vector.indexOf(null);
                            if (indexOf == -1) {
                                break;
                            }
                            vector.setElementAt((Element) vector.elementAt(vector.size() - 1), indexOf);
                            vector.removeElementAt(vector.size() - 1);
                        }
                        elem.finished = 0;
                        return;
                    }
                    return;
                }
            case 11:
                if (elem.ints[0] != 0) {
                    elem.ints[1] = elem.ints[1] + delta;
                }
                // Mode 16 finishes after 3000 have built up. Held keys on the player are released
                // first, and then the four children are made active with ints[1] set to zero.
                if (elem.finished == 0 && elem.ints[0] == 16 && elem.ints[1] >= 3000) {
                    elem.finished = 1;
                    Element player = (Element) Game.root.slots[1];
                    if (player.flags[3] != 0) {
                        releaseKey(9, 0, player);
                        releaseKey(11, 0, player);
                        releaseKey(12, 0, player);
                        releaseKey(13, 0, player);
                        releaseKey(15, 0, player);
                        player.flags[3] = 0;
                    }
                    for (int k = 0; k < 4; k++) {
                        Element child = ((Element[]) elem.slots[0])[k];
                        child.ints[1] = 0;
                        child.active = 1;
                    }
                }
                return;
            case 38:
                {
                    if ((Element) elem.slots[0] == null) {
                        return;
                    }
                    // Interpolation can clear slots[0], so it is checked again afterwards. The
                    // first frame applies a non-final frame once. After that, the final frame is
                    // applied and event 8 sent only when inactive or when any of the four values
                    // at slots[1] index 8..11 differ from index 0..3.
                    Game.interpolate(time, (int[]) elem.slots[1], (short[]) elem.slots[2]);
                    if ((Element) elem.slots[0] == null) {
                        return;
                    }
                    if ((byte) elem.started == 0) {
                        Game.applyFrame(elem.ints[0], false, elem, (Element) elem.slots[0]);
                        elem.started = 1;
                    }
                    int changed;
                    if ((byte) elem.active != 0) {
                        int k = 0;
                        while (true) {
                            if (k >= 4) {
                                changed = 0;
                                break;
                            }
                            if (((int[]) elem.slots[1])[8 + k] != ((int[]) elem.slots[1])[k]) {
                                changed = 1;
                                break;
                            }
                            k++;
                        }
                    } else {
                        changed = 1;
                    }
                    if (changed != 0) {
                        Game.applyFrame(elem.ints[0], true, elem, (Element) elem.slots[0]);
                        sendEvent(8, 0, elem);
                        elem.active = 1;
                    }
                    return;
                }
            case 78:
                if (Game.isIdle((Element) ((Element) Game.root.slots[1]).slots[14])) {
                    return;
                }
                if (Game.isTimedMode(Game.getKind((Element) ((Element) ((Element) Game.root.slots[1]).slots[14]).slots[5]))) {
                    Game.refreshView(elem);
                    Element rider = (Element) ((Element) ((Element) Game.root.slots[1]).slots[14]).slots[5];
                    if (isOnScreen(rider)) {
                        short shift = 0;
                        if (Game.getKind(rider) == 6) {
                            shift = 8;
                        } else if (Game.getKind(rider) == 1) {
                            shift = -4;
                        }
                        // The marker offset flips when the rider faces -1.
                        if (rider.ints[17] == -1) {
                            shift *= -1;
                        }
                        Element marker;
                        short markerX;
                        int markerY;
                        if (rider.ints[6] == -1) {
                            marker = (Element) elem.slots[8];
                            markerX = (short) (shift + 0);
                            markerY = 131;
                        } else {
                            marker = (Element) elem.slots[7];
                            markerX = (short) (shift + 0);
                            markerY = 217;
                        }
                        short left = (short) (markerX - (Game.getWidth(marker) >> 1));
                        short top = (short) (markerY - (Game.getHeight(marker) >> 1));
                        short x = (short) (left + (getX((Element) elem.slots[6]) - Game.getLeft((Element) elem.slots[4]) + (Game.getWidth((Element) elem.slots[6]) >> 1)));
                        short y = (short) (getY((Element) elem.slots[6]) - getTop((Element) elem.slots[4]) + top);
                        short minY = getY((Element) elem.slots[10]);
                        short maxY = (short) (minY + Game.getHeight((Element) elem.slots[10]));
                        // The marker's y is clamped so it stays fully inside the element in
                        // slots[10].
                        if (y < minY) {
                            y = minY;
                        } else if (y + Game.getHeight(marker) > maxY) {
                            y = (short) (maxY - Game.getHeight(marker));
                        }
                        setPosition(x, y, marker);
                        setVisible(true, marker);
                    }
                } else {
                    Game.refreshView(elem);
                }
                Game.tick((Element) elem.slots[10]);
                updatePanel(time, delta, (Element) elem.slots[6]);
                scroll(delta, (Element) elem.slots[4]);
                return;
            case 84:
                // Loading waits for slots[2], and for slots[1] when present, and then takes four
                // entries and their byte codes from 0..3 and 4..7, and a fifth from slots[1].
                // slots[1] is read only when it is not null.
                if ((Element) elem.slots[2] != null && isLoaded((Element) elem.slots[2]) && ((Element) elem.slots[1] == null || isLoaded((Element) elem.slots[1]))) {
                    for (int k = 0; k < 4; k++) {
                        ((Element[]) elem.slots[4])[k] = (Element) getItem(0 + k, (Element) elem.slots[2]);
                        byte value = (byte) ((Integer) getItem(4 + k, (Element) elem.slots[2])).intValue();
                        ((byte[]) elem.slots[0])[k] = value;
                    }
                    if ((Element) elem.slots[1] != null) {
                        ((Element[]) elem.slots[4])[4] = (Element) getItem(0, (Element) elem.slots[1]);
                        byte value = (byte) ((Integer) getItem(1, (Element) elem.slots[1])).intValue();
                        ((byte[]) elem.slots[0])[4] = value;
                    }
                    Game.attach(elem, (Element) ((Element) Game.root.slots[1]).slots[6]);
                }
                return;
            default:
                return;
        }
    }

  /**
   * Advances one visual element per frame: records a six-entry position trail, picks an animation
   * from the owner's state, keeps looping animations inside their loop window, and places the
   * element relative to its owner and target.
   */
  public static void updateMovement(int frame, int elapsed, Element element) {
      // The trail is sampled only while the flag reached through root slot 1, slot 14 is active;
      // otherwise the trail length drops to zero so no old samples show.
      if (((Element)((Element)BattleManager.root.slots[1]).slots[14]).active != 0) {
         element.ints[5] += elapsed;
         // Samples every 100 time units; subtracting 100 keeps the leftover, so elapsed 130 then
         // 80 gives a sample at 130 (remainder 30) and the next at 210.
         if (element.ints[5] > 100) {
            element.ints[5] -= 100;
            ((Element[])element.slots[8])[element.ints[6]].active = (short)(getX((Element)element) + element.shorts[1]);
            ((Element[])element.slots[8])[element.ints[6]].flag = (short)(getY((Element)element) + element.shorts[2]);

            // Each trail entry copies the first int of the six elements in slot 7, so slot 7 must
            // hold at least six elements.
            for(int slot = 0; slot < 6; ++slot) {
               ((int[])((Element[])element.slots[8])[element.ints[6]].slots[0])[slot] = ((Element[])element.slots[7])[slot].ints[0];
            }

            // ints[6] is a ring index over six entries; ints[7] counts filled entries and stops at
            // 6.
            element.ints[6] = (element.ints[6] + 1) % 6;
            if (element.ints[7] < 6) {
               ++element.ints[7];
            }
         }
      } else {
         element.ints[7] = 0;
      }

      Element owner = (Element)((Element)element.slots[6]);
      int actionType = BattleManager.getActionType((Element)owner);
      byte animation;
      // owner.ints[45] selects the state group; inside each group the order of checks is the
      // priority, and earlier tests win when several hold.
      switch(owner.ints[45]) {
      case 0:
         if (actionType == 1) {
            animation = 6;
         } else if (actionType == 6) {
            animation = 5;
         } else if (actionType == 17) {
            animation = 36;
         } else if (actionType == 14) {
            animation = 32;
         } else if (isTouchActive((Element)owner)) {
            animation = 2;
         } else if (isPressed((Element)owner)) {
            animation = 3;
         } else if (isIdle2((Element)owner)) {
            if (BattleManager.isAlternateStance((Element)owner)) {
               animation = 22;
            } else {
               animation = 23;
            }
         } else if (BattleManager.isGuarding((Element)owner)) {
            animation = 9;
         } else if (BattleManager.isRecovering((Element)owner)) {
            animation = 17;
         } else if ((Element)owner.slots[0] != null && hasFlagsSet((Element)((Element)owner.slots[0]))) {
            if (BattleManager.isAlternateStance((Element)owner)) {
               animation = 21;
            } else {
               animation = 20;
            }
         } else if (BattleManager.isLanding((Element)owner)) {
            animation = 24;
         } else if (owner.ints[16] == 1) {
            animation = 19;
         } else if (owner.ints[16] == 2) {
            animation = 18;
         } else if (owner.flag == 0 && (element.ints[1] != 16 || ((Element)element.slots[10]).ints[2] >= 750)) {
            animation = 1;
         } else {
            ((Element)((Element)((Element)BattleManager.root.slots[1]).slots[14]).slots[5]).flag = 0;
            animation = 16;
         }
         break;
      case 1:
         switch(actionType) {
         case 2:
            animation = 12;
            break;
         case 4:
            animation = 8;
            break;
         case 5:
            animation = 11;
            break;
         case 7:
            animation = 7;
            break;
         default:
            animation = 23;
         }
         break;
      case 2:
         switch(actionType) {
         case 3:
            animation = 10;
            break;
         case 8:
            animation = 13;
            break;
         case 10:
            animation = 14;
            break;
         case 11:
            animation = 26;
            break;
         case 12:
            animation = 4;
            break;
         case 13:
            animation = 34;
            break;
         default:
            if (owner.count != 0) {
               if (BattleManager.isHeavyAttack((Element)owner)) {
                  animation = 41;
               } else {
                  animation = 30;
               }
            } else if (owner.extra != 0) {
               animation = 31;
            } else if (isIdle2((Element)owner)) {
               animation = 23;
            } else if (BattleManager.isGuarding((Element)owner)) {
               animation = 9;
            } else {
               animation = 4;
            }
            break;
         case 15:
            animation = 33;
            break;
         case 16:
            animation = 35;
            break;
         case 19:
            animation = 37;
         }
         break;
      case 3:
         animation = 27;
         break;
      case 4:
         if (BattleManager.isAlternateStance((Element)owner)) {
            animation = 28;
         } else {
            animation = 29;
         }
         break;
      case 5:
         animation = 15;
         break;
      case 6:
         animation = 25;
         break;
      case 7:
         animation = 0;
         break;
      default:
         animation = 43;
      }

      byte nextAnimation = animation;
      int facing = ((Element)((Element)element.slots[6])).ints[17];
      int frameOffset = 0;
      Element target = (Element)((Element)((Element)element.slots[6]).slots[0]);
      boolean tracksTarget;
      if (target != null && !BattleManager.isDefeated((Element)target) && !isInMenuState((Element)((Element)element.slots[6])) && (((Element)((Element)element.slots[6])).count == 0 || !BattleManager.isShielded((Element)target)) && ((Element)((Element)element.slots[6])).ints[45] != 4 && !hasFlag(4096, (Element)target)) {
         tracksTarget = true;
      } else {
         tracksTarget = false;
      }

      update(frame, elapsed, (Element)((Element)element.slots[10]));
      // Only while the same animation and facing continue: a looping animation whose frame time
      // passes its limit is pulled back by rewind, e.g. animation 14 at 800 jumps to 229, keeping
      // it inside its loop window.
      if (nextAnimation == element.ints[1] && element.ints[3] == facing) {
         int rewind = 0;
         int limit = -1;
         switch(nextAnimation) {
         case 5:
            rewind = 333;
            limit = 416;
            break;
         case 7:
            rewind = 333;
            limit = 416;
            break;
         case 8:
            rewind = 333;
            limit = 416;
            break;
         case 11:
            rewind = 333;
            limit = 416;
            break;
         case 12:
            rewind = 1000;
            limit = 1000;
            break;
         case 14:
            rewind = 571;
            limit = 761;
            break;
         case 20:
            rewind = 167;
            limit = 250;
            break;
         case 21:
            rewind = 167;
            limit = 250;
            break;
         case 35:
            rewind = 833;
            limit = 1000;
            break;
         case 36:
            rewind = 250;
            limit = 333;
         }

         // limit -1 marks animations that play through without looping.
         if (limit != -1 && ((Element)element.slots[10]).ints[2] > limit) {
            ((Element)element.slots[10]).ints[2] += -rewind;
            repaintRange(((Element)element.slots[10]).ints[2], -rewind, (Element)element.slots[10]);
         }
      }

      // offset acts as a one-shot latch set once the ints[0] countdown reaches zero or below.
      if (element.offset == 0) {
         element.ints[0] -= elapsed;
         if (element.ints[0] <= 0) {
            element.offset = 1;
         }
      }

      int ownerState = ((Element)element.slots[6]).ints[3];
      // A change of animation, facing or owner state restarts the animation at normal speed (65536
      // is 1.0 in 16.16 fixed point) before any state-specific adjustment.
      if (element.ints[1] != nextAnimation || element.ints[3] != facing || element.ints[4] != ownerState) {
         setCursor(65536, (Element)element.slots[10]);
         if (((Element)element.slots[6]).ints[45] == 3) {
            // State 3 starts the animation partway through so it lines up with time already spent;
            // owner.ints[4] of 17 gives offset 400.
            frameOffset = 417 - ((Element)element.slots[6]).ints[4];
         } else if (((Element)element.slots[6]).ints[45] == 4) {
            // Both branches give the same durations; ints[43] == 1 selects the shorter 466 and a
            // 1.25x speed (81920).
            int duration;
            if (nextAnimation == 29) {
               if (((Element)element.slots[6]).ints[43] == 1) {
                  duration = 466;
               } else {
                  duration = 583;
               }
            } else if (((Element)element.slots[6]).ints[43] == 1) {
               duration = 466;
            } else {
               duration = 583;
            }

            int speed = 65536;
            if (((Element)element.slots[6]).ints[43] == 1) {
               speed = 81920;
               setCursor(81920, (Element)element.slots[10]);
            }

            // While the trail flag is active this state plays at half speed over twice the
            // duration, so the time already spent in ints[40] maps to the same point.
            if (((Element)((Element)BattleManager.root.slots[1]).slots[14]).active != 0) {
               setCursor(speed / 2, (Element)element.slots[10]);
               duration *= 2;
            } else {
               setCursor(speed, (Element)element.slots[10]);
            }

            frameOffset = duration - ((Element)element.slots[6]).ints[40];
         }

         boolean usesCurve;
         // Animations 27, 28 and 29 take their x and y offsets from a sampled curve below, so the
         // fixed offsets here are skipped for them.
         if (nextAnimation != 28 && nextAnimation != 29 && nextAnimation != 27) {
            usesCurve = false;
         } else {
            usesCurve = true;
         }

         if (!usesCurve) {
            // Fixed offsets mirror with facing: ints[17] == -1 flips the sign of the horizontal
            // offset.
            if (((Element)element.slots[6]).count != 0) {
               element.shorts[2] = 0;
               if (BattleManager.getActionType((Element)element.slots[6]) == 17) {
                  if (((Element)element.slots[6]).ints[17] == -1) {
                     element.shorts[1] = 9;
                  } else {
                     element.shorts[1] = -9;
                  }

                  element.shorts[2] = 2;
               } else if (BattleManager.getActionType((Element)element.slots[6]) == 14) {
                  if (((Element)element.slots[6]).ints[17] == -1) {
                     element.shorts[1] = -12;
                  } else {
                     element.shorts[1] = 12;
                  }

                  element.shorts[2] = 6;
               } else if (((Element)element.slots[6]).ints[17] == -1) {
                  element.shorts[1] = 18;
               } else {
                  element.shorts[1] = -18;
               }
            } else {
               element.shorts[1] = 0;
               element.shorts[2] = 0;
            }
         }

         // Going from animation 23 to 22 starts 250 units in so the stance change does not replay
         // the opening.
         if (nextAnimation == 22 && element.ints[1] == 23) {
            frameOffset = 250;
         }

         setFrame(nextAnimation, frameOffset, (Element)element);
         element.ints[4] = ownerState;
         element.ints[3] = facing;
      }

      curve: {
         // Curve animations resample every frame from the current frame time, so the offset
         // follows the animation rather than being set once.
         if (nextAnimation == 28 || nextAnimation == 29 || nextAnimation == 27) {
            byte curveIndex;
            if (nextAnimation == 28) {
               curveIndex = 38;
            } else if (nextAnimation == 29) {
               curveIndex = 39;
            } else {
               if (nextAnimation != 27) {
                  break curve;
               }

               curveIndex = 40;
            }

            int[] point = new int[]{0, 0};
            BattleManager.sampleCurve(((Element)element.slots[10]).ints[2], (int[])point, (short[])((short[][])element.slots[12])[curveIndex]);
            if (((Element)element.slots[6]).ints[17] == -1) {
               element.shorts[1] = (short)point[0];
            } else {
               element.shorts[1] = (short)(-point[0]);
            }

            element.shorts[2] = (short)point[1];
         }
      }

      // 2883584 is 44.0 in 16.16 fixed point: world units to pixels
      short baseX = (short)(((int)((long)((Element)element.slots[6]).ints[33] * 2883584 >> 16) >> 16) - element.shorts[3]);
      // The vertical lift scales ints[8] by the owner's scale in 16.16 fixed point and is negated.
      short lift = (short)(-(element.ints[8] * BattleManager.getScale((Element)((Element)element.slots[6]).slots[3]) >> 16));
      element.shorts[0] = lift;
      if (isPressed((Element)element.slots[6])) {
         // While pressed, a lean term is added on top of the lift, scaled by ints[8] and divided
         // by 333.
         element.shorts[0] = (short)(element.shorts[0] + (element.ints[8] * BattleManager.getLeanAmount((Element)element.slots[6]) / 333 >> 16));
      }

      short baseY = (short)(element.ints[2] - element.shorts[0]);
      // phase stores the target's height on screen relative to this element, or -1 when no target
      // is tracked.
      if (tracksTarget && target != null) {
         if (hasFlagsSet(target)) {
            element.phase = (short)(baseY - ((int)((long)getHeightAt(((Element)element.slots[6]).ints[33], target) * 2883584 >> 16) >> 16));
         } else {
            element.phase = (short)(baseY - ((int)((long)target.ints[6] * 2883584 >> 16) >> 16));
         }
      } else {
         element.phase = -1;
      }

      short height = BattleManager.getHeight(element);
      // The final y subtracts the owner's height ints[34] in the same 44.0 fixed-point scale, then
      // the element height, and adds 14.
      moveTo(baseX, (short)(baseY - ((int)((long)((Element)element.slots[6]).ints[34] * 2883584 >> 16) >> 16) - height + 14), element);
   }

   /**
    * Moves the camera toward a goal built from the owner's position, using spring velocities in
    * 24.8 fixed point for x and y, then applies shake and clamps the view.
    */
   public static void updateCamera(int elapsed, Element camera) {
      Element owner = (Element)((Element)camera.slots[1]);
      Element target = (Element)((Element)((Element)((Element)camera.slots[1]).slots[6]).slots[0]);
      // When the target changes, its height in ints[6] is rescaled by ints[12] and cached in
      // active for the vertical goal.
      if (target != (Element)camera.slots[0]) {
         camera.slots[0] = target;
         camera.active = (short)((int)((long)target.ints[6] * (long)camera.ints[12] >> 16) >> 8 >> 8);
      }

      boolean facingLeft = BattleManager.isFacingLeft(owner);
      short anchorOffset;
      if (isActive(owner)) {
         if (facingLeft) {
            anchorOffset = camera.offset;
         } else {
            anchorOffset = camera.ready;
         }
      } else if (BattleManager.isSlowMotion((Element)((Element)BattleManager.root.slots[1]).slots[14])) {
         if (facingLeft) {
            anchorOffset = camera.level;
         } else {
            anchorOffset = camera.index;
         }
      } else if (hasPendingWork(owner)) {
         if (facingLeft) {
            anchorOffset = 52;
         } else {
            anchorOffset = 126;
         }
      } else if (((Element)owner.slots[6]).ints[43] == 1) {
         if (facingLeft) {
            anchorOffset = 2;
         } else {
            anchorOffset = 176;
         }
      } else if (facingLeft) {
         anchorOffset = 27;
      } else {
         anchorOffset = 151;
      }

      // Goals are kept in 24.8 fixed point (shifted left by 8) so velocities can move by fractions
      // of a pixel.
      int goalX = (short)((short)(getX(owner) + owner.shorts[1] + (BattleManager.getWidth(owner) - 30) / 2) - anchorOffset) << 8;
      int goalY = camera.active - (short)(owner.ints[2] - owner.shorts[0]) + camera.phase << 8;
      int deltaX = goalX - camera.ints[4];
      int leadX = deltaX;
      int deltaY = goalY - camera.ints[5];
      int stepX = goalX - camera.ints[3];
      camera.ints[3] = goalX;
      // When the goal moved by fewer than 10 pixels this frame, the horizontal error leads by
      // three times that step, so the camera anticipates steady motion.
      if (!hasPendingWork(owner) && (stepX < 0 ? -stepX : stepX) >> 8 < 10) {
         leadX = deltaX + stepX * 3;
      }

      int cappedElapsed;
      // Damping uses elapsed capped at 125, so a long frame cannot overshoot and reverse the
      // velocity; acceleration and movement still use the full elapsed.
      if (elapsed < 125) {
         cappedElapsed = elapsed;
      } else {
         cappedElapsed = 125;
      }

      boolean snap;
      // elapsed == -1 or an error beyond 312 pixels on either axis jumps straight to the goal and
      // resets velocity instead of easing.
      if (elapsed == -1 || (leadX < 0 ? -leadX : leadX) >> 8 > 312 || (deltaY < 0 ? -deltaY : deltaY) >> 8 > 312) {
         snap = true;
      } else {
         snap = false;
      }

      if (snap) {
         camera.ints[4] = goalX;
         camera.ints[6] = getTimeScale(owner) >> 8;
      } else {
         if ((leadX < 0 ? -leadX : leadX) > camera.ints[8]) {
            camera.ints[6] += (int)((long)(camera.ints[9] * elapsed >> 10) * (long)leadX >> 8);
         }

         if (camera.ints[6] != 0) {
            camera.ints[6] -= (int)((long)(camera.ints[13] * cappedElapsed >> 10) * (long)camera.ints[6] >> 8);
            // Velocities smaller than ints[16] are zeroed so the camera comes to rest instead of
            // drifting.
            if ((camera.ints[6] < 0 ? -camera.ints[6] : camera.ints[6]) < camera.ints[16]) {
               camera.ints[6] = 0;
            } else {
               int moveX = camera.ints[6] * elapsed >> 10;
               // If the eased move is within ints[15] of the goal's own step, the camera moves
               // exactly with the goal, which removes jitter while following.
               if (!hasPendingWork(owner) && (moveX - stepX < 0 ? -(moveX - stepX) : moveX - stepX) < camera.ints[15]) {
                  moveX = stepX;
               }

               camera.ints[4] += moveX;
            }
         }
      }

      short viewX = (short)(camera.ints[4] >> 8);
      if (snap) {
         camera.ints[5] = goalY;
         camera.ints[7] = BattleManager.getVerticalVelocity(owner) >> 8;
      } else {
         if ((deltaY < 0 ? -deltaY : deltaY) > camera.ints[8]) {
            camera.ints[7] += (int)((long)(camera.ints[10] * elapsed >> 10) * (long)deltaY >> 8);
         }

         if (camera.ints[7] != 0) {
            camera.ints[7] -= (int)((long)(camera.ints[14] * cappedElapsed >> 10) * (long)camera.ints[7] >> 8);
            if ((camera.ints[7] < 0 ? -camera.ints[7] : camera.ints[7]) < camera.ints[16]) {
               camera.ints[7] = 0;
            } else {
               camera.ints[5] += camera.ints[7] * elapsed >> 10;
            }
         }
      }

      short viewY = (short)(-(camera.ints[5] >> 8));
      // The view may not go below the owner's bottom edge minus 88 pixels (64 + 14 + 10).
      short maxY = (short)((short)(getY(owner) + owner.shorts[2] + BattleManager.getHeight(owner) - 64 - 14) - 10);
      if (viewY > maxY) {
         viewY = maxY;
      }

      if (camera.ints[0] == 1) {
         // Shake amplitude fades linearly with the remaining shake time ints[1] over its total
         // ints[11]; ints[11] must be non-zero.
         viewX += (short)(randomRange((short)(-8), (short)8) * camera.ints[1] / camera.ints[11]);
         viewY += (short)(randomRange((short)(-8), (short)8) * camera.ints[1] / camera.ints[11]);
      }

      // Shake cycle: 0 waits ints[2], 1 shakes for ints[11], 2 holds 1250, 3 waits for the menu
      // state, then waits 250 before shaking again.
      switch(camera.ints[0]) {
      case 0:
         camera.ints[2] -= elapsed;
         if (camera.ints[2] <= 0) {
            camera.ints[0] = 1;
            camera.ints[1] = camera.ints[11];
         }
         break;
      case 1:
         camera.ints[1] -= elapsed;
         if (camera.ints[1] <= 0) {
            camera.ints[0] = 2;
            camera.ints[2] = 1250;
         }
         break;
      case 2:
         camera.ints[2] -= elapsed;
         if (camera.ints[2] <= 0) {
            camera.ints[0] = 3;
         }
         break;
      case 3:
         if (isInMenuState((Element)((Element)camera.slots[1]).slots[6])) {
            camera.ints[0] = 0;
            camera.ints[2] = 250;
         }
      }

      camera.flag = BattleManager.clamp(viewX, (short)0, camera.extra);
      camera.mode = BattleManager.clamp(viewY, camera.dirty, camera.count);
   }

	/**
	 * Reads the type-specific data of {@code target} from the stream held by {@code element}.
	 */
	private static void dispatchOperation(final Element element, final Element target) {
		switch ((byte) target.type) {
		case 4:
			Engine.readMenu(element, target);
			break;
		case 6:
			readList(element, target);
			break;
		case 7:
			readCommon(element, target);
			final short color = getHandle(element);
			final short[] colorDst = (short[]) target.objects[2];
			// RGB565 value expanded to three 8-bit channels
			final short[] rgb = new short[3];
			rgb[0] = (short) ((color & 0xf800) >> 8 | 7);
			rgb[1] = (short) ((color & 0x7e0) >> 3 | 3);
			rgb[2] = (short) ((color & 0x1f) << 3 | 7);
			Engine.applyColor(rgb, colorDst);
			break;
		case 9:
		case 89:
			target.objects[2] = null;
			Engine.readImageList(element, target);
			target.objects[3] = (Element) readValue((byte) -58, true, false, element);
			target.ints[0] = Engine.readInt(element);
			selectFrame(target.ints[0], target);
			break;
		case 10:
		case 78:
			readCommon(element, target);
			break;
		case 25:
			target.objects[1] = (short[]) readValue((byte) 7, false, false, element);
			target.objects[0] = (Element) readValue((byte) -21, true, false, element);
			break;
		case 28:
			String str = "Undefined";
			switch (Engine.readInt(element)) {
			case 0:
				str = "audio/x-wav";
				break;
			case 1:
				str = "audio/midi";
				break;
			case 3:
				str = "";
				break;
			case 4:
				str = "audio/aac";
				break;
			case 5:
				str = "audio/x-tone-seq";
				break;
			case 6:
				str = "application/x-smaf";
				break;
			case 7:
				str = "text/x-imelody";
				break;
			case 8:
				str = "audio/mpeg";
				break;
			case 10:
				str = "audio/amr";
				break;
			}
			target.objects[1] = str;
			target.objects[0] = readBytes(Engine.readInt(element), element);
			break;
		case 29:
			readCommon(element, target);
			target.objects[3] = null;
			target.objects[3] = (Element) readValue((byte) 1, false, false, element);
			target.objects[2] = (Element) readValue((byte) 5, false, false, element);
			target.level = Engine.readByte(element);
			getHandle(element);
			target.started = (short) (Engine.readBoolean(element) ? 1 : 0);
			initTimer(target);
			if (target.started == 0) {
				setActive(true, target);
			}
			break;
		case 36:
			target.objects[0] = (Element) readValue((byte) 6, false, false, element);
			target.objects[1] = (Element) readValue((byte) 8, true, false, element);
			target.variant = Engine.readByte(element);
			((Element) target.objects[1]).objects[1] = (short[]) ((Element) target.objects[0]).objects[0];
			final short[] snote = ((short[]) ((Element) target.objects[1]).objects[1]);
			final int snotenum = ((short[]) ((Element) target.objects[1]).objects[1]).length >> 3;
			if (((short[]) ((Element) target.objects[0]).objects[1])[2] == 0) {
				final int minshort = (snote[7] & 0xff);
				final int maxshort = (snote[(((snotenum - 1) << 3) + 7)] & 0xff);
				for (int i = minshort; i <= maxshort; i++) {
					((short[]) ((Element) target.objects[0]).objects[1])[3 + (i - minshort)] = (short) (-1);
				}
				for (int i = 0; i < snotenum; i++) {
					((short[]) ((Element) target.objects[0]).objects[1])[3 + (snote[((i << 3) + 7)] & 0xff) - minshort] = (short) i;
				}
				((short[]) ((Element) target.objects[0]).objects[1])[1] = (short) minshort;
				((short[]) ((Element) target.objects[0]).objects[1])[2] = (short) (maxshort - minshort + 1);
			}
			break;
		case 38:
			updateDirection(element, target);
			target.objects[2] = (short[]) readValue((byte) 16, false, false, element);
			break;
		case 46:
			int i = getHandle(element);
			target.objects[0] = null;
			target.objects[0] = readBytes(i, element);
			break;
		case 47:
			readList(element, target);
			final short listSize = getHandle(element);
			target.objects[1] = readShorts(listSize, element);
			((Vector) target.objects[0]).setSize(listSize / 2);
			break;
		case 49:
			target.ints[0] = Engine.readInt(element);
			final byte[] termSrc = new byte[target.ints[0] * 4];
			Engine.readFully(termSrc, 0, target.ints[0] * 4, (Element) element.objects[1]);
			int termCount = 0, termO = 0;
			target.objects[0] = new int[target.ints[0]];
			// big-endian 32-bit values
			while (termO < termSrc.length) {
				((int[]) target.objects[0])[termCount++] = (termSrc[termO++] << 24)| ((termSrc[termO++] & 0xFF) << 16)| ((termSrc[termO++] & 0xFF) << 8)| (termSrc[termO++] & 0xFF);
			}
			break;
		case 56:
			int dictTotal = Engine.readInt(element);
			final short dictStrLen = getHandle(element);
			final short dictSnote0Len = getHandle(element);
			final boolean dictUnicode = Engine.readBoolean(element);
			int dictSize = 33;
			int dictSnote1_0 = 3 * dictStrLen;
			if (dictStrLen > 0) {
				dictSnote1_0 += 12;
				dictSize = 33 + dictSnote1_0;
			}
			if (dictSnote0Len > 0) {
				dictSize += dictSnote0Len + 12;
				dictTotal -= dictSnote0Len + 4;
			}
			final int dictLen = 4+ dictTotal - 21+ 10+ 4;
			final byte[] dictBB = new byte[dictSize+ dictLen];
			int dictPos = Engine.copyBytes(element, 17, dictBB, Engine.writeString("", dictBB, 0))+ dictSnote1_0;
			if (dictSnote0Len > 0) {
				dictBB[dictPos++] = 0;
				dictBB[dictPos++] = 0;
				dictBB[dictPos++] = (byte) (dictSnote0Len >>> 8);
				dictBB[dictPos++] = (byte) (dictSnote0Len & 0xFF);
				dictPos = Engine.copyBytes(element, dictSnote0Len + 4, dictBB, Engine.writeString("", dictBB, dictPos));
			}
			Engine.writeString("", dictBB, Engine.copyBytes(element, dictTotal - 21, dictBB, Engine.writeString("", dictBB, Engine.copyBytes(element, 4, dictBB, dictPos))));
			unpack(dictBB, (byte[]) readValue((byte) 4, false, false, element), target);
			target.objects[0] = dictUnicode ? dictBB : null;
			break;
		case 64:
			readHeader(element, target);
			target.objects[4] = (Element) readValue((byte) -59, true, false, element);
			target.vertical = (short) (Engine.readBoolean(element) ? 1 : 0);
			target.shorts[0] = (short) (Engine.readBoolean(element) ? 1 : 0);
			target.toggle = (short) (Engine.readBoolean(element) ? 1 : 0);
			target.shorts[2] = Engine.readByte(element);
			target.shorts[1] = Engine.readByte(element);
			break;
		case 65:
			final Element relsub = (Element) readValue((byte) -21, true, false, element);
			target.reference = relsub.reference;
			target.variant = relsub.variant;
			final byte[] packdata = (byte[]) readValue((byte) 4, false, false, element);
			unpack((byte[]) relsub.objects[0], packdata, target);
			target.objects[0] = null;
			break;
		case 71:
			Engine.readImageList(element, target);
			break;
		case 73:
			updateDirection(element, target);
			break;
		case 90:
			Engine.readMenu(element, target);
			final int infoS = Engine.readInt(element);
			target.shorts[1] = (short) (Engine.readBoolean(element) ? 1 : 0);
			target.shorts[0] = (short) (Engine.readBoolean(element) ? 1 : 0);
			if (infoS >= 0)
				setInitialItem(infoS, target);
			break;
		default:
			readHeader(element, target);
		}
	}
	public static void advance(final int time, final Element element) {
		if (!navigateTo(time, element)) {
			return;
		}
		if (element.ints[45] != 2) {
			final int i = Engine.measure((Element) element.objects[1],element.ints[17], true,element);
			element.ints[34] = i;
		}
		boolean ok = false;
		if (element.ints[45] == 0) {
			if (Engine.isIdle((Element) element.objects[1])) {
				if (Engine.isIdle((Element) element.objects[0]))
					restartRound(element);
				else
					resetAnimation(element);
				ok = true;
			} else {
				final int x = Engine.resolveChoice(element.ints[13], false, element);
				if (x == 2) {
					if (hasFlagsSet((Element) element.objects[1])
							&& element.ints[50] > 0
							&& element.scoring != 0) {
						element.ints[49] += element.ints[49] / 5;
						if (element.ints[30]
								+ 300 <= 0) {
							element.ints[50] += (((Element) element.objects[3]).variant != 0) ? element.ints[62]: 201720;
							Engine.playEffect(null, 0, 0, 1, -1, (Element) element.objects[3]);
							((Element) element.objects[3]).dirty = 1;
						} else {
							element.ints[50] += (((Element) element.objects[3]).variant != 0) ? element.ints[60]: 176947;
							Engine.playEffect(null, 0, 0,0, -1, (Element) element.objects[3]);
							((Element) element.objects[3]).dirty = 1;
						}
						element.ints[31] = 2;
						element.ints[30] = 0;
					}
					Engine.proceed(element);
					ok = true;
				} else {
					if (x == 0) {
						if (Engine.isIdle((Element) element.objects[0])) {
							if (Engine.hasPriority(element)) {
								resetTimer(element);
								element.ints[31] = 2;
								element.ints[30] = 0;
								if (element.ints[48] == 1
										|| element.ints[48] == 6) {
									advanceTick((Element) element.objects[1], true,element);
								}
								setPhase(4, element);
								element.ints[40] = (element.ints[43] == 1) ? 466: 583;
								element.ints[40] *= (((Element) element.objects[3]).variant != 0) ? 2: 1;
							} else {
								Engine.cancelMove(element);
							}
						}
						ok = true;
					} else if (x == 1) {
						restartLevel(element);
						ok = true;
					} else if (x == 5 || x == 6) {
						ok = Engine.openScreen(x, element);
					} else {
						Engine.resetMenu(element);
					}
				}
			}
		}
		if (!ok && element.ints[45] == 1) {
			final int 
			existA = Engine.measure((Element) element.objects[0],element.ints[17], false,element),
			existB = Engine.measure((Element) element.objects[1], element.ints[17], true,element),
			existAB = (existA - existB) < 0 ? (existB - existA)
					: (existA - existB);
			if (existAB < 2234) {
				if (Engine.isBlocked((Element) element.objects[0])) {
					if (Engine.hasPriority(element)) {
						Engine.openScreen(6, element);
					} else {
						ok = true;
					}
				} else {
					Engine.openScreen(6, element);
				}
			} else if (existA < existB) {
				Engine.proceed(element);
				ok = true;
			} else {
				Engine.openScreen(6, element);
			}
		}
		if (!ok && element.ints[45] == 2) {
			final int menu = Engine.resolveChoice(element.ints[13], false, element);
			switch (menu) {
			case 7:
				Engine.resetMenu(element);
				break;
			case 5:
			case 6:
				Engine.openScreen(menu, element);
				break;
			case 0:
			case 1:
			case 2:
				ok = true;
				break;
			}
		}
		if (!ok && (element.ints[45] == 3 || element.ints[45] == 4)) {
			ok = true;
		}
		if (ok) {
			if (element.ints[45] == 4 || element.ints[45] == 3) {
				if ((element.ints[17] == -1 && !Engine.hasPriority(element))|| (element.ints[17] == 1 && Engine.hasPriority(element))) {
					element.ints[33] = getTotalLength((Element) element.objects[0]);
				} else {
					element.ints[33] = ((Element) element.objects[0]).ints[5];
				}
				element.ints[34] = Engine.getPosition((Element) element.objects[0]);
			} else if (element.ints[45] == 0 || element.ints[45] == 1) {
				applyFlip(element);
			}
			if (element.ints[45] != 2) {
				element.ints[34] = computeOffset(element.ints[33],(Element) element.objects[0]);
			}
			return;
		}
		element.ints[13] = element.ints[36];
		element.objects[0] = (Element) element.objects[1];
		element.objects[1] = null;
	}
	/**
	 * Offers an event to {@code caller} and then to each of its parents in turn,
	 * stopping at the first one that consumes it.
	 */
	public static void propagateEvent(final Element element, final int value1,
			final int value2, Element caller) {
		do {
			boolean handled;
			switch ((byte) caller.type) {
			case 0:
			case 16:
			case 26:
			case 37:
			case 51:
			case 59:
			case 63:
			case 66:
			case 67:
			case 87:
			case 91:
				handled = handleEvent(element, value1, value2, caller);
				break;
			case 61:
				if ((value1 == -123 || value1 == -127 || value1 == -126
						|| value1 == -128 || value1 == -125)
						&& (value1 != -123 || value2 != 0)
						&& element instanceof Element
						&& isKindOf((byte) element.type, (byte) 64)) {
					if ((byte) caller.type != 61) {
						Engine.bindChild(element, caller);
					} else {
						Engine.bindServant(element, caller);
					}
				}
				handled = false;
				switch (value1) {
				case -125:
					if (value2 == 0) {
						handled = Engine.handleControl((byte) element.shorts[1], caller);
					}
					break;
				case -122:
					handled = Engine.selectItem(value2, true, caller);
					break;
				case -121:
				case -120:
					handled = Engine.selectItem(value2, false, caller);
					break;
				default:
					break;
				}
				break;
			case 76:
				handled = handleEvent(element, value1, value2, caller);
				if (!handled) {
					switch (value1) {
					case -128:
						if ((element instanceof Element)&& isKindOf((byte) element.type,(byte) 64)&& value2 == 1) {
							final int subj = Engine.indexOf(mapKeyToIndex((byte) element.shorts[1]),caller);
							final Element dumImg = ((Element) getObject(5 + 2 * subj,(Element) caller.objects[9]));
							final Element imageItem = ((Element) getObject(5 + 2 * subj + 1,(Element) caller.objects[9]));

							Engine.detach(dumImg, caller);
							updateTarget(imageItem, caller);
							handled = true;
						}
						break;
					case -125:
						if (value2 == 0
								&& ((byte) element.shorts[1]) == 19) {
							final Element text1 = (Element) caller.objects[5];
							Engine.setValue((byte) mapKeyToIndex((byte) Engine.getChild(
									text1.ints[2], text1).shorts[1]),
									(Element) ((Element) caller.objects[12])
											.objects[14]);
							((Element) ((Element) caller.objects[12]).objects[14]).shorts[0] = 1;
							readNextByte((Element) caller.objects[12]);
							handled = true;
						}
						break;
					default:
						break;
					}
				}
				break;
			default:
				handled = false;
				break;
			}
			if (handled) {
				return;
			}
			boolean consumed;
			switch ((byte) caller.type) {
			case 1:
			case 7:
			case 9:
			case 10:
			case 12:
			case 29:
			case 40:
			case 61:
			case 71:
			case 78:
			case 82:
			case 89:
				consumed = false;
				break;
			case 4:
			case 90:
				if (value1 == -115) {
					arrangeChildren(caller);
					consumed = true;
					break;
				}
				if (value1 == -128) {
					if (((Element) caller.objects[5]) != null) {
						setPaused(value2 != 0,(Element) caller.objects[5]);
						setPaused(value2 != 0,(Element) caller.objects[6]);
					}
					consumed = false;
					break;
				}
				if (value1 >= -122 && value1 <= -120) {
					int dir = 0;
					if (caller.vertical != 0) {
						if (value2 == 1) {
							dir = -1;
						} else if (value2 == 2) {
							dir = 1;
						}
					} else {
						if (value2 == 3) {
							dir = -1;
						} else if (value2 == 4) {
							dir = 1;
						}
					}
					if (dir != 0) {
						if (caller.ints[1] <= 0) {
							consumed = true;
							break;
						}
						if (((Element) caller.objects[5]) != null) {
							setMuted(value1 != -122,((Element) ((dir == 1) ? (Element) caller.objects[5]: (Element) caller.objects[6])));
						}
						if (value1 == -120) {
							if (((byte) caller.type) != 4) {
								cycleSelection(dir, true, caller);
							} else {
								cycleSelection(dir, true, caller);
							}
						}
						consumed = true;
						break;
					}
					// otherwise look for the item bound to this key
					boolean don = false;
					if (((byte) caller.type) != 4) {
						for (int i = 0; i < caller.ints[1]; i++) {
							final Element ele = ((Element[]) caller.objects[4])[i];
							if ((ele.vertical != 0 || caller.shorts[1] == 0)&& value2 == (byte) ele.shorts[2]) {
								setPage(i, true, caller);
								setMuted(value1 != -122,ele);
								don = true;
								break;
							}
						}
					}
					consumed = don;
					break;
				}
				consumed = false;
				break;
			case 64:
				if (value1 >= -122 && value1 <= -120 && value2 == 5) {
					setMuted(value1 != -122, caller);
					consumed = true;
					break;
				}
				consumed = false;
				break;
			default:
				switch (value1) {
				case -119:
					Engine.transfer(null, element);
					consumed = true;
					break;
				case -118:
					Engine.convert(caller);
					consumed = true;
					break;
				case -117: {
					Element par = element;
					while (par != caller) {
						final Element nextt = (Element) par.objects[4];
						par.objects[4] = null;
						propagateEvent(par, -119, -1, nextt);
						par = nextt;
					}
					consumed = true;
					break;
				}
				case -116:
					if ((Element) caller.objects[4] != null) {
						Engine.transfer(null, caller);
						propagateEvent(element, value1, value2,
								(Element) caller.objects[4]);
					} else {
						final Element nextt = (Element) Engine.root.objects[1];
						propagateEvent((Element) nextt.objects[5], -117, -1,
								caller);
						nextt.objects[5] = caller;
						nextt.shorts[1] = 0;
						Engine.postEvent(-3);
					}
					consumed = true;
					break;
				default:
					consumed = false;
					break;
				}
				break;
			}
			if (consumed) {
				return;
			}
		} while ((caller = (Element) caller.objects[1]) != null);
	}


    /**
     * Picks one of three outcomes in order, and the first test that matches wins. Kind 1 drops the
     * key, kind 2 queues it to run later, and kind 0 applies it now. Reordering the tests changes
     * which keys get dropped and which get queued.
     */
    public static void handleCommand(int key, Element element) {
        int kind;
        if (element.ints[15] > 0 && element.ints[16] == 2) kind = 1;
        else if (element.count != 0 && element.extra != 0 && BattleManager.isBlocked((Element) element.slots[0])) kind = 1;
        else if (key == 18 && element.ints[34] < BattleManager.getThreshold((Element) element.slots[0]) + element.ints[65]) kind = 1;
        else if (element.ints[45] == 2 && element.ints[48] != 0) kind = 2;
        else if (element.count == 0 && isSpecialKey(key)) kind = 1;
        else kind = 0;
        switch (kind) {
            case 1:
                break;
            // This branch is taken only while ints[45] is 2 and a key is already in effect
            // (ints[48] nonzero).
            case 2:
                // queue the key (up to 15 entries), skipping direct repeats
                if (element.ints[2] < 15) {
                    // With an empty queue, the repeat check compares against the key in effect
                    // (ints[48]) rather than the last queued entry.
                    if (element.ints[2] == 0) {
                        if (element.ints[48] == key) break;
                    } else if (key == ((int[]) element.slots[4])[element.ints[2] - 1]) break;
                    // The count is bumped before the store, so the new key lands at the old count,
                    // e.g. with 3 queued it goes to index 3 and the count becomes 4.
                    int[] keys = (int[]) element.slots[4];
                    int n = element.ints[2];
                    element.ints[2] = n + 1;
                    keys[n] = key;
                }
                break;
            default: {
                element.ints[31] = 2;
                element.ints[30] = 0;
                // ints[12] counts applied keys that differ from ints[26]. Repeating the key held
                // in ints[26] leaves it unchanged.
                if (element.ints[26] != key) element.ints[12] = element.ints[12] + 1;
                // The previous key must be read here, before ints[48] is overwritten below. Both
                // the sameGroup test and advanceTick depend on the key being replaced.
                int previous = element.ints[48];
                int sameGroup;
                if (previous != 1 && previous != 6) sameGroup = 0;
                else sameGroup = 1;
                if (sameGroup != 0 || isDirectionKey(element.ints[48])) advanceTick((Element) element.slots[0], true, element);
                // Both move groups currently set the same value of 800. When slots[3] is active,
                // the value is doubled to 1600.
                if (BattleManager.isMoveKey(key)) {
                    switch (key) {
                        case 1: case 6:
                            element.ints[7] = 800;
                            element.ints[9] = 800;
                            break;
                        case 2: case 4: case 5: case 7:
                            element.ints[7] = 800;
                            element.ints[9] = 800;
                            break;
                        default:
                            break;
                    }
                    if (((Element) element.slots[3]).active != 0) {
                        element.ints[7] = element.ints[7] * 2;
                        element.ints[9] = element.ints[9] * 2;
                    }
                    // setDirection runs after the speed has been doubled, so it sees the final
                    // value.
                    setDirection(element);
                }
                // From here on, ints[48] holds the newly applied key, and the queue's repeat check
                // compares against it.
                element.ints[48] = key;
                element.ints[44] = element.ints[46];
                // The path below runs only for key 18 when index is nonzero and the element is not
                // busy. Both branches that set found also clear index and set extra, so the path
                // cannot repeat until index is set again.
                if (key == 18 && element.index != 0 && !BattleManager.isBusy(element)) {
                    int found = 0;
                    int blocked = 1;
                    if (BattleManager.isBlocked((Element) element.slots[0])) {
                        // ints[13] must lie strictly between 0 and ints[22] before findSlot is
                        // consulted. Outside that range, nothing happens and found stays 0.
                        if (element.ints[13] > 0 && element.ints[13] < element.ints[22]) {
                            int slot = BattleManager.findSlot(element.ints[17], element.ints[13], element.ints[22]);
                            Element item = ((Element[]) element.slots[2])[slot];
                            if (element.ints[34] >= BattleManager.getRequiredValue(item, element.ints[17], false, element)) {
                                found = 1;
                                advance(slot, element);
                                if (BattleManager.isBlocked(item)) {
                                    if (element.ints[50] > 0) element.ints[50] = 0;
                                } else {
                                    int offset;
                                    // The offset is measured 2234 from one end depending on
                                    // ints[17]. When ints[17] is 1 it is ints[5] of slots[0] plus
                                    // 2234; otherwise it is the total length minus 2234.
                                    if (element.ints[17] == 1) offset = ((Element) element.slots[0]).ints[5] + 2234;
                                    else offset = getTotalLength((Element) element.slots[0]) - 2234;
                                    element.ints[33] = offset;
                                    blocked = 0;
                                }
                            }
                        }
                    } else {
                        found = 1;
                        blocked = 0;
                    }
                    if (found != 0) {
                        if (blocked == 0) {
                            int delta;
                            // The sign of the stored delta follows the same ints[17] rule as the
                            // offset: positive ints[66] when it is 1, negative otherwise.
                            if (element.ints[17] == 1) delta = element.ints[66];
                            else delta = -element.ints[66];
                            element.ints[49] = delta;
                            setFlag(false, element);
                        }
                        element.index = 0;
                        element.extra = 1;
                        BattleManager.postEvent(null, 0, 0, 2, -1, (Element) element.slots[3]);
                    }
                }
                if (key == 11) {
                    // Each key 11 increments ints[51], which tryStep reads as a count (below 2
                    // permits its action 2). It also reloads ints[50] from ints[63] or ints[67],
                    // depending on whether slots[3] is active.
                    element.ints[51] = element.ints[51] + 1;
                    int value;
                    if (((Element) element.slots[3]).active != 0) value = element.ints[63];
                    else value = element.ints[67];
                    element.ints[50] = value;
                }
                break;
            }
        }
    }

    /**
     * Tries to move the walker in slots[5] one row up or down. It returns true only when the move
     * happened. Action 0 refuses the move, action 1 performs it, and action 2 sends key 11 to the
     * walker when notify is set.
     */
    private static boolean tryStep(boolean reverse, boolean notify, Element element) {
        int action;
        l1: {
            // In mode 2, once the walker has a recorded direction (walker.ints[10] is -1 or 1), a
            // step the opposite way is refused.
            if (((Element) element.slots[5]).ints[45] == 2) {
                int lastDir = ((Element) element.slots[5]).ints[10];
                if (lastDir != 0) {
                    int dir;
                    if (reverse) dir = -1;
                    else dir = 1;
                    if (lastDir != dir) {
                        action = 0;
                        break l1;
                    }
                }
            }
            if (isPressed((Element) element.slots[5]) && reverse == isTouchActive((Element) element.slots[5])) action = 0;
            else {
                Element walker = (Element) element.slots[5];
                if (walker.ints[15] > 0 && walker.ints[16] == 2) action = 0;
                else {
                    int current = element.ints[7];
                    int step;
                    if (reverse) step = -1;
                    else step = 1;
                    int next = current + step;
                    // The target row must lie in [0, ints[23]). Stepping past either end is
                    // refused, never wrapped.
                    if (next >= 0 && next < element.ints[23]) {
                        Element[] row = ((Element[][]) element.slots[3])[next];
                        int pos = BattleManager.getPosition((Element) element.slots[5]);
                        int target = ((Element) element.slots[5]).ints[34] + 2234;
                        int index = findIndexAt(pos, row, ((int[]) element.slots[10])[next]);
                        if (index == -1) action = 0;
                        else {
                            Element cell = row[index];
                            int mode = ((Element) element.slots[5]).ints[45];
                            // && binds tighter than ||, so the first refusal applies in the menu
                            // state whenever the cell is an obstacle. The second applies in mode 0
                            // when the cell has flag 2048 or 4096 or is an obstacle.
                            if (isInMenuState((Element) element.slots[5]) && BattleManager.isObstacle(cell) || mode == 0 && (hasFlag(2048, cell) || hasFlag(4096, cell) || BattleManager.isObstacle(cell))) action = 0;
                            else if (reverse && ((Element) element.slots[5]).ints[45] == 2 && ((Element) element.slots[5]).ints[51] < 2 && (cell.ints[3] & 0x8000) == 0 && target < cell.ints[6]) action = 2;
                            else if (target < computeOffset(((Element) element.slots[5]).ints[33], cell)) action = 0;
                            else if (BattleManager.isBlocked(cell)) action = 0;
                            else if (((Element) element.slots[5]).ints[45] == 2) {
                                // Each step in mode 2 uses up one unit of ints[4]. At 0, steps are
                                // refused until it is refilled.
                                if (element.ints[4] == 0) action = 0;
                                else {
                                    element.ints[4] = element.ints[4] - 1;
                                    action = 1;
                                }
                            } else action = 1;
                        }
                    } else action = 0;
                }
            }
        }
        switch (action) {
            case 1: {
                if (((Element) element.slots[5]).ints[45] == 2) {
                    Element walker = (Element) element.slots[5];
                    int dir;
                    if (reverse) dir = -1;
                    else dir = 1;
                    // The direction is recorded here so that the next step in mode 2 can be
                    // checked against it.
                    walker.ints[10] = dir;
                }
                if (reverse) element.ints[7] = element.ints[7] - 1;
                else element.ints[7] = element.ints[7] + 1;
                // The row index was already updated above, so placeInRow receives the new row.
                BattleManager.placeInRow(((Element[][]) element.slots[3])[element.ints[7]], ((int[]) element.slots[10])[element.ints[7]], (Element) element.slots[5]);
                Element walker = (Element) element.slots[5];
                // This toggles between two values that sum to 333, e.g. 100 becomes 233 and 233
                // becomes 100.
                walker.ints[47] = 333 - walker.ints[47];
                walker.level = (short) (reverse ? 1 : 0);
                int arg;
                if (reverse) arg = 1;
                else arg = 2;
                // The event argument is 1 for a reverse step and 2 for a forward step.
                BattleManager.postEvent(null, 0, arg, 22, -1, element);
                return true;
            }
            case 2:
                if (notify) handleCommand(11, (Element) element.slots[5]);
                break;
            case 3:
                BattleManager.setState(5, (Element) element.slots[5]);
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Updates the goal at goalIndex from one event. goals.ints[0] is a running counter or bit set
     * shared by the calls, and the goal completes once child.active is set to 1.
     */
    public static void updateEffects(int goalIndex, Element actor, Element source, int subject, int amount, int eventType, int progress, Element goals) {
        int value = amount;
        Element child = ((Element[]) goals.slots[0])[goalIndex];
        if (eventType == 3 && (child.ints[3] == 3 || child.ints[3] == 4)) {
            goals.ints[0] = goals.ints[0] + amount;
            value = goals.ints[0];
        } else if (eventType == 22 && child.ints[3] == 13) {
            int current = goals.ints[0];
            int bits;
            // Each amount sets its own bit, so repeats add nothing. With amounts 2, 4 and 1 all
            // seen, the value is 8|2|4 = 14, which case 22 below tests for.
            if (amount == 2) bits = 8;
            else if (amount == 4) bits = 2;
            else if (amount == 1) bits = 4;
            else bits = 0;
            goals.ints[0] = current | bits;
            value = goals.ints[0];
        } else if (eventType == 11 && BattleManager.matches(subject, child)) {
            if (child.ints[3] == 23) {
                goals.ints[0] = goals.ints[0] + 1;
                value = goals.ints[0];
            } else if (child.ints[3] == 24) {
                // One bit per subject, so bitCount in case 11 counts distinct subjects rather than
                // events. Java masks the shift count to 5 bits, so subject 32 shares a bit with
                // subject 0.
                goals.ints[0] = goals.ints[0] | 1 << subject;
                value = goals.ints[0];
            }
        }
        // current and value both hold the total after this event, so the tests below count the
        // event that just arrived.
        int current = value;
        switch (eventType) {
            case 0: case 1: case 2: case 14: case 18: case 19: case 20: case 21:
                if (child.ints[3] == eventType) child.active = 1;
                break;
            case 3:
                if (child.ints[3] != 3 && child.ints[3] != 4) {
                    if (child.ints[3] == 15 && progress >= child.ints[0]) child.active = 1;
                    break;
                }
                if (child.ints[0] <= current) child.active = 1;
                break;
            case 5:
                if ((Element) child.slots[0] == source && BattleManager.matches(subject, child)) {
                    if (child.ints[3] == 7) {
                        if ((Element) child.slots[0] != null) setVisibleFlag2(false, (Element) child.slots[0]);
                        child.active = 1;
                    } else if (child.ints[3] == 6) {
                        if ((Element) child.slots[0] != null) setVisibleFlag2(true, (Element) child.slots[0]);
                        child.active = 1;
                    } else if (child.ints[3] == 17 && actor.ints[46] - actor.ints[44] >= child.ints[0]) {
                        child.active = 1;
                        ((Element) ((Element) BattleManager.root.slots[1]).slots[14]).shorts[2] = 1;
                    }
                    // Once completed, the goal also clears the visible flag on each of its first
                    // ints[1] linked elements.
                    if (child.active != 0) for (int k = 0; k < child.ints[1]; k++) setVisibleFlag2(false, ((Element[]) child.slots[1])[k]);
                }
                break;
            case 11:
                if (BattleManager.matches(subject, child)
                        && (child.ints[3] == 11 || child.ints[3] == 25
                            || child.ints[3] == 23 && value >= child.ints[0]
                            || child.ints[3] == 24 && bitCount(current) >= child.ints[0]))
                    child.active = 1;
                break;
            case 22:
                if (child.ints[3] == 13) {
                    // The value is truncated to a byte before comparing, so only the low 8 bits of
                    // the bit set count.
                    if ((byte) value == 14) child.active = 1;
                    break;
                }
                if (child.ints[3] == 22) child.active = 1;
                break;
            default:
                break;
        }
        // For event 3, a goals element marked dirty discards its running sum whenever this goal is
        // still incomplete after the event.
        if (eventType == 3 && goals.dirty != 0 && child.active == 0) goals.ints[0] = 0;
    }

    /**
     * Dispatches on the low byte of phase. It returns false only for phases not listed. For phase
     * 30 with flag set, it returns the result of openScreen.
     */
    public static boolean dispatchAction(boolean flag, Element element) {
        switch ((byte) element.phase) {
            case 9:
                if (flag) pushCommand((byte) 19, (Element) element.slots[12]);
                else {
                    Element other = (Element) element.slots[12];
                    // popByte is evaluated before pushCommand is called, so the value just popped
                    // is pushed back onto the same element.
                    pushCommand(popByte((Element) element.slots[12]), other);
                }
                return true;
            case 10:
                BattleManager.applyChoice(flag, false, (Element) ((Element) element.slots[12]).slots[14]);
                readNextByte((Element) element.slots[12]);
                return true;
            case 11:
                if (flag) {
                    BattleManager.confirm((Element) ((Element) element.slots[12]).slots[14]);
                    clearKeyStates((Element) element.slots[12]);
                    ((Element) ((Element) element.slots[12]).slots[14]).shorts[0] = 1;
                    pushCommand((byte) 7, (Element) element.slots[12]);
                } else {
                    Element other = (Element) element.slots[12];
                    pushCommand(popByte((Element) element.slots[12]), other);
                }
                return true;
            case 13:
                if (!flag) {
                    BattleManager.cancel((Element) ((Element) element.slots[12]).slots[14]);
                    clearKeyStates((Element) element.slots[12]);
                    if (((Element) ((Element) element.slots[12]).slots[14]).ready != 0) BattleManager.openScreen(85, element);
                    else pushCommand((byte) 0, (Element) element.slots[12]);
                } else {
                    Element other = (Element) ((Element) element.slots[12]).slots[14];
                    other.mode = 0;
                    updateState((Element) other.slots[5]);
                    ((Element) other.slots[5]).ints[29] = -1;
                    resetFields(other);
                    BattleManager.refresh(other);
                    resetAll2((Element) other.slots[5]);
                    ((Element) other.slots[5]).active = 1;
                    setFrame(BattleManager.getFrame(other), other);
                    ((Element) ((Element) element.slots[12]).slots[14]).shorts[1] = 1;
                    pushCommand((byte) 0, (Element) element.slots[12]);
                }
                return true;
            case 14:
                if (flag) {
                    ((Element) ((Element) element.slots[12]).slots[14]).phase = 1;
                    BattleManager.openScreen(18, element);
                } else {
                    Element other = (Element) element.slots[12];
                    pushCommand(popByte((Element) element.slots[12]), other);
                }
                return true;
            case 15:
                if (flag) BattleManager.openScreen(3, element);
                else {
                    Element other = (Element) element.slots[12];
                    pushCommand(popByte((Element) element.slots[12]), other);
                }
                return true;
            case 30: {
                if (flag) return BattleManager.openScreen(30, element);
                {
                    Element other = (Element) element.slots[12];
                    pushCommand(popByte((Element) element.slots[12]), other);
                }
                return true;
            }
        }
        return false;
    }

    // handle 0 reads a new value and stores it, 1 means null, anything else refers back to a stored value
    public static Object readValue(byte type, boolean flag, boolean flag1, Element element) {
        // A handle of 0 reads a new value from the stream, 1 yields null, and n ≥ 2 refers back to
        // stored entry n - 2.
        short handle = getHandle(element);
        Object result;
        if (handle == 0) {
            // The type comes from the stream only when flag is set; otherwise the caller's type is
            // used.
            if (flag) type = BattleManager.readByte(element);
            // The slot is reserved before decoding. Nested reads, such as type 6 reading a type 7
            // array, therefore take later slots, and this value is stored only after they finish.
            int slot = element.ints[2];
            element.ints[2] = slot + 1;
            Object[] values = (Object[]) element.slots[4];
            Object value;
            switch (type) {
                case -4: value = new Short(getHandle(element)); break;
                case -3: value = new Byte(BattleManager.readByte(element)); break;
                case -2: value = new Boolean(BattleManager.readBoolean(element)); break;
                case 1: {
                    Element created = new Element(46);
                    value = created;
                    dispatchOperation(element, created);
                    break;
                }
                case 2: {
                    Element created = new Element(71);
                    value = created;
                    dispatchOperation(element, created);
                    break;
                }
                case 3: {
                    Element created = new Element(56);
                    value = created;
                    dispatchOperation(element, created);
                    break;
                }
                // The length is handle*3+4, e.g. a handle of 2 reads 10 bytes.
                case 4: value = readBytes(getHandle(element) * 3 + 4, element); break;
                case 5: {
                    Element created = new Element(36);
                    value = created;
                    dispatchOperation(element, created);
                    break;
                }
                case 6: {
                    Element created = new Element(21);
                    // This nested call reads its own handle from the stream and stores the array
                    // in a slot of its own.
                    short[] first = (short[]) readValue((byte) 7, false, false, element);
                    created.slots[0] = first;
                    short[] second = new short[BattleManager.readInt(element)];
                    created.slots[1] = second;
                    ((short[]) created.slots[1])[0] = getHandle(element);
                    value = created;
                    break;
                }
                // The length is handle shifted left by 3, e.g. 2 reads 16 shorts.
                case 7: value = readShorts(getHandle(element) << 3, element); break;
                case 8: {
                    Element created = new Element(25);
                    value = created;
                    dispatchOperation(element, created);
                    break;
                }
                case 9: {
                    Element created = new Element(65);
                    value = created;
                    dispatchOperation(element, created);
                    break;
                }
                case 10: value = new Integer(BattleManager.readInt(element)); break;
                case 11: {
                    Element created = new Element(49);
                    value = created;
                    dispatchOperation(element, created);
                    break;
                }
                case 12: {
                    Element created = new Element(28);
                    value = created;
                    dispatchOperation(element, created);
                    break;
                }
                case 13: {
                    Element created = new Element(12);
                    value = created;
                    dispatchOperation(element, created);
                    break;
                }
                case 14: {
                    Element created = new Element(6);
                    value = created;
                    dispatchOperation(element, created);
                    break;
                }
                case 15: {
                    Element created = new Element(38);
                    value = created;
                    dispatchOperation(element, created);
                    break;
                }
                case 16: value = readShorts(getHandle(element), element); break;
                case 17: {
                    Element created = new Element(7);
                    value = created;
                    dispatchOperation(element, created);
                    break;
                }
                case 18: {
                    Element created = new Element(64);
                    value = created;
                    dispatchOperation(element, created);
                    break;
                }
                case 19: {
                    Element created = new Element(89);
                    value = created;
                    dispatchOperation(element, created);
                    break;
                }
                case 20: {
                    Element created = new Element(29);
                    value = created;
                    dispatchOperation(element, created);
                    break;
                }
                case 21: {
                    Element created = new Element(47);
                    value = created;
                    dispatchOperation(element, created);
                    break;
                }
                case 22: {
                    Element created = new Element(4);
                    value = created;
                    dispatchOperation(element, created);
                    break;
                }
                case 23: {
                    Element created = new Element(90);
                    value = created;
                    dispatchOperation(element, created);
                    break;
                }
                // An unknown type still uses up its slot, which then holds null.
                default: value = null; break;
            }
            values[slot] = value;
            result = value;
        } else if (handle == 1) {
            result = null;
        } else {
            short index = (short) (handle - 2);
            int count = element.ints[5];
            // Back-references first search each non-null child's table of ints[3] entries in
            // order, subtracting each table's size, then this element's own first ints[4] entries.
            // An index beyond all of them gives null.
            for (int i = 0; i < count; i++) {
                Element child = ((Element[]) element.slots[2])[i];
                if (child != null) {
                    if (index < child.ints[3]) return ((Object[]) child.slots[3])[index];
                    index -= child.ints[3];
                }
            }
            if (index < element.ints[4]) result = ((Object[]) element.slots[4])[index];
            else result = null;
        }
        return result;
    }


    public static void saveState(Element element) {
        // Skips saving when the element's tag is 82 or its command byte is 10; both checks cast to
        // byte, so only the low eight bits are compared.
        if ((byte) element.tag == 82 || (byte) element.shorts[5] == 10) {
            return;
        }

        Element local = (Element) element.slots[14];
        Element out = new Element((Element) local.slots[7], (byte) 1);
        Element d = (Element) local.slots[5];

        // The write order below is the record layout; any reader must consume fields in exactly
        // this order and width, so inserting, removing or reordering a write changes the format.
        BattleManager.writeInt(BattleManager.recordHeader, out);

        // Flags are stored as one byte each, 1 for any nonzero value and 0 for zero.
        BattleManager.writeByte((byte) (local.shorts[4] != 0 ? 1 : 0), out);
        // Narrowed to a byte, so only the low eight bits survive; a value of 300 is stored as 44.
        BattleManager.writeByte((byte) local.ints[6], out);

        BattleManager.writeInt(d.ints[32], out);
        BattleManager.writeInt(d.ints[20], out);
        // This field is cut to 16 bits before writing, unlike the full ints around it.
        sendShort((short) d.ints[28], out);
        BattleManager.writeInt(d.ints[19], out);

        // Exactly 20 shorts are written, so the array in slot 6 must hold at least 20 entries.
        for (int i = 0; i < 20; i++) {
            sendShort(((short[]) d.slots[6])[i], out);
        }
        BattleManager.writeByte((byte) d.ints[35], out);

        int i = 0;
        // Writes one presence byte for each of 44 entries; the array in slot 2 must hold at least
        // 44 non-null elements.
        for (int j = 0; j < 44; j++) {
            BattleManager.writeByte((byte) (((Element[]) local.slots[2])[j].flag != 0 ? 1 : 0), out);
        }

        // Ten values from the int array, each cut to a byte.
        for (i = 0; i < 10; i++) {
            BattleManager.writeByte((byte) ((int[]) local.slots[9])[i], out);
        }

        BattleManager.writeByte((byte) local.ints[14], out);

        i = local.offset;
        byte b1;
        if (i != 0) {
            b1 = 1;
        } else {
            b1 = 0;
        }

        BattleManager.writeByte((byte) b1, out);
        BattleManager.writeByte((byte) local.ints[9], out);
        BattleManager.writeByte((byte) local.ints[8], out);
        BattleManager.writeByte((byte) local.ints[15], out);

        // Two passes over the same 11 entries: all active flags first, then all plain flags, not
        // interleaved.
        for (i = 0; i < 11; i++) {
            BattleManager.writeByte((byte) (((Element[]) local.slots[6])[i].active != 0 ? 1 : 0), out);
        }

        for (i = 0; i < 11; i++) {
            BattleManager.writeByte((byte) (((Element[]) local.slots[6])[i].flag != 0 ? 1 : 0), out);
        }

        b1 = (byte) (getDisplayState().active != 0 ? 1 : 0);
        BattleManager.writeByte((byte) b1, out);

        b1 = (byte) (local.ready != 0 ? 1 : 0);
        BattleManager.writeByte((byte) b1, out);

        b1 = (byte) (local.shorts[9] != 0 ? 1 : 0);
        BattleManager.writeByte((byte) b1, out);
        BattleManager.writeByte((byte) local.ints[16], out);
        BattleManager.writeByte((byte) local.ints[18], out);
        BattleManager.writeByte((byte) local.ints[17], out);

        b1 = (byte) (local.mode != 0 ? 1 : 0);
        BattleManager.writeByte((byte) b1, out);

        BattleManager.writeByte((byte) local.ints[24], out);
        BattleManager.writeByte((byte) local.ints[11], out);

        // The record is only complete once flushed; returning early before this point would leave
        // it unwritten.
        BattleManager.flushRecord(out);
    }

    /**
     * Routes one directional input through the current phase and mode; talk picks the direction,
     * -1 when true and 1 otherwise.
     */
    public static void updateTurn(boolean talk, Element element) {
        Element d = (Element) element.slots[21];
        int phase = d.ints[45];
        int activeMode = BattleManager.getState(d);
        int i;

        switch (phase) {
            case 0:
            case 1:
            case 2:
                boolean hasPendingTurn = false;

                if (activeMode == 1 || activeMode == 6) {
                    hasPendingTurn = true;
                }

                if (hasPendingTurn || isDirectionKey(activeMode)) {
                    // Consumes the pending input flag so one press is handled only once.
                    if (element.shorts[0] != 0) {
                        element.shorts[0] = 0;
                        i = talk ? -1 : 1;
                        if (canAct(d)) {
                            // Pressing the same way as the current direction plays an effect and
                            // reduces both speeds; the opposite way only sets the flag in slot 8.
                            if (i == d.ints[6]) {
                                int animId;
                                if (d.ints[48] == 1 || d.ints[48] == 6) {
                                    animId = 18;
                                } else {
                                    animId = 19;
                                }

                                BattleManager.playEffect(null, 0, 0, animId, -1, (Element) ((Element) BattleManager.root.slots[1]).slots[14]);

                                if (d.ints[48] == 1 || d.ints[48] == 6) {
                                    // A smaller step of 10 applies in modes 1 and 6, and 15
                                    // otherwise; both are bounded by 700.
                                    d.ints[7] = decayToward(d.ints[7], 10, 700);
                                    d.ints[9] = decayToward(d.ints[9], 10, 700);
                                } else {
                                    d.ints[7] = decayToward(d.ints[7], 15, 700);
                                    d.ints[9] = decayToward(d.ints[9], 15, 700);
                                }

                                setDirection(d);
                            } else {
                                d.ints[8] = 1;
                            }

                            // The time is cut to an int, so it can wrap; only differences between
                            // such stamps are meaningful.
                            int turnTime = (int) System.currentTimeMillis();
                            d.ints[23] = turnTime;
                            return;
                        } else {
                            return;
                        }

                    }
                } else if (activeMode == 14 || activeMode == 17 || isActive(d) || d.count != 0) {
                    // In phase 2 with a nonzero count, talk picks command 13 and otherwise command
                    // 16.
                    if (phase == 2 && d.count != 0) {

                        if (talk) {
                            handleCommand(13, d);
                        } else {
                            handleCommand(16, d);
                        }

                        return;
                    }
                } else {

                    Element otherV = (Element) element.slots[20];
                    // On a successful step, records which way it went: 1 for talk and 2 otherwise.
                    if (tryStep(talk, element.shorts[1] != 0, otherV)) {
                        element.ints[15] = talk ? 1 : 2;
                        return;
                    } else if (element.shorts[1] != 0) {
                        // Keeps the step flag set only while the state is not 11.
                        element.shorts[1] = (short) (BattleManager.getState(d) != 11 ? 1 : 0);

                        return;
                    }

                }

                break;
            case 7:
                break;
            case 4:
                // In phase 4 only the false direction marks slot 27 with 14.
                if (BattleManager.isPending(d) && !talk) {
                    ((Element) element.slots[21]).ints[27] = 14;
                }
                return;
        }
    }

    /** Adds a rectangle to the dirty list; once three are held it is merged where the combined area is smallest. */
    public static void addDirtyRect(short x, short y, short width, short height, Element rects) {
        if (width <= 0) {
            return;
        }

        if (height <= 0) {
            return;
        }

        // The area is computed as an int, so multiplying two shorts cannot overflow here.
        int area2 = width * height;
        boolean combined = false;
        int combined2Index = 1;
        short overlabXByIndex = 0;
        short overlabYByIndex = 0;
        short overlapWidthByIndex = 0;
        short overlaoHeightByIndex = 0;
        // Starts above any reachable union area so the first candidate always wins.
        int bestCombins = 2000000;
        int bestIndex = 0;

        int[] array = (int[]) rects.slots[0];
        int length = rects.ints[2];

        // First pass: the new rectangle is merged into the first stored one whose union wastes no
        // more than the allowance in ints[1]; for example 10x10 joined with a 10x10 touching it
        // gives 20x10, which wastes 0.
        for (int j = 0; j < length; j++) {
            short element_x = ((short[]) rects.slots[3])[j];
            short element_y = ((short[]) rects.slots[4])[j];
            short element_width = ((short[]) rects.slots[5])[j];
            short element_height = ((short[]) rects.slots[2])[j];

            short area_x = x;
            if (element_x < x) {
                area_x = element_x;
            }

            short area_y = y;
            if (element_y < y) {
                area_y = element_y;
            }

            // Right and bottom edges are summed in short arithmetic, so coordinates near 32767
            // wrap around.
            short area_right = (short) (element_x + element_width);
            short rightBound = (short) (x + width);
            if (area_right > rightBound) {
                rightBound = area_right;
            }

            short newWidth = (short) (rightBound - area_x);
            short areaBottom = (short) (element_y + element_height);
            short bottomBound = (short) (y + height);
            if (areaBottom > bottomBound) {
                bottomBound = areaBottom;
            }

            short newHeight = (short) (bottomBound - area_y);
            int newArea = newWidth * newHeight;

            // Grow this rectangle when the merge wastes no more than the allowed area
            if (newArea - (((int[]) rects.slots[0])[j] + area2) <= rects.ints[1]) {
                ((short[]) rects.slots[3])[j] = area_x;
                ((short[]) rects.slots[4])[j] = area_y;
                ((short[]) rects.slots[5])[j] = newWidth;
                ((short[]) rects.slots[2])[j] = newHeight;
                array[j] = newArea;
                return;
            }

            if (newArea < bestCombins) {
                bestCombins = newArea;
                overlabXByIndex = area_x;
                overlabYByIndex = area_y;
                overlapWidthByIndex = newWidth;
                overlaoHeightByIndex = newHeight;
                bestIndex = j;
            }
        }

        // With fewer than three entries the new rectangle is appended, so the arrays must hold at
        // least three slots.
        if (length < 3) {
            ((short[]) rects.slots[3])[length] = x;
            ((short[]) rects.slots[4])[length] = y;
            ((short[]) rects.slots[5])[length] = width;
            ((short[]) rects.slots[2])[length] = height;
            array[length] = width * height;
            rects.ints[2] = rects.ints[2] + 1;
            return;
        }

        // Look for two stored rectangles whose union is cheaper, freeing a slot for the new one
        for (int i = 0; i < 2; i++) {
            for (int j = i + 1; j < 3; j++) {
                short x1 = ((short[]) rects.slots[3])[i];
                short y1 = ((short[]) rects.slots[4])[i];
                short width1 = ((short[]) rects.slots[5])[i];
                short height1 = ((short[]) rects.slots[2])[i];
                short x2 = ((short[]) rects.slots[3])[j];
                short y2 = ((short[]) rects.slots[4])[j];
                short width2 = ((short[]) rects.slots[5])[j];
                short height2 = ((short[]) rects.slots[2])[j];

                short left = x2;
                if (x1 < x2) {
                    left = x1;
                }

                short top = y2;
                if (y1 < y2) {
                    top = y1;
                }

                short right1 = (short) (x1 + width1);
                short right = (short) (x2 + width2);
                if (right1 > right) {
                    right = right1;
                }

                short unionWidth = (short) (right - left);
                short bottom1 = (short) (y1 + height1);
                short bottom = (short) (y2 + height2);
                if (bottom1 > bottom) {
                    bottom = bottom1;
                }

                short unionHeight = (short) (bottom - top);
                int combinedArea = unionWidth * unionHeight;
                if (combinedArea < bestCombins) {
                    combined = true;
                    bestCombins = combinedArea;
                    overlabXByIndex = left;
                    overlabYByIndex = top;
                    overlapWidthByIndex = unionWidth;
                    overlaoHeightByIndex = unionHeight;
                    // When a pair wins, its lower index takes the union and its higher index takes
                    // the new rectangle.
                    bestIndex = i;
                    combined2Index = j;
                }
            }
        }

        ((short[]) rects.slots[3])[bestIndex] = overlabXByIndex;
        ((short[]) rects.slots[4])[bestIndex] = overlabYByIndex;
        ((short[]) rects.slots[5])[bestIndex] = overlapWidthByIndex;
        ((short[]) rects.slots[2])[bestIndex] = overlaoHeightByIndex;
        // Without a pair win, bestIndex is the stored entry found in the first pass, and the new
        // rectangle is absorbed into it.
        array[bestIndex] = bestCombins;
        if (combined) {
            ((short[]) rects.slots[3])[combined2Index] = x;
            ((short[]) rects.slots[4])[combined2Index] = y;
            ((short[]) rects.slots[5])[combined2Index] = width;
            ((short[]) rects.slots[2])[combined2Index] = height;
            array[combined2Index] = width * height;
        }
    }

    /**
     * Handles one input state; state equal to ints[17] of the data element means the same choice
     * as before.
     */
    public static void handleState(int state, Element element) {
        // Any existing child under slot 13 is cleared before the input is processed.
        if ((Element) ((Element) ((Element) element.slots[12]).slots[13]).slots[1] != null) {
            BattleManager.clearChild((Element) ((Element) element.slots[12]).slots[13]);
        }

        Element d = (Element) element.slots[21];
        int phase = d.ints[45];
        int activeMode = BattleManager.getState(d);

        int hadoChild = d.ints[17];

        switch (phase) {

            case 0:
            case 7:

                if (activeMode == 14 || activeMode == 17) {
                    // The mask 0x94 tests a group of bits together; the action fires only when any
                    // of them being set matches state being 1.
                    int isForwardChargeActive = (((Element) d.slots[0]).ints[3] & 0x94);
                    if ((isForwardChargeActive != 0 ? 1 : 0) == (state == 1 ? 1 : 0)) {
                        BattleManager.triggerAction(d);
                    }

                    return;
                }
                // A different state in phase 7 is dropped when the other element's kind is valid.
                if (state != hadoChild) {

                    if (isValidKind(((Element) element.slots[20]).ints[6]) && phase != 0) {
                        return;
                    }
                } else if (phase == 0 && d.ints[43] == 1 && activeMode != 6) {

                    handleCommand(6, d);
                    return;
                }

                BattleManager.applyInput(state, d);
                break;

            case 2:

                // A blocked element only records the result in slot 37: 7 for the same state and 4
                // for a different one.
                if (isBlocked(d)) {
                    if (state == hadoChild) {
                        ((Element) element.slots[21]).ints[37] = 7;
                        return;
                    } else {
                        ((Element) element.slots[21]).ints[37] = 4;
                        return;
                    }
                }

                if (hasFreeSpace(d)) {

                    if (state == hadoChild && d.ints[43] == 1) {
                        d.ints[37] = 6;
                        return;
                    }

                } else if (d.count != 0) {

                    if (state == hadoChild) {
                        int direction = getDirection((Element) element.slots[20]);

                        if (direction == 1) {
                            // Direction 1 falls through to the end without issuing a command.
                            break;
                        }

                        handleCommand(18, (Element) element.slots[21]);
                        return;
                    }
                    handleCommand(15, (Element) element.slots[21]);
                    return;
                } else {
                    if (state == hadoChild) {
                        handleCommand(3, (Element) element.slots[21]);
                        return;
                    }
                    handleCommand(8, (Element) element.slots[21]);
                    return;
                }
                break;

            case 4:

                if (BattleManager.isPending(d) && state != hadoChild) {
                    d.ints[27] = 17;
                }

                break;
        }

    }

    /**
     * Returns false only when sound is disabled in the global settings; otherwise true, even when
     * nothing is started.
     */
    public static boolean updateSoundChannel(int bassClef, Element global) {

        if (((Element) ((Element) BattleManager.root.slots[1]).slots[14]).shorts[8] == 0) {
            return false;
        }
        // Only channel 0 is used.
        int trebleClef = 0;

        // Skips work when the channel already plays this track and is active.
        if (((int[]) global.slots[5])[trebleClef] != bassClef || ((Element[]) global.slots[3])[trebleClef].active == 0) {

            assignChannel(((Element[]) global.slots[4])[bassClef], ((Element[]) global.slots[3])[trebleClef]);
            ((Element[]) global.slots[3])[trebleClef].active = 0;

            if (((Element[]) global.slots[3])[trebleClef].flag == 0) {
                Element soundBlock = BattleManager.getSettings();
                int soundToPlay = ((Element) ((Element[]) global.slots[3])[trebleClef].slots[0]).ints[0];

                int loopNumber = 1;
                if (((Element[]) global.slots[3])[trebleClef].active != 0) {
                    loopNumber = -1;
                }

                if (soundBlock.active != 0 && isSpecialKey(soundToPlay)) {
                    Sound sound = (Sound) BattleManager.sounds.elementAt(soundToPlay);

                    // A loop count of -1 is turned into 0 before play.
                    if (loopNumber == -1) {
                        loopNumber = 0;
                    }

                    if (sound != null) {
                        sound.play(loopNumber);
                    }
                }

            } else {
                Element soundBlock = BattleManager.getSettings();
                int soundToPlay = ((Element) ((Element[]) global.slots[3])[trebleClef].slots[0]).ints[0];

                // A paused channel is resumed instead of restarted, and the pause flag is cleared.
                if (soundBlock.active != 0 && isSpecialKey(soundToPlay)) {
                    Sound sound = (Sound) BattleManager.sounds.elementAt(soundToPlay);
                    if (sound != null) {
                        sound.resume();
                    }
                }
                ((Element[]) global.slots[3])[trebleClef].flag = 0;
            }

            ((int[]) global.slots[5])[trebleClef] = bassClef;
        }
        return true;
    }

    /**
     * Pushes a command onto the stack in slot 9 and builds the matching child; the previous
     * command is kept in shorts[6].
     */
    public static void pushCommand(byte command, Element parent) {
        Element child = null;

        parent.shorts[6] = (byte) parent.shorts[5];
        parent.shorts[5] = command;

        if ((Element) parent.slots[5] != null) {
            BattleManager.clearState(0);
        }

        switch (command) {
            case 0:
                // Commands 0 and 7 reset the index to -1, so after the increment below they are
                // stored in slot 0 and start a new stack.
                parent.ints[5] = -1;
                child = new Element(parent, 87);
                break;

            case 1:
                selectEntry(0, (Element) parent.slots[14]);
                child = new Element(parent, 87);
                break;

            case 2:
            case 3:
                selectEntry(1, (Element) parent.slots[14]);
                child = new Element(parent, 87);
                break;

            case 5:

                child = new Element(parent, command, 51, 3000, false);

                updateSoundChannel(4, (Element) parent.slots[13]);
                break;

            case 4:
                child = new Element(parent, command, 54, 3000, false);

                Element s1 = (Element) parent.slots[13];
                Element matchesByID = BattleManager.findEntry(20, true, (Element) BattleManager.root.slots[1]);

                s1.slots[2] = matchesByID;
                matchesByID = BattleManager.findEntry(21, true, (Element) BattleManager.root.slots[1]);

                s1.slots[1] = matchesByID;
                linkTo(s1, (Element) ((Element) BattleManager.root.slots[1]).slots[6]);
                break;

            case 6:
                child = new Element(parent, command, 52, 0);
                break;

            case 7:
                parent.ints[5] = -1;
                child = new Element(parent, command, 71, 66);
                break;

            case 8:
                child = new Element(parent, command, 72, 66);
                break;

            case 9:
            case 10:
            case 11:
            case 13:
            case 14:
            case 15:
            case 30:
                child = new Element(parent, command, 73, 66);
                break;

            case 16:
                child = new Element(parent, command, 74, 26);

                break;

            case 12:
                child = new Element(parent, command, 83, 66);
                break;

            case 17:
                child = new Element(parent, command, 75, 91);
                break;

            case 18:

                child = new Element(parent, command, 76, 16);
                break;

            case 19:
                child = new Element(parent, command, 55, 63);
                break;

            case 20:
                child = new Element(parent, command, 80, 66);
                break;

            case 21:
                child = new Element(parent, command, 82, 51);
                break;

            case 22:
                child = new Element(parent, command, 77, 66);
                break;

            case 23:
                child = new Element(parent, command, 78, 66);
                break;

            case 24:
            case 25:
            case 26:
                child = new Element(parent, command, 79, 59);
                break;

            case 27:
            case 28:
                child = new Element(parent, command, 81, 67);
                break;

            case 29:
                child = new Element(parent, command, 57, 76);
                break;
        }

        // No bound is checked; pushing beyond the byte array's length throws an index error.
        parent.ints[5] = parent.ints[5] + 1;
        byte[] commandQueue = ((byte[]) parent.slots[9]);

        commandQueue[parent.ints[5]] = command;
        BattleManager.attachChild(parent, child);
        setPage((byte) 2, child, -2);
    }

    /**
     * Moves the selection by count steps; a container with tag 4 scrolls to the next selectable
     * model instead of stepping the index.
     */
    private static void cycleSelection(int count, boolean active, Element container) {

        if ((byte) container.tag == 4) {
            int i = -1;
            short wrapper[] = new short[2];
            Element[] models = ((Element[]) container.slots[4]);
            int j;

            if (count == 1) {
                for (j = 0; j < container.ints[1]; j++) {
                    tryStepRange(wrapper, models[j], true, (Element) container.slots[7]);
                    if (wrapper[1] > 0 && BattleManager.isSelectable(models[j])) {
                        i = j;
                        break;
                    }
                }

            } else {

                for (j = container.ints[1] - 1; j >= 0; j--) {
                    tryStepRange(wrapper, models[j], false, (Element) container.slots[7]);
                    if (wrapper[1] < 0 && BattleManager.isSelectable(models[j])) {
                        i = j;
                        break;
                    }
                }
            }

            if (i >= 0) {
                if (((models[i] instanceof Element) && isSameOrAncestor((byte) models[i].tag, (byte) 29))) {
                    Element e = (Element) models[i].slots[2];

                    int n = BattleManager.getSpacing(e);
                    int n2 = count * (n + getExtent(e));
                    BattleManager.scrollBy((short) 0, (short) n2, (Element) container.slots[7]);

                } else {
                    Element m = (Element) container.slots[7];
                    boolean direction;
                    if (count == 1) {
                        direction = true;
                    } else {
                        direction = false;
                    }

                    measureStep((Element) models[i], direction, m);

                }
                updateEdges(container);
                updateVisibility(container, -112, 0, container);
            }
            return;
        }

        int i = container.ints[2];
        int m = i;
        int min = container.ints[1];
        int overflow = container.shorts[0];
        int underflow = container.shorts[1];
        // Steps the index with wraparound; with wrap enabled, a full cycle back to the start ends
        // the loop.
        do {

            i += count;
            int n2 = i;
            if (i < 0) {
                i = min - 1;
            }
            if (i >= min) {
                i = 0;
            }

            if (overflow != 0) {
                if (i != m) {

                    continue;

                }
                break;

            }
            // Without wrap the index is clamped to the last in-range value, and it falls back to
            // the current one when that entry is not selectable.
            if (i != n2) {
                i = n2 - count;
                if (underflow != 0 && ((Element[]) container.slots[4])[i].offset == 0) {
                    i = container.ints[2];
                }
                break;

            }

        } while (underflow != 0 && ((Element[]) container.slots[4])[i].offset == 0);

        // When active, the saved index in ints[3] is restored before the new index is selected
        // through selectIndex.
        if (active) {
            if (container.ints[3] != container.ints[2]) {

                container.ints[2] = container.ints[3];
            }
            selectIndex(i, true, container);

            updateVisibility(container, -112, 0, container);

        } else {
            container.ints[2] = i;
        }
    }

    /**
     * Releases an element according to its tag; tag 87 also disposes the element in slot 17
     * recursively.
     */
    public static void dispose(Element obj) {
        Element parent;
        switch ((byte) obj.tag) {
            case 0:
                BattleManager.detach((Element) obj.slots[16], (Element) ((Element) BattleManager.root.slots[1]).slots[6]);
                BattleManager.destroy(obj);
                return;

            case 87:
                updateFrameOf(obj);

                setMode(22, (Element) obj.slots[12]);
                obj.slots[19] = null;
                Vector vector = (Vector) ((Element) ((Element) obj.slots[20]).slots[8]).slots[0];
                int i = vector.indexOf((Element) obj.slots[41]);
                if (i >= 0) {
                    BattleManager.unregister(obj);
                }

                BattleManager.destroy(obj);
                dispose((Element) obj.slots[17]);
                parent = (Element) obj.slots[12];
                setMode(41, parent);

                break;

            case 26:
                BattleManager.destroy(obj);
                parent = (Element) obj.slots[12];
                if ((byte) parent.shorts[5] != 11) {
                    ((Element) ((Element) obj.slots[12]).slots[14]).shorts[0] = 1;
                }
                break;

            case 59:
                BattleManager.releaseResources(obj);
                BattleManager.destroy(obj);
                break;

            case 78:
                parent = (Element) BattleManager.root.slots[1];
                if ((Element) obj.slots[9] != null) {
                    BattleManager.detach((Element) obj.slots[9], (Element) ((Element) parent.slots[14]).slots[8]);
                    obj.slots[9] = null;
                }
                int aux = obj.ints[0];

                // Only values below 84 are passed to setMode before mode 6.
                if (aux < 84) {
                    setMode(obj.ints[0], parent);
                }
                setMode(6, parent);
                break;

            default:
                BattleManager.destroy(obj);
                break;
        }

        return;
    }


    public static void applyFlip(Element element) {
        int velocity;
        int scaleFactor;
        int hFlipBonus;
        if (element.ints[43] == 0) {
            velocity = BattleManager.scaledSpeed(0x20000, element);
        } else {
            // The non-zero branch starts from 0x28000 (2.5 in 16.16) instead of 0x20000 (2.0),
            // before scaling by the element.
            velocity = BattleManager.scaledSpeed(0x28000, element);
        }

        // A value of -1 reverses the direction, so both derived components below take the opposite
        // sign.
        if (element.ints[17] == -1) {
            velocity = -velocity;
        }

        switch (((Element) element.slots[0]).ints[3] & 0x1fff) {
            case 4:
            case 8: {
                scaleFactor = 61604;
                break;
            }
            case 128:
            case 256: {
                scaleFactor = 56754;
                break;
            }
            default: {
                scaleFactor = 65536;
                break;
            }
        }
        // 16.16 fixed-point multiply: the widening to long keeps velocity * scaleFactor from
        // overflowing int before the shift. A scale of 65536 is 1.0, so the default case leaves
        // the speed unchanged; 61604 is about 0.94 and 56754 about 0.87.
        element.ints[49] = (int) ((((long) (velocity)) * scaleFactor) >> 16);


        switch (((Element) element.slots[0]).ints[3] & 0x1fff) {
            case 4: {
                hFlipBonus = -22413;
                break;
            }
            case 8: {
                hFlipBonus = 22413;
                break;
            }
            case 128: {
                hFlipBonus = -32768;
                break;
            }
            case 256: {
                hFlipBonus = 32768;
                break;
            }
            default: {
                hFlipBonus = 0;
                break;
            }
        }
        // Same 16.16 multiply for the second component. The sign of hFlipBonus follows the case
        // pair, so 4 and 128 give the negated product and 8 and 256 the plain one; the default
        // gives 0.
        element.ints[50] = (int) ((((long) (velocity)) * hFlipBonus) >> 16);

        // For a boss, a positive ints[50] is cancelled: direction is toggled, ints[49] is negated
        // and ints[50] is cleared, so only ints[49] remains, with the opposite sign.
        if (IsBoss(element)
                && element.ints[50] > 0) {
            toggleDirection(element);
            element.ints[49] = -element.ints[49];
            element.ints[50] = 0;
        }
    }

    public static void wrapText(Element textObject) {
        Element renderParams;
        short availableWidth;
        short[] lineEdges;
        short[] linePositions;
        int currentWidth;
        short lastSpacePos;
        byte currentChar;
        int currentPos;
        short lineCount;
        byte previousChar;
        short[] offsetArray;
        short[] heightArray;
        short i;

        availableWidth = BattleManager.getWidth(textObject); // width of rect for word wrapping
        renderParams = (Element) textObject.slots[2];
        // A zero width or missing render parameters leaves the object's existing line data
        // untouched.
        if ((availableWidth == 0) || (renderParams == null)) {
            return;
        }

        // When extra is 0 no wrapping is done and the object is marked as holding a single line.
        if (textObject.extra == 0) {
            textObject.ready = 1;
        } else {
            currentWidth = 0;    // Line width up to the last break candidate
            currentPos = 0;      // Width of the current line
            lastSpacePos = -1;   // Position of last space encountered

            // Get text buffer reference
            Element textSource = (Element) textObject.slots[3];

            // Maximum number of lines (length + 1)
            int textLength = BattleManager.textLength((byte[]) textSource.slots[0]);
            // Capacity is one line per character plus one: each break consumes at least one
            // character.
            int numLines = textLength + 1;
            // Initialize arrays for line positions and widths
            linePositions = new short[numLines];
            lineEdges = new short[numLines];

            // Store first line's starting position
            linePositions[0] = 0;
            lineCount = 1;  // Current line count
            i = 0;           // Buffer position

            // Process text until end of string
            while ((currentChar = ((byte[]) textSource.slots[0])[i]) != 0) {
                // Track spaces and line endings
                if (currentChar == 32 || currentChar == 13) {
                    // Spaces and carriage returns are break candidates. currentWidth records the
                    // line width up to, but not including, this character.
                    lastSpacePos = i;
                    currentWidth = currentPos;
                }

                // A carriage return always forces a break; any other character is added only while
                // it still fits within availableWidth.
                if (currentChar != 13 && (i == linePositions[lineCount - 1]
                        || currentPos + BattleManager.charWidth(currentChar, currentPos == 0, true, renderParams) <= availableWidth)) {
                    // Add character width
                    currentPos += BattleManager.charWidth(currentChar, currentPos == 0, false, (Element) textObject.slots[2]);
                } else {
                    // Line break: end the line at the last space, or before the current character
                    previousChar = 0;
                    // With no break candidate on the line, the line is split just before the
                    // current character. A line's first character always stays on it.
                    if (lastSpacePos == -1) {
                        lastSpacePos = (short) (i - 1);
                        currentWidth = currentPos;
                        previousChar = ((byte[]) textSource.slots[0])[lastSpacePos];
                    } else if (lastSpacePos > 0) {
                        previousChar = ((byte[]) textSource.slots[0])[lastSpacePos - 1];
                    }

                    // Calculate line width
                    currentWidth = currentWidth
                            + (BattleManager.charWidth(previousChar, currentWidth == 0, true, renderParams)
                            - BattleManager.charWidth(previousChar, currentWidth == 0, false, renderParams));

                    lineEdges[lineCount - 1] = (short) currentWidth;
                    linePositions[lineCount++] = (short) (lastSpacePos + 1);
                    // Scanning resumes after the break point, so characters after the last space
                    // are measured again on the new line. The i += 1 below moves past the space or
                    // split point.
                    i = lastSpacePos;
                    lastSpacePos = -1;
                    currentPos = 0;
                }

                i += 1;
            }

            // Copy final arrays
            offsetArray = new short[lineCount + 1];
            heightArray = new short[lineCount];
            for (int line = 0; line < lineCount; line++) {
                offsetArray[line] = linePositions[line];
                heightArray[line] = lineEdges[line];
            }

            // Handle final line
            if (i > 0) {
                byte lastChar = ((byte[]) textSource.slots[0])[i - 1];
                int adjustedWidth = currentPos + (BattleManager.charWidth(lastChar, currentPos == 0, true, renderParams)
                        - BattleManager.charWidth(lastChar, currentPos == 0, false, renderParams));
                currentPos = adjustedWidth;
            }

            // Set final line position
            offsetArray[lineCount] = i;
            heightArray[lineCount - 1] = (short) currentPos;

            // Store results
            textObject.slots[4] = offsetArray;
            textObject.slots[5] = heightArray;
            textObject.ready = lineCount;
            textObject.offset = (short) availableWidth;

            // Update text dimensions
            int totalHeight = (lineCount - 1) * (BattleManager.getLineHeight(renderParams) + getState(renderParams))
                    + BattleManager.getLineHeight(renderParams);
            BattleManager.setSize(availableWidth, (short) totalHeight, textObject);

        }
    }

    public static void initStore(Element owner, byte storeMode, int dataSize, boolean recordExists, Element storeElement) {
        storeElement.slots[1] = new byte[4];
        storeElement.flag = storeMode;
        // -1 marks the record size as not yet known. This makes mode 0 query the record store just
        // below.
        storeElement.ints[3] = -1;
        storeElement.slots[2] = new Element(owner, 46);

        switch ((byte) storeElement.flag) {
            case 0: {
                if (storeElement.ints[3] < 0) {
                    Element nameSource = (Element) storeElement.slots[2];
                    RecordStore recordStore = null;
                    int recordSize = 0;
                    try {
                        recordStore = RecordStore.openRecordStore(BattleManager.getStoreName(nameSource), true);
                        // The newest record is assumed to have the ID just below
                        // getNextRecordID(). Any failure, such as an empty store, gives a size of
                        // 0.
                        recordSize = recordStore.getRecordSize(recordStore.getNextRecordID() - 1);
                    } catch (Throwable exception) {
                        recordSize = 0;
                    }
                    // The close is done in a separate try so that a failed open or size query
                    // still closes the store, and a failed close is ignored.
                    try {
                        if (recordStore != null) {
                            recordStore.closeRecordStore();
                        }
                    } catch (Throwable exception2) {
                        // Ignore.
                    }
                    storeElement.ints[3] = recordSize;
                }
                storeElement.ints[0] = storeElement.ints[3];
                // This buffer is replaced straight away by the result of loadData, so the size
                // read from the store only seeds ints[0] and ints[3].
                storeElement.slots[0] = new byte[storeElement.ints[0]];
                storeElement.slots[0] = loadData(((Element) storeElement.slots[2]), (byte[]) null, 0, false);
                int length = (storeElement.slots[0] == null ? -1 : ((byte[]) storeElement.slots[0]).length);
                // A null load marks the store inactive. Otherwise ints[0], ints[2] and ints[3] all
                // take the loaded length and reading starts just after the header.
                if (length == -1) {
                    storeElement.active = 0;
                } else {
                    storeElement.ints[0] = ((byte[]) storeElement.slots[0]).length;
                    storeElement.ints[3] = storeElement.ints[0];
                    storeElement.ints[2] = length;
                    storeElement.ints[1] = BattleManager.headerSize();
                    // The checksum covers only the bytes after the header. The store is active
                    // only when this matches the value saved in the header.
                    int checksum = (int) BattleManager.checksum(((byte[]) storeElement.slots[0]), BattleManager.headerSize(), storeElement.ints[2] - BattleManager.headerSize());
                    // The stored checksum is read with the position reset to the start
                    storeElement.ints[1] = 0;
                    int expected = BattleManager.storedChecksum(storeElement);
                    storeElement.ints[1] = BattleManager.headerSize();
                    storeElement.active = (short) (checksum == expected ? 1 : 0);
                }
                break;
            }
            case 1:
            case 2: {
                // Modes 1 and 2 start with an empty buffer of header plus dataSize bytes, and the
                // read, write and length positions all sit at the header end.
                storeElement.ints[0] = BattleManager.headerSize() + dataSize;
                storeElement.slots[0] = new byte[storeElement.ints[0]];
                storeElement.ints[3] = BattleManager.headerSize();
                storeElement.ints[1] = BattleManager.headerSize();
                storeElement.ints[2] = BattleManager.headerSize();
                storeElement.active = 1;
                break;
            }
            default:
                break;

        }
    }

    public static void renderPart(int anchorMode, boolean useExistingSize, Element src, Element target) {
        if (useExistingSize) {
            short width = 0;
            short height = 0;
            if (anchorMode == 1 || anchorMode == 2 || anchorMode == 3) {
                int[] sizes = (int[]) src.slots[1];
                // When src.active is set, the size includes the extra amounts held in sizes[4] and
                // sizes[5].
                width = (short) (((byte) src.active != 0) ? (sizes[0] + sizes[4]) : (short) sizes[0]);
                sizes = (int[]) src.slots[1];
                height = (short) (((byte) src.active != 0) ? (sizes[1] + sizes[5]) : (short) sizes[1]);
            }
            switch (anchorMode) {
                case 1: {
                    resize(width, height, target);
                    break;
                }
                case 2: {
                    BattleManager.setSize(width, height, target);
                    break;
                }
                case 3: {
                    // Mode 3 keeps the target's centre fixed: the new bounds start at centre minus
                    // half the new size.
                    BattleManager.setBounds(
                            (short) ((GameRules.getX(target) + (BattleManager.getWidth(target) >> 1)) - (width >> 1)),
                            (short) ((GameRules.getY(target) + (BattleManager.getHeight(target) >> 1)) - (height >> 1)), width, height, target);
                    break;
                }
                case 4: {
                    short[] regionData = BattleManager.getBounds(src);
                    BattleManager.setBounds(regionData[0], regionData[1], regionData[2], regionData[3], target);
                    break;
                }
                case 5: {
                    int[] sizes = (int[]) src.slots[1];
                    int sizeValue = ((byte) src.active != 0) ? (sizes[0] + sizes[4]) : sizes[0];
                    setVisibleFlag2((sizeValue & 1) != 0, target);
                    break;
                }
            }
        } else {
            switch (anchorMode) {
                case 5: {
                    ((int[]) src.slots[1])[4] = BattleManager.isVisible(target) ? 1 : 0;
                    break;
                }
                case 1: {
                    storeValues(target.mode, target.count, src);
                    break;
                }
                case 2:
                case 3: {
                    storeValues(target.dirty, target.flag, src);
                    break;
                }
                case 4: {
                    storeBounds(target.mode, target.count, target.dirty, target.flag, src);
                    break;
                }
            }
        }
    }

    public static void updateScrollArrows(Element list) {
        if ((byte) list.tag != 4) {
            if ((Element) list.slots[5] != null) {
                if (list.shorts[0] == 0) {
                    int current = list.ints[2];
                    int lastIndex = list.ints[1] - 1;
                    int lastActive = -1;
                    int firstActive = -1;
                    // Find the first and last entries with a non-zero offset
                    for (int n = 0; n < list.ints[1]; n++) {
                        if (firstActive == -1 && ((Element[]) list.slots[4])[n].offset != 0) {
                            firstActive = n;
                        }
                        if (lastActive == -1 && ((Element[]) list.slots[4])[lastIndex - n].offset != 0) {
                            lastActive = lastIndex - n;
                        }
                        // (firstActive | lastActive) is -1 only while both are still -1, so the
                        // loop breaks once either side is found. The unfound side stays -1 and its
                        // arrow depends only on current.
                        if ((firstActive | lastActive) != -1) {
                            break;
                        }
                    }
                    // The down arrow in slot 5 is enabled while an active entry lies after
                    // current, and the up arrow in slot 6 while one lies before it.
                    BattleManager.setEnabled(current < lastActive, (Element) list.slots[5]);
                    BattleManager.setEnabled(current > firstActive, (Element) list.slots[6]);
                    return;
                }
                // When shorts[0] is non-zero, both arrows are always enabled.
                BattleManager.setEnabled(true, (Element) list.slots[5]);
                BattleManager.setEnabled(true, (Element) list.slots[6]);
            }
            return;
        }
        // For tag 4, the arrows depend on how far the first and last items lie from the visible
        // area held in slot 7.
        if ((Element) list.slots[5] != null && list.ints[1] > 0) {
            short[] scroll = new short[2];
            measureScroll(scroll, getFirstItem(list), false, (Element) list.slots[7]);
            BattleManager.setEnabled(scroll[1] < 0, (Element) list.slots[6]);
            measureScroll(scroll, BattleManager.getLastItem(list), true, (Element) list.slots[7]);
            BattleManager.setEnabled(scroll[1] > 0, (Element) list.slots[5]);
        }
    }

    private static boolean handleEvent(Element object, int event, int intflag, Element source) {
        boolean isTempOffline = false;

        if (event == -123 || event == -127 || event == -126 || event == -128 || event == -125) {
            // -123 is forwarded only with a non-zero intflag; the other listed events are
            // forwarded unconditionally. Tag 61 sources take the list path.
            if (event != -123 || intflag != 0) {
                if ((object instanceof Element) && isSameOrAncestor((byte) ((Element) object).tag, (byte) 64)) {
                    byte sourceTag = (byte) source.tag;
                    if (sourceTag != 61) {
                        BattleManager.forwardEvent(object, source);
                    } else {
                        BattleManager.forwardListEvent(object, source);
                    }
                }
            }
        }

        switch (event) {
            case -127: {
                if (((byte) source.tag) == 26) {
                    if (object instanceof Element) {
                        if (isSameOrAncestor((byte) ((Element) object).tag, (byte) 64)) {
                            if (intflag == 1) {
                                if (((byte) object.index) == 21) {
                                    BattleManager.setContent((Element) getObject(5, (Element) source.slots[9]), source);
                                } else if (((byte) object.index) == 5) {
                                    BattleManager.setContent(null, source);
                                }
                            }
                        }
                    }
                }
                isTempOffline = false;
                break;
            }
            case -126: {
                isTempOffline = false;
                break;
            }
            case -125: {
                isTempOffline = false;
                if (intflag == 0) {
                    isTempOffline = BattleManager.handleKey((byte) object.shorts[1], source);
                }
                break;
            }
            case -123: {
                if (object == source && intflag == 0) {
                    BattleManager.dismiss(source);
                }
                // -123 always reports the event as handled, whether or not a dismiss happened.
                isTempOffline = true;
                break;
            }
            case -122: {
                isTempOffline = BattleManager.moveSelection(intflag, true, source);
                break;
            }
            case -121: {
                isTempOffline = BattleManager.moveSelection(intflag, false, source);
                break;
            }
            case -118: {
                // The session's element in slot 1 is activated before the children are allocated
                // and the source is added to its list.
                BattleManager.setActive(true, (Element) BattleManager.session.slots[1]);
                allocateChildren(source);
                addIfAbsent(source, (Element) ((Element) BattleManager.session.slots[1]).slots[6]);
                isTempOffline = true;
                break;
            }
            default: {
                break;
            }
        }
        return isTempOffline;
    }

    private static void resetState2(Element element) {
        element.extra = 0;
        if (element.ints[27] != 0) {
            setMenuState(0, element);
            setPhase(0, element);
            handleCommand(element.ints[27], element);
            element.ints[50] = 0;
            element.ints[49] = 0;
            element.index = 0;
            element.ints[27] = 0;
            setFlag(true, element);
        } else {
            // Without a pending command, ints[50] takes one of four values chosen by ints[43] and
            // by whether slot 3 is active.
            element.ints[51] = 2;
            setPhase(2, element);
            setFlag(true, element);
            element.index = 1;
            int verticalMovementImmune;
            if (element.ints[43] == 0) {
                if (((Element) element.slots[3]).active != 0) {
                    verticalMovementImmune = element.ints[57];
                } else {
                    verticalMovementImmune = element.ints[54];
                }
            } else {
                if (((Element) element.slots[3]).active != 0) {
                    verticalMovementImmune = element.ints[55];
                } else {
                    verticalMovementImmune = element.ints[52];
                }
            }
            element.ints[50] = verticalMovementImmune;
            element.ints[49] = 0;
        }
        int eventId = 0;
        element.dirty = eventId;
        element.ints[31] = 2;
        element.ints[30] = 0;
    }

    public static void setFrame(int currSpeed, Element element) {
        element.shorts[5] = 0;
        // Passing the current value again rebuilds the item list for the selected entry, unless
        // the kind is invalid and mode is 0. A new value instead resets the selection to entry 0
        // and activates slot 5.
        if (currSpeed == element.ints[6]) {
            if ((!isValidKind(element.ints[6]))
                    && element.mode == 0) {
            } else {
                element.shorts[7] = 1;
                element.ints[7] = element.ints[20];
                ((Element) element.slots[5]).ints[47] = 0;
                resetAll2((Element) element.slots[5]);
                selectItem(element.ints[7], element.ints[19], (Element) element.slots[5]);
                BattleManager.setItems(((Element[][]) element.slots[3])[element.ints[7]], ((int[]) element.slots[10])[element.ints[7]], (Element) element.slots[5]);
            }
        } else {
            element.ints[6] = currSpeed;
            element.ints[7] = 0;
            element.shorts[7] = 1;
            ((Element) element.slots[5]).ints[47] = 0;
            resetAll2((Element) element.slots[5]);
            ((Element) element.slots[5]).active = 1;
        }
    }

    public static void releaseTarget(Element element) {
        // With nothing held in slot 18, there is nothing to release.
        if (((Element) element.slots[18]) == null) {
        } else {
            if (BattleManager.matches((Element) ((Element) BattleManager.session.slots[1]).slots[4], (Element) ((Element) element.slots[18]).slots[4])) {
                BattleManager.restoreFocus(element, (Element) BattleManager.session.slots[1]);
            }
            element.ints[13] = 0;
            element.ints[3] = 7;
            refreshMode(element);
            dispatch(0, element);
            updateTarget((Element) getObject(7, (Element) element.slots[9]), element);
            BattleManager.setSlot(5, element);
            setVisibleFlag2(false, (Element) element.slots[22]);
            BattleManager.dismiss((Element) element.slots[18]);
            BattleManager.setOwner(null, (Element) element.slots[18]);
            // Slot 18 is cleared only after dismiss and setOwner have used it.
            element.slots[18] = null;
            ((Element) BattleManager.session.slots[1]).ints[1] = 0;
            Element menuElement = BattleManager.getCurrent((Element) element.slots[20]);
            if ((menuElement != null) && hasTimer(menuElement)) {
                updateTimer(true, element);
            }
            BattleManager.refresh((Element) element.slots[20]);
        }
    }

    public static int computeOffset(int currSpeed, Element element) {
        // Any of the bits in 0x1a42 skips the slope table entirely and returns the base offset.
        if ((element.ints[3] & 0x1a42) != 0) {
            return BattleManager.baseOffset(element);
        }
        // From here currSpeed is relative to ints[5], so the result is the base value at ints[5]
        // and changes linearly away from it.
        currSpeed -= element.ints[5];

        int slope;
        switch (element.ints[3] & 0x1fff) {
            case 4: {
                slope = -23844;
                break;
            }
            case 8: {
                slope = 23844;
                break;
            }
            case 16: {
                slope = -60222;
                break;
            }
            case 32: {
                slope = 60222;
                break;
            }
            case 128: {
                slope = -37838;
                break;
            }
            case 256: {
                slope = 37838;
                break;
            }
            default: {
                slope = 0;
                break;
            }
        }

        if (slope > 0) {
            // 16.16 multiply of the slope by the distance from ints[5]. A positive slope is
            // measured from ints[6], and zero or negative from baseOffset. For example, slope
            // 23844 with a distance of 0x10000 adds 23844 to ints[6].
            return (int) ((((long) (slope)) * currSpeed) >> 16) + element.ints[6];
        } else {
            return (int) ((((long) (slope)) * currSpeed) >> 16) + BattleManager.baseOffset(element);
        }
    }

    public static void measureText(boolean ellipsis, Element textObject) {
        int totalWidth = 0;
        Element renderParams = (Element) textObject.slots[2];
        Element textBuffer = (Element) textObject.slots[3];
        if (textBuffer == null) {
        } else if ((renderParams == null)) {
        } else if ((textObject.extra == 0) || ((short[]) textObject.slots[4] != null)) {
            // Only result[0] is written, with the total width of the whole text. Any further
            // entries stay 0, and if ready is 0 this line fails.
            short[] result = new short[textObject.ready];
            int textLength = BattleManager.textLength((byte[]) textBuffer.slots[0]);
            Element font = (Element) renderParams.slots[0];
            Element renderFlags = (Element) renderParams.slots[1];
            int index = 0;

            if (textLength < 0) {
                textLength = BattleManager.textLength((byte[]) textBuffer.slots[0]) - 0;
            }
            if (textLength > 0) {
                byte ch;
                // Skip trailing padding, line feeds and characters without a glyph
                do {
                    ch = ((byte[]) textBuffer.slots[0])[0 + textLength - 1];
                } while (((ch == -1) || (ch == 0xA) || (lookupIndex(ch, font) == 255)) && (--textLength > 0));
                boolean isFirstChar = true;
                while (textLength-- > 0) {
                    byte next = ((byte[]) textBuffer.slots[0])[index++];
                    // The last character is flagged when textLength reaches 0, so end-of-text
                    // spacing or the ellipsis applies only to it.
                    totalWidth = totalWidth + getTableValue(renderFlags, next, isFirstChar, textLength <= 0, ellipsis, font);
                    isFirstChar = false;
                }
            }

            result[0] = (short) totalWidth;
            textObject.slots[5] = result;
        }
    }

    public static void advanceTick(Element element, boolean var, Element element2)
    {
        if (element2.ints[48] != 0) {
            if (var) {
                // A non-zero ints[48] counts a hit, adds its bonus to ints[1] and is cleared
                // below, so each pending value is applied only once.
                ++((short[]) element2.slots[6])[element2.ints[48]];
                element2.ints[1] = calcBonus(element2.ints[48], element2.ints[46] - element2.ints[44], element2) + element2.ints[1];
                BattleManager.playEffect(element, element2.ints[48], 0, 11, -1, ((Element) element2.slots[3]));
                ((Element) element2.slots[3]).count = 1;
                if (element2.ints[48] == 1) {
                    updateFocus((Element) element2.slots[3]);
                } else if (element2.ints[48] == 6) {
                    updateFocus((Element) element2.slots[3]);
                }
                element2.ints[26] = element2.ints[48];
            }
            element2.ints[48] = 0;
            if (element2.ints[45] == 2) {
                element2.ready = 1;
                // Commands are taken in order from slot 4, one per call, while ints[3] is below
                // the count in ints[2].
                if (element2.ints[3] < element2.ints[2]) {
                    handleCommand(((int[]) element2.slots[4])[element2.ints[3]++], element2);
                }
            } else {
                computeDelay(element2);
            }
        }
    }

    public static void buildWidget(Element optWidget, int customFrame, int itemWidth, int itemFrame, Element bossBattleMode, int slotIndex, Element callback, int warnDurationFrames, Element element3)
    {
        Element data22 = (Element) BattleManager.getChild(56, true, (Element) BattleManager.session.slots[1]);
        element3.slots[7] = (Element) getObject(16, (Element) data22);

        BattleManager.setOwner((Element) element3.slots[8], (Element) element3.slots[7]);

        element3.slots[4] = (Element) element3.slots[7];
        setWidgetFlag(optWidget, ((Element) getObject(22, (Element) data22)));
        showFrame(customFrame, (Element) element3.slots[4]);
        Element data23 = (Element) getObject(23, (Element) data22);
        Element data24 = (Element) getObject(24, (Element) data22);

        BattleManager.setIndex((byte) itemWidth, data23);
        BattleManager.setIndex((byte) itemFrame, data24);

        dispatch(warnDurationFrames, (Element) element3.slots[6]);
        BattleManager.setSlot(slotIndex, (Element) element3.slots[6]);
        BattleManager.setContent(callback, (Element) element3.slots[6]);
        updateTarget(bossBattleMode, (Element) element3.slots[6]);
    }

    public static void finish(Element element) {
        // In state 2 the element in slot 46 is shown, and in state 1 nothing extra happens; any
        // other state ends the game and renders the scene.
        if (((Element) element.slots[20]).ints[5] == 2) {
            setVisibleFlag2(true, ((Element) element.slots[46]));
        } else if (((Element) element.slots[20]).ints[5] == 1) {
        } else {
            endGame(element);
            renderScene((Element) element.slots[17]);
        }
        BattleManager.resetList((Element) ((Element) element.slots[17]).slots[4]);
        Element data17 = (Element) element.slots[40];
        data17.flag = 0;
        // The element in slot 40 is restarted with a flag of 0 and a value of 2000 in ints[2].
        data17.ints[2] = 2000;
        update(0, 0, data17);
        BattleManager.start(data17);
        BattleManager.refresh((Element) element.slots[20]);
        Element data19 = BattleManager.getCurrent((Element) element.slots[20]);
        // The element in slot 10 stays hidden only when the current item has a non-zero count and
        // a non-zero mode.
        if ((data19 != null)) {
            if ((data19.count != 0)) {
                if (data19.mode != 0)
                    return;
            }
        }
        setVisibleFlag2(true, ((Element) element.slots[10]));
    }

    private static void allocateChildren(Element element) {
        switch ((byte) element.tag) {
            default: {
                Element data17 = BattleManager.getChild(element.ints[2], true, ((Element) element.slots[12]));
                element.slots[9] = data17;
                break;
            }
            case 87: {
                Element data16 = BattleManager.getChild(element.ints[2], true, ((Element) element.slots[12]));
                element.slots[9] = data16;
                // Tag 87 also allocates for its slot 17 child. Slot 19 is filled only when slot 20
                // has no children.
                allocateChildren(((Element) element.slots[17]));
                if (!hasChildren((Element) element.slots[20])) {
                    Element data18 = BattleManager.getChild(22, true, ((Element) element.slots[12]));
                    element.slots[19] = data18;
                }
                break;
            }
            case 40: {
                Element data19 = BattleManager.getChild(47, true, ((Element) BattleManager.session.slots[1]));
                element.slots[5] = data19;
                break;
            }
            case 78: {
                allocateChildren(((Element) element.slots[6]));
                break;
            }
        }
    }


    private static boolean isInRange(Node element, int index, Node other) {
        // Only elements with bit 2 of ints[3] set and ints[4] of at least 163840 can be in range.
        if ((other.ints[3] & 2) != 0) {
            if (other.ints[4] < 163840)
                return false;
            int diff = BattleManager.getCenterX(other) - BattleManager.getCenterX((Node) element.slots[0]);
            int limit;
            // The horizontal reach is index plus 65536, capped at 196608; with index 40000 the
            // limit is 105536.
            if ((limit = index + 65536) > 196608)
                limit = 196608;
            int absDiff;
            if (diff < 0) {
                absDiff = -diff;
            } else {
                absDiff = diff;
            }
            // The check is strict, so a centre distance equal to the limit is out of range.
            if (absDiff < limit) {
                return true;
            }
        }
        return false;
    }

    private static void refreshMode(Node element) {
        if ((Node) element.slots[18] != null) {
            return;
        }
        int mode = 6;
        if (((Node) element.slots[20]).ints[13] == 1) {
            mode = 2;
        } else {
            int state = ((Node) element.slots[21]).ints[45];
            int code = BattleManager.getKind((Node) element.slots[21]);
            if (state == 2) {
                // Both branches give mode 3, so state 2 always selects mode 3 whatever the count.
                if (((Node) element.slots[21]).count != 0) {
                    mode = 3;
                } else {
                    mode = 3;
                }
            } else if (state != 0 && state != 1 || ((Node) element.slots[21]).active != 0) {
                if (state == 7) {
                    mode = 0;
                }
            } else if (code != 14 && code != 17) {
                mode = 1;
            } else {
                mode = 6;
            }
        }
        // The element is rebound to the entry of slots[31] for the new mode only when the mode
        // changes, so repeated calls with the same state do no work.
        if (mode != element.ints[3]) {
            element.ints[3] = mode;
            BattleManager.bind(((Node[]) element.slots[31])[element.ints[3]], element);
        }
    }

    public static void setupScreen(Node element, Node other, int index, Node root, int value, Node obj) {
        Node handle = BattleManager.createNode(56, true, (Node) BattleManager.rootElement.slots[1]);
        Node screen = (Node) getObject(13, handle);
        obj.slots[7] = screen;
        BattleManager.link((Node) obj.slots[8], (Node) obj.slots[7]);
        Node child = BattleManager.getChildAt(0, (Node) obj.slots[7]);
        obj.slots[4] = child;
        Node panel = (Node) getObject(19, handle);
        attachTo(new Node(element, 46), panel);
        updateTarget(other, (Node) obj.slots[6]);
        BattleManager.bind(root, (Node) obj.slots[6]);
        dispatch(value, (Node) obj.slots[6]);
        BattleManager.setLayer(index, (Node) obj.slots[6]);
    }

    public static void resetState(Node element) {
        byte tag = (byte) element.tag;
        int idx = tag;
        if (idx != 54) {
            if (idx != 18) {
                if (idx != 57) {
                    element.active = 0;
                    if ((element.ints[3] == 6 || element.ints[3] == 7) && (Node) element.slots[0] != null) {
                        setVisibleFlag2(false, (Node) element.slots[0]);
                    }
                    for (int i = 0; i < element.ints[1]; i++) {
                        setVisibleFlag2(false, ((Node[]) element.slots[1])[i]);
                    }
                    return;
                }
                restart(true, element);
            } else {
                BattleManager.clearState(element);
                setDirection(element);
                element.ints[47] = 0;
                element.ints[48] = 0;
                element.ints[44] = -1;
                element.ints[49] = 0;
                element.ints[50] = 0;
                element.dirty = 0;
                element.ints[51] = 0;
            }
        } else {
            element.active = 0;
        }
    }

    // Binary search for the item whose range holds index; may step to a neighbour close enough to it.
    public static int findIndexAt(int index, Node[] items, int count) {
        // Returns -1 when index is below the first item's start or past the last item's end; the
        // caller must handle that before indexing with the result. Assumes count is at least 1 and
        // items are sorted by start.
        if (index < items[0].ints[5] || index > getTotalLength(items[count - 1])) {
            return -1;
        }
        int found = 0;
        // The step halves each pass but never drops below 1, so the loop keeps walking one item at
        // a time near the end; an index that falls in a gap between two items' ranges would never
        // set found.
        int half = count / 2;
        int mid = half;
        while (found == 0) {
            if (half > 1) {
                half /= 2;
            }
            if (items[mid].ints[5] > index) {
                mid -= half;
            } else if (getTotalLength(items[mid]) < index) {
                mid += half;
            } else {
                found = 1;
            }
        }
        if (!BattleManager.isLocked(items[mid])) {
            if (mid > 0 && mid < count - 1) {
                // Prefers the previous item when it has flag 32 and lies within 2234 of index,
                // otherwise the next one when it has flag 16; both neighbours must exist, so the
                // first and last items are never swapped out. A locked item is kept as found.
                if (hasFlag(32, items[mid - 1]) && searchPosition(index, -1, mid, items, count) < 2234) {
                    mid--;
                } else if (hasFlag(16, items[mid + 1]) && searchPosition(index, 1, mid, items, count) < 2234) {
                    mid++;
                }
            }
            return mid;
        }
        return mid;
    }

    public static void computeOffset(short[] result, Node element, boolean flag, Node limit) {
        int dx = 0;
        int dy = 0;
        int sx = 0;
        int sy = 0;
        Node cur;
        // Sums each ancestor's offset up to limit; if limit is not an ancestor the walk ends at
        // null and the result is zero.
        for (cur = (Node) element.slots[1]; cur != null && cur != limit; cur = (Node) cur.slots[1]) {
            sx += getX(cur) - cur.level;
            sy += getY(cur) - cur.ready;
        }
        if (cur == null) {
            result[0] = 0;
            result[1] = 0;
            return;
        }
        int x0 = sx + getX(element) - limit.level;
        int y0 = sy + getY(element) - limit.ready;
        int x1 = x0 + BattleManager.getWidth(element) - limit.dirty;
        int y1 = y0 + BattleManager.getHeight(element) - limit.flag;
        int xOver;
        if (BattleManager.getWidth(element) > limit.dirty) {
            xOver = 1;
        } else {
            xOver = 0;
        }
        int yOver;
        if (BattleManager.getHeight(element) > limit.flag) {
            yOver = 1;
        } else {
            yOver = 0;
        }
        if (x0 < 0 || xOver != 0) {
            dx = x0;
        }
        // With flag set, a positive overhang past the right or bottom edge wins over the
        // leading-edge shift; without it the leading edge is kept whenever it is out of bounds or
        // the element is larger than the limit.
        if (!flag && (x0 < 0 || xOver != 0) || x1 <= 0) {
        } else {
            dx = x1;
        }
        if (y0 < 0 || yOver != 0) {
            dy = y0;
        }
        if (!flag && (y0 < 0 || yOver != 0) || y1 <= 0) {
        } else {
            dy = y1;
        }
        // Offsets are cut to short, so values outside the short range wrap.
        result[0] = (short) dx;
        result[1] = (short) dy;
    }

    private static void updateDelayed(Node element) {
        if (element.ints[48] == 0) {
            return;
        }
        boolean done = BattleManager.checkFlag(element.ints[46], element);
        boolean ready = done;
        if (element.ints[48] == 11 && !done) {
            int idx = BattleManager.getCount((Node) element.slots[3]) - 1;
            if (idx < 0) {
                ready = true;
            } else {
                int angle = BattleManager.getAngle(element);
                Node table = (Node) element.slots[3];
                // Looks up the current angle in the last group of the table; with no groups the
                // delayed step counts as ready at once.
                int found = findIndexAt(angle, ((Node[][]) table.slots[3])[idx], ((int[]) table.slots[10])[idx]);
                Node entry;
                if (found == -1) {
                    entry = null;
                } else {
                    entry = ((Node[][]) table.slots[3])[idx][found];
                }
                // Ready when no item covers the angle or the stored offset has reached the item's
                // limit in ints[6].
                if (entry == null || element.ints[34] >= entry.ints[6]) {
                    ready = true;
                }
            }
        }
        if (ready) {
            advanceTick((Node) element.slots[1], true, element);
        }
    }

    public static void drawText(Node element, Node source, short x, short y, int index, int count, Node target) {
        Node fontA = (Node) target.slots[0];
        Node fontB = (Node) target.slots[1];
        short cursorX = x;
        int remaining = count;
        // A count of 0 draws nothing; a negative count draws from index to the end of the text.
        if (count == 0) {
            return;
        }
        if (count < 0) {
            remaining = BattleManager.lengthOf((byte[]) source.slots[0]) - index;
            if (remaining <= 0) {
                return;
            }
        }
        int pos = index;
        int first = 1;
        do {
            int cur = pos;
            pos++;
            byte kind = ((byte[]) source.slots[0])[cur];
            // line breaks are skipped
            if (kind != 10 && kind != 13) {
                int glyph = lookupIndex(kind, fontA);
                // 255 marks a byte the font has no glyph for; it is skipped without moving the
                // cursor.
                if (glyph != 255) {
                    short sx = cursorX;
                    short[] metrics = (short[]) fontB.slots[1];
                    short adv1 = metrics[(glyph << 3) + 4];
                    short adv2 = metrics[(glyph << 3) + 6];
                    short adv3 = metrics[(glyph << 3) + 7];
                    if (first != 0) {
                        // The first glyph is shifted left by its bearing so the text starts
                        // exactly at x.
                        sx = (short) (cursorX - adv1);
                    }
                    BattleManager.drawGlyph(glyph, element, sx, y, adv2, adv3, false, false, false, false, fontB);
                    cursorX = (short) (sx + adv2 + adv1);
                    first = 0;
                }
            }
        } while (--remaining != 0);
    }

    public static void arrangeChildren(Node element) {
        if (element.ints[1] > 0) {
            Node source = findMatchingItem(element);
            Node focus = BattleManager.getFocusedChild(element);
            Node area = (Node) element.slots[7];
            int overflow;
            if (element.offset != 0) {
                if (BattleManager.getTop(focus) - getY(source) > BattleManager.getHeight(area)) {
                    overflow = 1;
                } else {
                    overflow = 0;
                }
            } else {
                if (BattleManager.getLeft(focus) - getX(source) > BattleManager.getWidth(area)) {
                    overflow = 1;
                } else {
                    overflow = 0;
                }
            }
            short x = BattleManager.getAnchorX(area);
            short y = getPosition(area);
            // When phase is set and the content fits, the area is centred on the axis chosen by
            // offset; otherwise it is aligned to the source item.
            if (element.phase != 0 && overflow == 0) {
                if (element.offset != 0) {
                    y = (short) (-(BattleManager.getHeight(area) + getY(source) - BattleManager.getTop(focus)) / 2);
                } else {
                    x = (short) (-(BattleManager.getWidth(area) + getX(source) - BattleManager.getLeft(focus)) / 2);
                }
            } else {
                if (element.offset != 0) {
                    y = getY(source);
                } else {
                    x = getX(source);
                }

            }
            area.level = x;
            area.ready = y;
            BattleManager.refreshLayout(area);
        }
        BattleManager.updateLayout(element);
        updateEdges(element);
    }

    public static void setFrame(int count, int index, Node element) {
        element.ints[1] = count;
        short[] frames = ((short[][]) element.slots[12])[count];
        // All six parts share the same frame array; parts with a non-zero mode are redrawn with
        // active cleared, then their saved active value is restored.
        for (int i = 0; i < 6; i++) {
            ((Node[]) element.slots[4])[i].slots[2] = frames;
            Node child = ((Node[]) element.slots[4])[i];
            byte mode = (byte) child.mode;
            if (mode != 0) {
                copyInts(0, 4, child);
                byte savedActive = (byte) child.active;
                child.active = 0;
                BattleManager.drawPart(child.ints[0], true, child, (Node) child.slots[0]);
                child.active = savedActive;
            }

            BattleManager.resetCache(child);
        }
        ((Node) element.slots[10]).ints[2] = index;
        update(index, 0, (Node) element.slots[10]);
        ((Node) element.slots[10]).flag = 0;
    }

    private static void updateVisibility(boolean force, boolean visible, Node element) {
        // Pending animation on slots[3] is cleared first so the new state does not mix with a
        // running one.
        if ((force || visible) && (BattleManager.isAnimating((Node) element.slots[3]) || isActive2((Node) element.slots[3]))) {
            BattleManager.clearState(element);
        }
        if (isIdle(element) || visible) {
            // The first non-forced call only switches ints[16] to 2 and sets ints[15] to 583;
            // later or forced calls do the full reset.
            if (element.ints[16] != 2 && !force) {
                setMenuState(0, element);
                element.ints[16] = 2;
                element.ints[15] = 583;
            } else {
                updateState(element);
                // A direction key pending in ints[48] leaves the timer and phase untouched.
                if (isDirectionKey(element.ints[48])) {
                    return;
                }
                resetTimer(element);
                element.ints[31] = 2;
                element.ints[30] = 0;
                setMenuState(0, element);
                setPhase(7, element);
                element.ints[49] = 0;
                element.ints[50] = 0;
            }
        }
    }

    // Fixed-point scaling (10 fractional bits), with a quadratic term in mode 2.
    private static int scaleValue(int value, Node element) {
        // Values are fixed point with 1024 as one: ints[50] = 2048 and value = 512 give 1024. In
        // mode 2 half of ints[0] is added, times value squared, each product shifted back by 10
        // bits.
        int scaled = element.ints[50] * value >> 10;
        int result = scaled;
        int mode = element.ints[45];
        if (mode == 2) {
            result = scaled + (((element.ints[0] >> 1) * value >> 10) * value >> 10);
        }
        return result;
    }

    public static void loadData(Node element) {
        // Loading runs once; a table already in slots[0] means the data was read before.
        if ((Node) element.slots[0] != null) {
            return;
        }
        Node table = new Node((Node) element.slots[1], 19);
        element.slots[0] = table;
        Node reader = new Node(8);
        reader.slots[1] = (Node) element.slots[0];
        // The first two ints of the stream are read and skipped before the count.
        BattleManager.readInt(reader);
        BattleManager.readInt(reader);
        short count = getHandle(reader);
        // The array has one spare entry past the count that is never filled here and stays 0.
        element.slots[2] = new int[count + 1];
        for (int i = 0; i < count; i++) {
            int value = BattleManager.readInt(reader);
            ((int[]) element.slots[2])[i] = value;
        }

    }

    public static void setSound(Node source, Node element) {
        // The previous sound is released and its pool slot set to null so a later call can reuse
        // it.
        if ((Node) element.slots[0] != null) {
            Node old = (Node) element.slots[0];
            BattleManager.lockSoundPool();
            int oldIndex = old.ints[0];
            Sound oldSound = (Sound) BattleManager.soundPool.elementAt(oldIndex);
            if (oldSound != null) {
                oldSound.release();
                BattleManager.soundPool.setElementAt(null, oldIndex);
            }
        }
        element.slots[0] = source;
        if ((Node) element.slots[0] != null) {
            Node data = (Node) element.slots[0];
            BattleManager.lockSoundPool();
            int index = -1;
            Sound sound = new Sound((byte[]) data.slots[0], 1);
            // reuse a free slot in the pool, else append
            for (int i = 0; i < BattleManager.soundPool.size(); i++) {
                if (BattleManager.soundPool.elementAt(i) == null) {
                    BattleManager.soundPool.setElementAt(sound, i);
                    index = i;
                    break;
                }
            }
            if (index == -1) {
                BattleManager.soundPool.addElement(sound);
                index = BattleManager.soundPool.size() - 1;
            }
            // The pool index is kept in the data node so the sound can be released when it is
            // replaced.
            data.ints[0] = index;
        }
    }

    private static void readList(Node reader, Node target) {
        int value = BattleManager.readInt(reader);
        target.ints[2] = value;
        target.flag = (short) (BattleManager.readBool(reader) ? 1 : 0);
        value = BattleManager.readInt(reader);
        target.ints[1] = value;
        Vector lst = (Vector) target.slots[0];
        int count = BattleManager.readInt(reader);
        // The list is emptied before reading, so the target holds only the newly read entries.
        lst.removeAllElements();
        lst.ensureCapacity(count);
        for (int i = 0; i < count; i++) {
            lst.addElement((Node) readValue((byte) -1, true, false, reader));
        }

        target.active = 0;
    }

    public static void drawClipped(Node element, short dx, short dy, short srcX, short srcY, short width, short height, boolean flipX, boolean flipY, Node target) {
        short left = (short) (dx + target.index);
        short top = (short) (dy + target.level);
        short cx = left;
        short cy = top;
        short cw = width;
        short ch = height;
        // clip against the target's bounds
        if (target.active == 0) {
            short minX = target.count;
            short minY = target.dirty;
            int rightLimit = minX + target.extra;
            int right = left + width;
            int bottomLimit = minY + target.mode;
            int bottom = top + height;
            if (minX > left) {
                cx = minX;
            }
            if (minY > top) {
                cy = minY;
            }
            if (rightLimit < right) {
                right = rightLimit;
            }
            if (bottomLimit < bottom) {
                bottom = bottomLimit;
            }
            cw = (short) (right - cx);
            ch = (short) (bottom - cy);
        }
        // Nothing is drawn when the clipped width or height is zero or negative.
        if (cw > 0) {
            if (ch <= 0) {
                return;
            }
            short drawX = cx;
            short drawY = cy;
            int flags = 0;
            int sx;
            if (flipX) {
                flags = 2;
                // With a horizontal flip the source is taken from the mirrored side, so cutting
                // the left edge removes pixels from the right of the source.
                sx = srcX + (left + width - (drawX + cw));
            } else {
                sx = srcX + (drawX - left);
            }
            int sy;
            if (flipY) {
                flags |= 1;
                sy = srcY + (top + height - (drawY + ch));
            } else {
                sy = srcY + (drawY - top);
            }
            drawRegion2(element, drawX, drawY, sx, sy, cw, ch, (byte) flags, target);
        }
    }

    private static void resetAnimation(Node element) {
        if (element.dirty != 0) {
            // Only applied when dirty is set; ints[49] gets a scale of 163840 multiplied by
            // ints[17].
            int scaled = BattleManager.scaleFactor(163840, element) * element.ints[17];
            element.ints[49] = scaled;
            BattleManager.resetCounters(element);
            Node panel = (Node) element.slots[3];
            BattleManager.applyLayout(null, 0, 0, 0, -1, panel);
            panel.count = 1;
        }
        element.ints[37] = 0;
        setPhase(0, element);
        setMenuState(1, element);
        applyFlip(element);
        computeDelay(element);
    }

    private static void repaintRange(int index, int count, Node element) {
        if ((byte) element.tag != 47) {
            BattleManager.repaint(index, count, element);
            return;
        }
        // Without span data every child is repainted through the general path.
        if (((short[]) element.slots[1]).length == 0) {
            BattleManager.repaint(index, count, element);
            return;
        }
        int i = 0;
        while (i < ((Vector) element.slots[0]).size()) {
            Node child = (Node) ((Vector) element.slots[0]).elementAt(i);
            if (child != null) {
                short start = ((short[]) element.slots[1])[i * 2];
                short span = ((short[]) element.slots[1])[(i * 2) + 1];
                // 32767 marks an open-ended span
                int endValue;
                // A span of 32767 means the child has no end and is always updated past its start.
                if (span != 32767) {
                    endValue = start + span;
                } else {
                    endValue = 32767;
                }
                short end = (short) endValue;
                int delta = index - count;
                int from = index;
                // Children whose span does not overlap the range from index minus count to index
                // are skipped.
                if ((index < start || (delta > end && end != 32767)) && (delta < start || (index > end && end != 32767))) {
                } else {
                    if (start > delta) {
                        delta = start;
                    }
                    if (end != 32767 && end < index) {
                        from = end;
                    }
                    update(from - start, from - delta, child);
                }
            }
            i++;
        }

    }

    public static void selectItem(int group, int itemIndex, Node element) {
        Node[] items = ((Node[][]) ((Node) element.slots[3]).slots[3])[group];
        // findIndexAt can return -1 here when itemIndex is outside the group's range, which would
        // fail on the array access.
        Node picked = items[findIndexAt(itemIndex, items, ((int[]) ((Node) element.slots[3]).slots[10])[group])];
        element.ints[33] = itemIndex;
        int offset = offsetAt(itemIndex, picked);
        element.ints[34] = offset;
        element.ints[17] = 1;
        element.ints[31] = 2;
        element.ints[30] = 0;
        element.ints[42] = element.ints[33];
        element.ints[21] = group;
    }

    public static void updateFocus(Node element) {
        element.ints[4] = element.ints[25];
        Node root = (Node) element.slots[5];
        if (BattleManager.isDisabled((Node) root.slots[0])) {
            return;
        }
        Node primary = BattleManager.getPrimary(element);
        // A primary in mode 0 with a non-zero level is reset; with extra 0 it also becomes flagged
        // and switches to mode 1.
        if (primary != null && primary.mode == 0 && primary.level != 0) {
            primary.level = 0;
            if (primary.extra == 0) {
                primary.flag = 1;
                primary.mode = 1;
            }
        }
        element.count = (short) (hasCounter((Node) element.slots[5]) ? 1 : 0);
    }

    public static void initPalette(int[] values, Node element) {
        element.slots[3] = new short[3];
        element.slots[4] = new short[3];
        element.slots[5] = new short[3];
        element.slots[2] = new short[3];
        element.slots[0] = new int[3];
        element.ints[0] = -1;
        element.flag = 1;
        int[] copy = new int[3];
        copy[0] = values[0];
        copy[1] = values[1];
        copy[2] = values[2];
        element.slots[1] = copy;
        short[] rect = BattleManager.makeRect((short) 0, (short) 0, (short) values[0], (short) values[1]);
        element.slots[6] = rect;
        element.ints[1] = values[0];
    }

    public static void updateTextColor(Node element) {
        if (element.count != 0) {
            int color;
            if (((Node) element.slots[3]).active != 0) {
                color = element.ints[56];
            } else {
                color = element.ints[53];
            }
            element.ints[0] = color;
            return;
        }
        int color;
        if (((Node) element.slots[3]).active != 0) {
            color = element.ints[58];
        } else {
            // With no count and an inactive slots[3], a fixed color is used instead of a stored
            // one.
            color = -524288;
        }
        element.ints[0] = color;
    }

    public static void initScreen(Node element) {
        element.active = 1;
        element.index = -1;
        element.slots[7] = new short[26];
        element.shorts[2] = 0;
        element.ints[1] = 0;
        element.shorts[0] = 1;
        element.shorts[1] = 0;
        Node list = new Node(6);
        element.slots[6] = list;
        // The new screen becomes the root's current screen and is its own slots[4].
        BattleManager.rootElement.slots[1] = element;
        element.slots[4] = element;
        short[] rect = BattleManager.getRectData(BattleManager.screenData);
        BattleManager.setBounds(rect[0], rect[1], rect[2], rect[3], element);
    }

    private static void rebuildMenu(Node element) {
        // Runs only when shorts[7] is set and clears it first, so the rebuild happens once per
        // request.
        if (((Node) element.slots[20]).shorts[7] != 0) {
            ((Node) element.slots[20]).shorts[7] = 0;
            resetFields((Node) element.slots[20]);
            BattleManager.refresh(element);
            BattleManager.rebuild(element);
            Node panel = (Node) element.slots[17];
            // The old entry is cleared before the new Node is built from the panel's slots 6, 10
            // and 11.
            panel.slots[4] = null;
            Node fresh = new Node((Node) panel.slots[6], (Node) panel.slots[10], (Node) panel.slots[11]);
            panel.slots[4] = fresh;
        }
    }

    public static void syncValue(int index, boolean flag, Node element, Node other) {
        if (index == 7) {
            if (flag) {
                int[] values = (int[]) other.slots[4];
                for (int i = 0; i < 1; i++) {
                    // Index 7 copies the base value and, when active, adds the stored extra one
                    // before selecting the frame; otherwise the value is written back into slot 4.
                    values[i] = ((int[]) element.slots[1])[0];
                    if ((byte) element.active != 0) {
                        values[i] += ((int[]) element.slots[1])[4];
                    }
                }

                selectFrame(values[0], other);
            } else {
                int[] values = new int[1];
                values[0] = other.ints[0];
                for (int i = 0; i < 1; i++) {
                    ((int[]) element.slots[1])[4] = values[i];
                }

            }
            return;
        }
        renderPart(index, flag, element, other);
    }

    private static boolean hasPending(Node element) {
        byte tag = (byte) element.tag;
        int kind = tag;
        if (kind != 87) {
            if (kind != 78) {
                if (kind != 40) {
                    // Kinds other than 87, 78 and 40 are pending when their slots[9] has finished.
                    return isFinished((Node) element.slots[9]);
                }
                if ((Node) element.slots[5] != null && isFinished((Node) element.slots[5])) {
                    return true;
                }
            } else {
                // Kind 78 defers to the element in slots[6].
                return hasPending((Node) element.slots[6]);
            }
        } else if (isFinished((Node) element.slots[9]) && hasPending((Node) element.slots[17])) {
            return true;
        }

        return false;
    }

    // Refreshes the "m:ss" label when the shown second changes.
    private static void updateTimer(boolean force, Node element) {
        int time;
        // Negative times show as zero.
        if ((time = ((Node) element.slots[20]).ints[12]) < 0) {
            time = 0;
        }
        // The label is rebuilt only when the whole second changes, unless forced.
        if (!force && (element.ints[7] / 1000) == (time / 1000)) {

        } else {
            element.ints[7] = time;
            Node label = (Node) element.slots[33];
            int total = element.ints[7];
            // Minutes wrap at 60; 754000 ms gives 12 minutes and 34 seconds, shown as "12:34".
            int minutes = total / 60000 % 60;
            int seconds = total / 1000 % 60;
            Node text = new Node(minutes, 46);
            // Seconds below 10 get a leading zero, so 65000 ms shows as "1:05".
            if (seconds < 10) {
                BattleManager.appendText(BattleManager.makeText(":0"), text);
            } else {
                BattleManager.appendText(BattleManager.makeText(":"), text);
            }
            BattleManager.appendText(new Node(seconds, 46), text);
            attachTo(text, label);
            setVisibleFlag2(true, (Node) element.slots[47]);
        }
    }


    // Moves the chunked resource stream to the given absolute position, reopening the chunk when needed.
    public static void seekStream(int position, Element stream) {
        int length = BattleManager.streamLength(stream);
        int chunkSize = stream.ints[3];
        int chunk;
        int offset;
        // Past-the-end positions clamp to the last chunk. Example: length 250, chunk size 100
        // gives chunk 2, offset 50, the end of the stream.
        if (position >= length) {
            chunk = (length - 1) / chunkSize;
            offset = length - chunk * chunkSize;
        } else {
            chunk = position / chunkSize;
            offset = position % chunkSize;
        }
        // The open chunk is only reused when the target lies at or after the current read
        // position, because the stream can only skip forward. Otherwise the chunk is reopened from
        // its start.
        if (chunk == stream.ints[0] && offset >= stream.ints[2]) {
            offset -= stream.ints[2];
        } else {
            stream.ints[0] = chunk;
            BattleManager.closeStream(stream);
            openChunk(stream.ints[0], stream);
        }
        int skipped = 0;
        int step = -1;
        try {
            // skip may return fewer bytes than asked, so it is called repeatedly. A zero return
            // stops the loop, so a short stream cannot hang it.
            for (; skipped < offset && step != 0; step = (int) ((InputStream) stream.slots[2]).skip(offset - skipped), skipped += step) {}
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The read position advances by what was actually skipped, which may be less than the
        // requested offset.
        stream.ints[2] = stream.ints[2] + skipped;
    }

    // Appends a zero-terminated text to the buffer, growing it in steps of 8 bytes.
    public static Element appendText(byte[] text, Element buffer) {
        int newLength = BattleManager.textLength((byte[]) buffer.slots[0]) + BattleManager.textLength(text);
        if (newLength + 1 > ((byte[]) buffer.slots[0]).length) {
            Object[] slots = buffer.slots;
            byte[] oldData = (byte[]) buffer.slots[0];
            // Rounds the new capacity up to a multiple of 8 that holds the text plus its
            // terminator. Example: 13 characters need 14 bytes, which gives (14>>3)+1<<3 = 16.
            slots[0] = new byte[(newLength + 1 >> 3) + 1 << 3];
            byte[] newData = (byte[]) buffer.slots[0];
            int i = 0;
            // Copies the old contents up to and including the zero terminator, so the old buffer
            // must be zero-terminated.
            while (true) {
                byte value = oldData[i];
                newData[i] = value;
                if (value == 0) {
                    break;
                }
                i++;
            }
        }
        byte[] data = (byte[]) buffer.slots[0];
        // Copies the terminator too, which is why one extra byte is counted.
        copyBytes(data, text, BattleManager.textLength(data), 0, BattleManager.textLength(text) + 1);
        return buffer;
    }

    public static void selectItem(int index, boolean activate, Element menu) {
        int previous = menu.ints[2];
        // Re-selecting the current item does nothing: no rebinding, relayout or activation.
        if (previous == index) {
            return;
        }
        menu.ints[2] = index;
        // A negative previous index means nothing was selected yet, so there is nothing to
        // unhighlight.
        if (previous >= 0) {
            setHighlighted(false, ((Element[]) menu.slots[4])[previous]);
        }
        Element item = ((Element[]) menu.slots[4])[index];
        bindItem(item, false, (Element) menu.slots[7]);
        setHighlighted(true, item);
        refreshLayout(menu);
        if (activate) {
            BattleManager.activate(item, (Element) BattleManager.game.slots[1]);
        }
        // The stored copy is updated only after any activation has run.
        menu.ints[3] = menu.ints[2];
    }

    private static void showConfirmation(boolean show, Element screen) {
        int choice = ((Element) screen.slots[21]).ints[29];
        if (show) {
            Element message = null;
            // Only choices 0 and 1 have a message. Any other value shows no popup.
            switch (choice) {
                case 0:
                    message = (Element) lookup(76, (Element) screen.slots[9]);
                    break;
                case 1:
                    message = (Element) lookup(77, (Element) screen.slots[9]);
                    break;
                default:
                    break;
            }
            if (message != null) {
                BattleManager.showPopup(1, (Element) lookup(75, (Element) screen.slots[9]), message, screen);
                return;
            }
        } else {
            BattleManager.closePopup(screen);
        }
    }

    private static void restartRun(int action, Element player) {
        player.status = 1;
        clearState(player);
        player.ints[8] = -1;
        player.settings[1] = 0;
        finishAction((Element) player.slots[5]);
        ((Element) player.slots[5]).ints[29] = -1;
        resetMotion(player);
        BattleManager.resetTimers(player);
        resetPhysics((Element) player.slots[5]);
        setAction(action, player);
    }

    private static void accelerate(int amount, Element skater) {
        // Adds amount scaled by ints[0] in 1/1024 units. Example: ints[0] 2048 and amount 10 add
        // 20.
        skater.ints[50] = skater.ints[50] + (skater.ints[0] * amount >> 10);
        // The value is floored at -327680 and has no upper cap.
        if (skater.ints[50] < -327680) {
            skater.ints[50] = -327680;
        }
    }

    public static void readGroup(Element input, Element group) {
        readBase(input, group);
        group.widthOverride = readShort(input);
        group.heightOverride = readShort(input);
        // The width field holds the boolean as 0 or 1 here, not a size.
        group.width = (short) (BattleManager.readBoolean(input) ? 1 : 0);
        group.attributes = BattleManager.readByte(input);
        // A non-positive count reads no children.
        short count = readShort(input);
        for (int i = 0; i < count; i++) {
            BattleManager.addChild(group, (Element) readElement((byte) -59, true, false, input));
        }
    }

    public static boolean isAboutToLand(Element skater) {
        // Only applies in state 2 while ints[50] is negative and slots[0] is set.
        if (skater.ints[45] == 2 && skater.ints[50] < 0 && skater.slots[0] != null) {
            int height = heightAboveGround(skater);
            int threshold;
            // When flipped, the threshold doubles from 16384 to 32768.
            if (((Element) skater.slots[3]).flipped != 0) {
                threshold = 32768;
            } else {
                threshold = 16384;
            }
            if (height < threshold) {
                return true;
            }
        }
        return false;
    }

    // Picks the locale from the supported language ids, honouring the "Force-Locale" application property.
    public static final String detectLocale(byte[] languageIds, int count, Skate skate) {
        String[] codes = new String[count];
        for (int i = 0; i < count; i++) {
            // Unknown language ids fall back to "en".
            switch (languageIds[i]) {
                case 3:
                    codes[i] = "en";
                    break;
                case 4:
                    codes[i] = "es";
                    break;
                case 5:
                    codes[i] = "fr";
                    break;
                case 6:
                    codes[i] = "da";
                    break;
                case 7:
                    codes[i] = "de";
                    break;
                case 8:
                    codes[i] = "it";
                    break;
                case 9:
                    codes[i] = "pt";
                    break;
                case 10:
                    codes[i] = "nl";
                    break;
                case 11:
                    codes[i] = "zh";
                    break;
                case 12:
                    codes[i] = "jp";
                    break;
                case 13:
                    codes[i] = "no";
                    break;
                case 14:
                    codes[i] = "sv";
                    break;
                case 15:
                    codes[i] = "fi";
                    break;
                case 16:
                    codes[i] = "sc";
                    break;
                case 17:
                    codes[i] = "tc";
                    break;
                default:
                    codes[i] = "en";
                    break;
            }
        }
        String forced = ((MIDlet) skate).getAppProperty("Force-Locale");
        // Without the property, or with "auto", the device locale is matched against the supported
        // codes.
        if (forced != null && !forced.equals("auto")) {
            // For the form "auto-xx", the device locale is used when it is one of the supported
            // codes. Otherwise the two letters after "auto-" are returned. The property must then
            // be at least 7 characters long.
            if (forced.startsWith("auto-")) {
                String match = matchLocale(codes, skate);
                if (match.equals("fail")) {
                    return forced.substring(5, 7);
                }
                for (int i = 0; i < codes.length; i++) {
                    if (codes[i].equals(match)) {
                        return match;
                    }
                }
                return forced.substring(5, 7);
            }
            // Any other value is returned as is, without checking it against the supported codes.
            return forced;
        }
        String match = matchLocale(codes, skate);
        if (match.equals("fail")) {
            // When nothing matches, "menu" is returned instead of a language code.
            return "menu";
        }
        return match;
    }

    public static void openChunk(int chunk, Element stream) {
        int chunkSize = stream.ints[3];
        // A non-positive chunk size leaves ints[4] unchanged. This size calculation is the only
        // place that divides by it.
        if (chunkSize > 0) {
            int lastChunk = stream.ints[1] / chunkSize;
            int size;
            if (chunk < lastChunk) {
                size = chunkSize;
            } else {
                // The last chunk holds the remainder. Example: total 250 and chunk size 100 gives
                // size 50 for chunk 2.
                size = stream.ints[1] - lastChunk * chunkSize;
            }
            stream.ints[4] = size;
        }
        stream.ints[2] = 0;
        Element baseName = (Element) stream.slots[1];
        // The resource path is built from the chunk number and a separator character (46) ahead of
        // the base name.
        String path = BattleManager.toText(concat(new Element(chunk, 46), baseName));
        InputStream resource = System.out.getClass().getResourceAsStream(path);
        // A missing resource leaves slots[2] null, so later reads must check for that.
        if (resource == null) {
            stream.slots[2] = null;
            return;
        }
        stream.slots[2] = resource;
    }

    public static int distanceToSegment(int position, int direction, int segment, Element[] segments, int count) {
        // -1 means no segment, so the distance is 0.
        if (segment == -1) {
            return 0;
        }
        int distance;
        if (direction == -1) {
            distance = position - segments[segment].ints[5];
        } else {
            distance = endOf(segments[segment]) - position;
        }
        // A passed segment moves on to the next one in the direction of travel. This does not stop
        // if every segment lies behind the position.
        if (distance < 0) {
            distance = distanceToSegment(position, direction, BattleManager.nextSegment(direction, segment, count), segments, count);
        }
        return distance;
    }

    public static void readBase(Element input, Element target) {
        target.status = readShort(input);
        target.x = readShort(input);
        target.y = readShort(input);
        target.depth = readShort(input);
        int flag;
        if ((BattleManager.readByte(input) & 1) != 0) {
            flag = 1;
        } else {
            flag = 0;
        }
        target.flipped = (short) flag;
    }

    private static void updateDelay(Element level) {
        // The delay starts at 1000 and drops 100 per ints[12] level, with a floor of 500. It then
        // drops 20 per ints[14], with a floor of 100, and ints[46] is added after both floors.
        level.ints[11] = 1000 - level.ints[12] * 100;
        if (level.ints[11] < 500) {
            level.ints[11] = 500;
        }
        level.ints[11] = level.ints[11] - level.ints[14] * 20;
        if (level.ints[11] < 100) {
            level.ints[11] = 100;
        }
        level.ints[11] = level.ints[11] + level.ints[46];
    }

    public static void pushScreen(byte screenId, Element screen, int mode) {
        Element current = (Element) BattleManager.game.slots[1];
        // Only mode -2 pushes the screen onto the current screen's stack, linking it to the
        // previous top.
        if (mode == -2) {
            screen.slots[4] = (Element) current.slots[5];
            current.slots[5] = screen;
        }
        current.settings[1] = screenId;
        BattleManager.activate(current, (Element) BattleManager.game.slots[1]);
        openScreen((Element) current.slots[5], -118, mode, screen);
    }

    // Queues a key event; the key code goes in the low 32 bits and the event type in the high ones.
    public static void queueInputEvent(int keyCode, int type, Skate skate) {
        // While input is locked only type 4 gets through, and after type 4 nothing does.
        if (skate.inputLocked && type != 4) {
            return;
        }
        if (skate.stopped) {
            return;
        }
        // Type 2 locks input and discards any queued events.
        if (type == 2) {
            skate.inputLocked = true;
            synchronized (skate.eventQueue) {
                skate.eventCount = 0;
            }
        }
        if (type == 4) {
            skate.stopped = true;
        }
        if (type == 0 || type == 1) {
            // At most 6 entries are queued. Type 0 stops at 5 so one slot is kept for type 1.
            if (skate.paused || type == 0 && skate.eventCount >= 5 || skate.eventCount == 6) {
                return;
            }
            // Only the first key event is checked. A type 1 arriving first after a non-zero type
            // is recorded but not queued.
            if (skate.firstEvent) {
                skate.firstEvent = false;
                if (type == 1 && skate.lastEventType != 0) {
                    skate.lastEventType = type;
                    return;
                }
            }
        }
        synchronized (skate.eventQueue) {
            // The mask keeps a negative key code from sign-extending into the type bits.
            skate.eventQueue[skate.eventCount++] = keyCode & 0xffffffffL | (long) type << 32;
        }
        skate.lastEventType = type;
    }

    private static void resetMotion(Element player) {
        player.y = 0;
        player.width = 0;
        BattleManager.stopMovement((Element) player.slots[5]);
        Element body = (Element) player.slots[5];
        body.ints[25] = 0;
        body.ints[24] = 0;
        ((Element) player.slots[5]).ints[26] = 0;
    }

    // Draws the part of the image region that lies inside the target's bounds.
    public static void drawClipped(Element target, Element image, short x, short y, short width, short height, short srcX, short srcY) {
        short originalX = x;
        short originalY = y;
        short clipX = target.x;
        short clipY = target.y;
        int clipRight = clipX + target.width;
        int right = x + width;
        int clipBottom = clipY + BattleManager.boundsHeight(target);
        int bottom = y + height;
        // Intersects the drawn rectangle with the target's bounds.
        if (clipX > x) {
            x = clipX;
        }
        if (clipY > y) {
            y = clipY;
        }
        if (clipRight < right) {
            right = clipRight;
        }
        if (clipBottom < bottom) {
            bottom = clipBottom;
        }
        short visibleWidth = (short) (right - x);
        short visibleHeight = (short) (bottom - y);
        if (visibleWidth > 0 && visibleHeight > 0) {
            // The source offset moves by the same amount the destination was clipped.
            drawRegion(image, x, y, srcX + x - originalX, srcY + y - originalY, visibleWidth, visibleHeight, (byte) 0, target);
            markDirty(target);
        }
    }

    public static void setFlipped(boolean flipped, Element sprite) {
        // Type 27 only stores the flag. Other types also redraw, and only when the flag actually
        // changes.
        if ((byte) sprite.type != 27) {
            if (sprite.flipped != (flipped ? 1 : 0)) {
                sprite.flipped = (short) (flipped ? 1 : 0);
                // Animated type-29 sprites with non-zero width update twice.
                if ((byte) sprite.type == 29 && BattleManager.hasAnimation(sprite) && sprite.width != 0) {
                    BattleManager.updateFrame(sprite);
                }
                BattleManager.updateFrame(sprite);
            }
            return;
        }
        sprite.flipped = (short) (flipped ? 1 : 0);
    }

    private static boolean isBusy(Element game) {
        if (((Element) game.slots[6]).ints[45] != 7 && !isJumping((Element) game.slots[6]) && !BattleManager.isFalling((Element) game.slots[6]) && ((Element) game.slots[6]).ints[16] == 0) {
            return false;
        }
        return true;
    }

    private static void readLink(Element input, Element link) {
        Element target = (Element) readElement((byte) -1, true, false, input);
        link.slots[0] = target;
        int value = BattleManager.readInt(input);
        link.ints[0] = value;
        boolean flag = BattleManager.readBoolean(input);
        boolean notFlipped;
        if ((byte) link.flipped == 0) {
            notFlipped = true;
        } else {
            notFlipped = false;
        }
        // The flag is compared against the inverse of the current flip. When they differ, the link
        // is set to flipped and its status is cleared.
        if (flag != notFlipped) {
            link.flipped = 1;
            link.status = 0;
        }
    }

    public static void setSpriteFrame(int frame, Element sprite) {
        Element animation = (Element) sprite.slots[3];
        if (animation != null) {
            // Each frame takes 8 shorts. The frame number wraps around the frame count, so an
            // animation with no frames divides by zero.
            int index = frame % (((short[]) animation.slots[1]).length >> 3);
            sprite.ints[0] = index;
            short width = frameWidth(index, animation);
            short height = frameHeight(index, animation);
            // Non-zero overrides take priority over the frame size.
            if (sprite.widthOverride != 0) {
                width = BattleManager.spriteWidth(sprite);
            }
            if (sprite.heightOverride != 0) {
                height = BattleManager.spriteHeight(sprite);
            }
            BattleManager.setSize(width, height, sprite);
        }
    }

    public static void refreshAll(Element group) {
        for (int i = 0; i < group.ints[3]; i++) {
            Element child = ((Element[]) group.slots[0])[i];
            if ((byte) child.type != 57) {
                BattleManager.refresh(child);
            } else {
                refreshAll(child);
            }
        }
        if (hasFlag(25, group)) {
            setEnabled(true, (Element) ((Element) BattleManager.game.slots[1]).slots[14]);
        }
    }

    // Draws a row of tiles: a first partial tile, the middle tiles and a last partial tile, skipping off-screen ones.
    public static void drawTiledRow(Element target, Element tiles, int anchor, int count, short x, short y, short width, short height, short offset, short flags) {
        int middleCount = count - 2;
        // 208 is the right and bottom limit. Rows and tiles entirely outside it are skipped.
        if (y > -height && y < 208) {
            short tileWidth = frameWidth(0, tiles);
            short tileHeight = frameHeight(0, tiles);
            int clipped = 0;
            // The faster unclipped draw is used only when there are no flags and the tile height
            // matches the row.
            if (flags != 0 || tileHeight != height) {
                clipped = 1;
            }
            short firstWidth = (short) (tileWidth - offset);
            if (x > -firstWidth && x < 208) {
                BattleManager.drawTileClipped(target, tiles, anchor, x, y, firstWidth, height, offset, flags, true);
            }
            short tileX = (short) (x + firstWidth);
            for (int i = 0; i < middleCount; i++) {
                if (tileX > -tileWidth && tileX < 208) {
                    if (clipped != 0) {
                        BattleManager.drawTileClipped(target, tiles, anchor, tileX, y, tileWidth, height, (short) 0, flags, true);
                    } else {
                        BattleManager.drawTile(target, tiles, anchor, tileX, y, tileWidth, height, (short) 0, (short) 0);
                    }
                }
                tileX += tileWidth;
            }
            // The last tile fills whatever width remains after the first and middle tiles.
            short lastWidth = (short) (x + width - tileX);
            if (tileX > -lastWidth && tileX < 208) {
                BattleManager.drawTileClipped(target, tiles, anchor, tileX, y, lastWidth, height, (short) 0, flags, true);
            }
        }
    }

    // Number of frames (at least 1) needed to cover the distance at the current speed.
    private static int framesToCover(int distance, Element skater) {
        // Works in 1/1024 units and 16-bit fixed point, with long division to avoid overflow. A
        // speed of 0 throws an exception.
        long scaled = (long) distance << 10;
        int speed = skater.ints[49];
        if (speed < 0) {
            speed = -speed;
        }
        int frames;
        if ((frames = (int) ((((long) scaled << 16) / speed) >> 16)) < 1) {
            frames = 1;
        }
        return frames;
    }

    public static void setAnimation(Element animation, Element sprite) {
        sprite.slots[3] = animation;
        resetAnimation(sprite);
        if (sprite.width == 0) {
            setPlaying(true, sprite);
        }
        short frame;
        if (sprite.heightOverride > 0) {
            frame = (short) (sprite.heightOverride - 1);
        } else {
            frame = 0;
        }
        sprite.widthOverride = frame;
        BattleManager.updateFrame(sprite);
    }

    public static void updateBounds(Element entity) {
        BattleManager.computeBounds((Element) entity.slots[10], (Element) entity.slots[11], (Element) entity.slots[4]);
        BattleManager.setBounds(leftOf((Element) entity.slots[10]), topOf((Element) entity.slots[10]), BattleManager.spriteWidth((Element) entity.slots[10]), BattleManager.spriteHeight((Element) entity.slots[10]), entity);
    }

    public static void finishAction(Element body) {
        int action = body.ints[48];
        int current;
        // Actions 1 and 6 release the held item even when they are not releasable.
        if (isReleasable(body.ints[48]) || (current = body.ints[48]) == 1 || current == 6) {
            releaseHeld((Element) body.slots[0], true, body);
        }
        if (body.ints[1] >= 0) {
            BattleManager.releaseResource(body);
        }
        // The action saved before releasing is used here, because releasing may change ints[48].
        if (isReleasable(action)) {
            enterState(action, body);
        }
    }

    public static boolean hasFlag(int flag, Element element) {
        if ((byte) element.type != 57) {
            // Plain elements test the flag as a bit mask. Type 57 compares its first child's value
            // for equality.
            if ((element.ints[3] & flag) != 0) {
                return true;
            }
            return false;
        }
        if (((Element[]) element.slots[0])[0].ints[3] == flag) {
            return true;
        }
        return false;
    }

    public static boolean isGrabbing(Element entity) {
        // Type 18 counts as grabbing in states 3 and 4. Other types count as grabbing when their
        // held element is grabbed.
        if ((byte) entity.type != 18) {
            Element held = (Element) ((Element) entity.slots[6]).slots[0];
            if (held != null && BattleManager.isGrabbed(held)) {
                return true;
            }
            return false;
        }
        if (entity.ints[45] != 4 && entity.ints[45] != 3) {
            return false;
        }
        return true;
    }
}
