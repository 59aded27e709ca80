import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the Skate MIDlet in MicroEmulator without a window, from its startApp, as the phone does.
 * The MIDlet's classes come from MicroEmulator's MIDlet class loader, so the game's own objects
 * are read by reflection, and keys go in through the game's Canvas.
 */
final class Phone {
	final MIDlet midlet;

	private Phone(MIDlet midlet) {
		this.midlet = midlet;
	}

	/** Starts the game; each extra line ("Name: value") is added to the JAD. */
	static Phone start(String... jadLines) throws Exception {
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
		Phone phone = new Phone(MIDletBridge.getCurrentMIDlet());
		phone.waitFor("the game screen", () -> phone.get("TrickState.shared.screen") != null
				&& phone.get("TrickState.sound") != null);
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
		Canvas canvas = (Canvas) get("TrickState.sound");
		Method down = canvas.getClass().getDeclaredMethod("keyPressed", int.class);
		Method up = canvas.getClass().getDeclaredMethod("keyReleased", int.class);
		down.setAccessible(true);
		up.setAccessible(true);
		down.invoke(canvas, key);
		Thread.sleep(ms);
		up.invoke(canvas, key);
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

	void stop() throws Exception {
		MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
	}
}
