import java.io.File;
import java.io.FileWriter;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * Runs the Skate MIDlet in MicroEmulator without a window, from its startApp, as the phone does.
 * The MIDlet's classes come from MicroEmulator's MIDlet class loader, so the game's own objects
 * are read by reflection, and keys go in through the game's Canvas.
 */
final class Phone {
	/** What headless MicroEmulator reports for platformRequest; it opens nothing. */
	static final String REQUEST = "MIDlet requests that the device handle the following URL: ";
	private static volatile Phone latest;

	static {
		Message.addListener((level, title, text, error) -> {
			Phone phone = latest;
			if (phone != null && text != null && text.startsWith(REQUEST)) {
				phone.requests.add(text.substring(REQUEST.length()));
			}
		});
	}

	final MIDlet midlet;
	/** The phone's record stores (in memory); hand them to the next start to keep them. */
	final RecordStoreManager records;
	/** The addresses the MIDlet handed to platformRequest. */
	final List<String> requests = new CopyOnWriteArrayList<>();
	/** The durations passed to Display.vibrate. */
	final List<Integer> vibrations = new CopyOnWriteArrayList<>();

	private Phone(MIDlet midlet, RecordStoreManager records) {
		this.midlet = midlet;
		this.records = records;
	}

	/** Starts the game; each extra line ("Name: value") is added to the JAD. */
	static Phone start(String... jadLines) throws Exception {
		return start(null, jadLines);
	}

	/** Starts the game on the given record stores (null: empty ones), as a phone keeps them between runs. */
	static Phone start(RecordStoreManager records, String... jadLines) throws Exception {
		File jad = File.createTempFile("skate", ".jad");
		jad.deleteOnExit();
		try (FileWriter out = new FileWriter(jad)) {
			out.write("MIDlet-1: Skate,,Skate\nMIDlet-Name: Skate\nMIDlet-Vendor: Skate\n"
					+ "MIDlet-Version: 1.32.66\nMicroEdition-Profile: MIDP-2.0\n"
					+ "MicroEdition-Configuration: CLDC-1.1\n");
			for (String line : jadLines) {
				out.write(line + "\n");
			}
		}
		MIDletBridge.setCurrentMIDlet(null);
		Headless.main(new String[] {"--rms", "memory", "--propertiesjad", jad.getPath(), "Skate"});
		// The game first opens a record store when the sound question is answered, so the swap
		// here comes before any use.
		Common emulator = (Common) MIDletBridge.getMicroEmulator();
		if (records != null) {
			emulator.setRecordStoreManager(records);
		}
		Phone phone = new Phone(MIDletBridge.getCurrentMIDlet(), emulator.getRecordStoreManager());
		Device device = DeviceFactory.getDevice();
		DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Phone.class.getClassLoader(),
				new Class<?>[] {Device.class}, (proxy, method, args) -> {
					if (method.getName().equals("vibrate")) {
						phone.vibrations.add((Integer) args[0]);
					}
					return method.invoke(device, args);
				}));
		latest = phone;
		phone.waitFor("the game screen", () -> phone.get("TrickState.shared.screen") != null
				&& phone.get("TrickState.gameView") != null);
		return phone;
	}

	/** Reads a static field path such as "TrickState.shared.screen.state2". */
	Object get(String path) {
		try {
			String[] names = path.split("\\.");
			Object value = null;
			Class<?> type = Class.forName(names[0], true, midlet.getClass().getClassLoader());
			for (int i = 1; i < names.length; i++) {
				if (i > 1 && value == null) {
					return null;
				}
				Field field = field(i == 1 ? type : value.getClass(), names[i]);
				value = field.get(i == 1 ? null : value);
			}
			return value;
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static Object field(Object target, String name) {
		try {
			return field(target.getClass(), name).get(target);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Sets a field of one of the game's objects (hold lock() while the game runs). */
	static void set(Object target, String name, Object value) {
		try {
			field(target.getClass(), name).set(target, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static Field field(Class<?> type, String name) throws NoSuchFieldException {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(type.getName() + "." + name);
	}

	int state() {
		return ((Number) get("TrickState.shared.screen.state2")).intValue();
	}

	void press(int key) throws Exception {
		hold(key, 80);
	}

	/** Presses a key on the game's Canvas, as the phone's keypad does, and releases it after ms. */
	void hold(int key, int ms) throws Exception {
		Canvas canvas = (Canvas) get("TrickState.gameView");
		Method down = canvas.getClass().getDeclaredMethod("keyPressed", int.class);
		Method up = canvas.getClass().getDeclaredMethod("keyReleased", int.class);
		down.setAccessible(true);
		up.setAccessible(true);
		// Through method handles: after a few reflective calls the JDK would define an accessor
		// class in the MIDlet's class loader, which MicroEmulator's loader cannot define.
		try {
			MethodHandles.lookup().unreflect(down).invoke(canvas, key);
			Thread.sleep(ms);
			MethodHandles.lookup().unreflect(up).invoke(canvas, key);
		} catch (Exception | Error e) {
			throw e;
		} catch (Throwable e) {
			throw new AssertionError(e);
		}
		Thread.sleep(150);
	}

	interface Check {
		boolean holds() throws Exception;
	}

	void waitFor(String what, Check check) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!check.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}

	void waitForState(int state) throws Exception {
		waitFor("state " + state, () -> state() == state);
	}

	/** The texts shown on the screen, each in brackets, in drawing order. */
	String texts() {
		StringBuilder out = new StringBuilder();
		synchronized (lock()) {
			texts(get("TrickState.shared.screen"), out);
		}
		return out.toString();
	}

	private static void texts(Object widget, StringBuilder out) {
		if (!(Boolean) field(widget, "visible")) {
			return;
		}
		if (widget.getClass().getName().equals("Animator")) {
			out.append('[').append(text(field(widget, "text"))).append(']');
			return;
		}
		try {
			for (Object child = field(widget.getClass(), "firstChild").get(widget); child != null;
					child = field(child, "nextSibling")) {
				texts(child, out);
			}
		} catch (NoSuchFieldException e) {
			// not a container
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	/** The characters of one of the game's zero-terminated strings (BinaryValue). */
	static String text(Object value) {
		byte[] data = (byte[]) field(value, "data");
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < data.length && data[i] != 0; i++) {
			out.append((char) (data[i] & 255));
		}
		return out.toString();
	}

	/** The game's lock; hold it to read or change several fields between two game ticks. */
	Object lock() {
		return get("TrickState.lock");
	}

	/** The application manager's pause (pauseApp), as on an incoming call. */
	void pause() {
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
	}

	/** The application manager's startApp after a pause. */
	void resume() throws Exception {
		MIDletBridge.getMIDletAccess(midlet).startApp();
	}

	/** True once the MIDlet called notifyDestroyed: MicroEmulator has dropped its context. */
	boolean ended() {
		return MIDletBridge.getMIDletContext(midlet) == null;
	}

	void stop() throws Exception {
		if (!ended()) {
			MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
		}
	}
}
