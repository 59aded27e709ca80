/*
 * Checks the progress record by writing it through a real shutdown of one emulated phone and
 * reading it on a second phone started with those bytes. record starts a phone, lets a Setup
 * change the progress object, stops the phone so the game writes A.dat into its in-memory store,
 * and checks the stored header against crc; startWith puts bytes into a new
 * MemoryRecordStoreManager and starts from it. Records with a broken checksum or changed content
 * must leave the defaults that assertNoSave checks. Every phone is kept in phones so the @After
 * method stops it even when an assertion fails.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.RecordStoreManager;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * The progress record "A.dat": a CRC-32 of the rest in its first four bytes, then the version
 * (TrickState.seed) and the fields in the order GameStateManager.onStart writes them, read back
 * by the sound question screen (LevelScreen.hide, kind 6) at the next start.
 */
public class SaveRecordTest {
	static final String EN = "Force-Locale: en";

	/**
	 * Filled by record and startWith; emptied only by the test instance ending.
	 */
	final List<Phone> phones = new ArrayList<>();

	@After
	public void stop() throws Exception {
		for (Phone phone : phones) {
			phone.stop();
		}
	}

	@Test
	public void checksumIsTheCrc32OfTheGivenRange() {
		// The pattern i * 37 + 11 wraps around the byte range, giving values with the high bit
		// set; the range 4 to 253 checks that computeCrc takes a start and a length.
		byte[] data = new byte[300];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (i * 37 + 11);
		}
		CRC32 crc = new CRC32();
		crc.update(data, 4, 250);
		assertEquals(crc.getValue(), TrickState.computeCrc(data, 4, 250));
	}

	@Test
	public void recordStreamReadsBackWhatItWrote() {
		// The stream reserves four bytes ahead of the data, so 13 bytes of values give a length of
		// 17 and reading starts again at position 4.
		RecordStream out = new RecordStream(new BinaryValue(new byte[] {'A', 0}), (byte) 1);
		// Extremes and bytes with the high bit set check that sign bits survive the round trip.
		out.writeInt(Integer.MIN_VALUE);
		out.writeInt(0x7f80ff01);
		out.writeShort((short) -32768);
		out.writeShort((short) 0x80ff);
		out.scratch[0] = -2;
		out.write(out.scratch, 1);
		assertEquals(4 + 4 + 4 + 2 + 2 + 1, out.length);
		out.position = 4;
		assertEquals(Integer.MIN_VALUE, out.readInt());
		assertEquals(0x7f80ff01, out.readInt());
		assertEquals(-32768, out.readShort());
		assertEquals((short) 0x80ff, out.readShort());
		assertEquals(-2, out.readByte());
	}

	/** Every field written on leaving is read back into its own place at the next start. */
	@Test
	public void everyFieldComesBackInItsPlace() throws Exception {
		// Each field gets a distinct value away from a new game's, so a field read into the wrong
		// place fails.
		byte[] record = record(progress -> {
			Object engine = Phone.field(progress, "engine");
			Phone.set(progress, "running", false);
			Phone.set(progress, "state", 2);
			Phone.set(engine, "totalBonus", 0x01020304);
			Phone.set(engine, "totalScore", -5);
			Phone.set(engine, "bestScore", 0x1234);
			Phone.set(engine, "bestSpeed", 0x0a0b0c0d);
			short[] buffer = (short[]) Phone.field(engine, "buffer");
			for (int i = 0; i < 10; i++) {
				buffer[i] = (short) (i * 257 + 1);
			}
			Object[] cells = (Object[]) Phone.field(progress, "cells");
			for (int i = 0; i < 24; i++) {
				Phone.set(cells[i], "looping", i % 3 == 0);
			}
			int[] stack = (int[]) Phone.field(progress, "stack");
			System.arraycopy(new int[] {1, 2, 3, 4, 5, 7}, 0, stack, 0, 6);
			Phone.set(progress, "stackTop", 5);
			Phone.set(progress, "isDone", true);
			Phone.set(progress, "row", 4);
			Phone.set(progress, "selectedColumn", 2);
			Phone.set(progress, "pendingCount", 3);
			Object[] buttons = (Object[]) Phone.field(progress, "buttons");
			for (int i = 0; i < 6; i++) {
				Phone.set(buttons[i], "dirty", i % 2 == 0);
				Phone.set(buttons[i], "locked", i % 3 == 1);
			}
			Phone.set(progress, "hintsOn", false);
			Phone.set(progress, "counter", 6);
		});

		Phone phone = startWith(record);
		synchronized (phone.lock()) {
			Object progress = phone.get("TrickState.shared.screen.progress");
			Object engine = Phone.field(progress, "engine");
			assertEquals(false, Phone.field(progress, "running"));
			assertEquals(2, Phone.field(progress, "state"));
			assertEquals(0x01020304, Phone.field(engine, "totalBonus"));
			assertEquals(-5, Phone.field(engine, "totalScore"));
			assertEquals(0x1234, Phone.field(engine, "bestScore"));
			assertEquals(0x0a0b0c0d, Phone.field(engine, "bestSpeed"));
			short[] buffer = new short[10];
			for (int i = 0; i < 10; i++) {
				buffer[i] = (short) (i * 257 + 1);
			}
			assertArrayEquals(buffer, (short[]) Phone.field(engine, "buffer"));
			Object[] cells = (Object[]) Phone.field(progress, "cells");
			for (int i = 0; i < 24; i++) {
				assertEquals("cell " + i, i % 3 == 0, Phone.field(cells[i], "looping"));
				assertEquals("cell " + i, i % 3 == 0, Phone.field(cells[i], "halted"));
			}
			// isDone reopens the goal's end (transition 6) on top of the kept stack
			assertArrayEquals(new int[] {1, 2, 3, 4, 5, 7, 6, -1, -1, -1}, (int[]) Phone.field(progress, "stack"));
			assertEquals(6, Phone.field(progress, "stackTop"));
			assertEquals(true, Phone.field(progress, "isDone"));
			assertEquals(4, Phone.field(progress, "row"));
			// row also restores stepCounter, and selectedColumn also restores lastHit.
			assertEquals(4, Phone.field(progress, "stepCounter"));
			assertEquals(2, Phone.field(progress, "selectedColumn"));
			assertEquals(2, Phone.field(progress, "lastHit"));
			assertEquals(3, Phone.field(progress, "pendingCount"));
			Object[] buttons = (Object[]) Phone.field(progress, "buttons");
			for (int i = 0; i < 6; i++) {
				assertEquals("button " + i, i % 2 == 0, Phone.field(buttons[i], "dirty"));
				assertEquals("button " + i, i % 3 == 1, Phone.field(buttons[i], "locked"));
			}
			assertEquals(false, phone.get("TrickState.shared.vibration.enabled"));
			assertEquals(false, Phone.field(progress, "hintsOn"));
			assertEquals(6, Phone.field(progress, "counter"));
		}
	}

	@Test
	public void aRecordWithAWrongChecksumIsNoSave() throws Exception {
		byte[] record = record(SaveRecordTest::unlike);
		// Flipping the low bit of the last byte breaks only the checksum.
		record[record.length - 1] ^= 1;
		assertNoSave(startWith(record));
	}

	@Test
	public void aRecordOfAnotherVersionIsNoSave() throws Exception {
		byte[] record = record(SaveRecordTest::unlike);
		// Byte 7 is changed and the checksum is recomputed and stored big-endian, so the checksum
		// itself still matches.
		record[7]++;
		long crc = crc(record);
		for (int i = 0; i < 4; i++) {
			record[i] = (byte) (crc >> (24 - 8 * i));
		}
		assertNoSave(startWith(record));
	}

	/** Progress that differs from a new game's in its version-independent flags. */
	static void unlike(Object progress) {
		Phone.set(progress, "running", false);
		Phone.set(progress, "hintsOn", false);
		Phone.set(progress, "selectedColumn", 1);
	}

	static void assertNoSave(Phone phone) {
		synchronized (phone.lock()) {
			// A new game's values: running and hintsOn on, no column chosen (-1) and vibration on.
			assertEquals(true, phone.get("TrickState.shared.screen.progress.running"));
			assertEquals(true, phone.get("TrickState.shared.screen.progress.hintsOn"));
			assertEquals(-1, phone.get("TrickState.shared.screen.progress.selectedColumn"));
			assertEquals(true, phone.get("TrickState.shared.vibration.enabled"));
		}
	}

	interface Setup {
		void apply(Object progress) throws Exception;
	}

	/** The record the game writes when it is closed with the given progress (vibration off). */
	byte[] record(Setup setup) throws Exception {
		Phone phone = Phone.start(EN);
		phones.add(phone);
		// The sound question is answered before the setup so the progress is changed on the
		// running game.
		Moves.answerSound(phone, true);
		synchronized (phone.lock()) {
			setup.apply(phone.get("TrickState.shared.screen.progress"));
			Phone.set(phone.get("TrickState.shared.vibration"), "enabled", false);
			// Stopping inside the lock makes the game write its record before the game's own
			// threads see the change.
			phone.stop();
		}
		byte[] record = read(phone.records);
		assertNotNull(record);
		// The first four bytes, read big-endian as unsigned (255L keeps the shift in long), must
		// equal the CRC-32 of the rest.
		assertEquals(crc(record), ((record[0] & 255L) << 24) | ((record[1] & 255) << 16) | ((record[2] & 255) << 8) | (record[3] & 255));
		return record;
	}

	/** Starts on a phone holding the given record and answers the sound question. */
	Phone startWith(byte[] record) throws Exception {
		Phone phone = Phone.start(store(record), EN);
		phones.add(phone);
		Moves.answerSound(phone, true);
		return phone;
	}

	static RecordStoreManager store(byte[] record) throws Exception {
		RecordStoreManager records = new MemoryRecordStoreManager();
		RecordStore store = records.openRecordStore("A.dat", true);
		store.addRecord(record, 0, record.length);
		store.closeRecordStore();
		return records;
	}

	static byte[] read(RecordStoreManager records) throws Exception {
		String[] names = records.listRecordStores();
		if (names == null || !Arrays.asList(names).contains("A.dat")) {
			return null;
		}
		RecordStore store = records.openRecordStore("A.dat", false);
		try {
			// getNextRecordID() - 1 is the id of the record added last.
			return store.getRecord(store.getNextRecordID() - 1);
		} finally {
			store.closeRecordStore();
		}
	}

	/** The CRC-32 of the record after its four header bytes. */
	static long crc(byte[] record) {
		CRC32 crc = new CRC32();
		// Skips the four checksum bytes at the front.
		crc.update(record, 4, record.length - 4);
		return crc.getValue();
	}
}
