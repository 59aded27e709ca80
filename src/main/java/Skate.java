import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * Runs the game as a MIDlet with one worker thread, started by the first startApp, that loops in
 * run until destroyed is set. Lifecycle callbacks and key input go through postEvent into an
 * eight-entry queue of packed longs. Each loop pass drains that queue under TrickState.lock,
 * advances gameTime from startTime without counting paused time, and auto-repeats the held key. It
 * then ticks the screen's bgm, repaints the GameView and works through the shared load queue.
 */
public class Skate extends MIDlet implements Runnable, CommandListener {
	public String platformUrl;
	public boolean openUrlOnExit;
	/**
	 * Volatile because it is set from lifecycle callbacks and read by the run loop on the worker
	 * thread.
	 */
	public volatile boolean destroyed;
	public boolean wasPaused;
	public boolean starting;
	public boolean resumeQueued;
	public Thread thread;
	public boolean paused;
	public long startTime;
	public boolean pauseRequested;
	public long pauseTime;
	/**
	 * Each entry packs an event type in the high word and a key code in the low word; eventCount
	 * entries from index 0 are live.
	 */
	public long[] events = new long[8];
	public int lastEventType;
	public int eventCount;
	public long gameTime;
	public Skate() {
		openUrlOnExit = false;
		platformUrl = "";
		lastEventType = -1;
		starting = true;
		TrickState.midlet = this;
		TrickState.game = this;
	}
	/**
	 * Compares case-insensitively and returns 1 for static, 2 for wap with a non-blank URI, 3 for
	 * wapstatic with a URI, 1 for wapstatic without one, and 0 for a missing or unknown value or
	 * for wap without a URI.
	 */
	public final int getMoreGamesMode() {
		String impl = super.getAppProperty("MoreGames_Impl");
		if(impl == null) {
			return 0;
		} else {
			impl = impl.toLowerCase();
			if(impl.equals("static") || impl.equals("wap") || impl.equals("wapstatic")) {
				if(impl.equals("static")) {
					return 1;
				}

				String wapUri = super.getAppProperty("MoreGames_WAP_URI");
				if(impl.equals("wap") && (wapUri == null || wapUri.trim().equals(""))) {
					return 0;
				}

				if(impl.equals("wapstatic")) {
					return wapUri == null || wapUri.trim().equals("")?1:3;
				}

				return 2;
			} else {
				return 0;
			}
		}
	}
	public final void startApp() {
		startGame();
	}
	public final void startGame() {
		// Only the first call builds the shared state and thread; run clears starting, so later
		// calls only post a resume if a pause is pending or active.
		if(thread == null && starting) {
			startTime = System.currentTimeMillis();
			thread = new Thread(this);
			TrickState.shared = new SharedContext();
			TrickState.shared.midlet = this;
			TrickState.painter = null;
			TrickState.painter = new ScreenPainter(new int[]{240, 320, 16});
			TrickState.rootScreen = new GameStateManager();
			thread.start();
		} else {
			if(pauseRequested || paused) {
				postEvent(-1, 4);
			}
		}
	}
	public final void pauseApp() {
		// Ignored during startup, after destruction, or when already paused.
		if(!paused && !starting && !destroyed) {
			wasPaused = true;
			postEvent(-1, 2);
		}
	}
	public final void destroyApp(boolean unconditional) {
		if(!destroyed) {
			destroyed = true;
			TrickState.rootScreen.onStart();
		}
	}
	public final void exitApp() {
		destroyed = true;
		TrickState.rootScreen.onStart();
		SlotManager slotManager = TrickState.getSlotManager();

		for(int index = 0; index < 1; ++index) {
			slotManager.slots[0].playSound(null);
		}

		System.gc();
		if(openUrlOnExit) {
			try {
				super.platformRequest(platformUrl);
			} catch (Exception ignored) {}
		}
		super.notifyDestroyed();
	}
	/**
	 * Codes outside 3 to 17 fall back to "en"; count must not exceed codes.length.
	 */
	public final String[] decodeLanguages(byte[] codes, int count) {
		String[] languages = new String[count];
		for(int index = 0; index < count; ++index) {
			switch(codes[index]) {
				case 3:
					languages[index] = "en";
					break;
				case 4:
					languages[index] = "es";
					break;
				case 5:
					languages[index] = "fr";
					break;
				case 6:
					languages[index] = "da";
					break;
				case 7:
					languages[index] = "de";
					break;
				case 8:
					languages[index] = "it";
					break;
				case 9:
					languages[index] = "pt";
					break;
				case 10:
					languages[index] = "nl";
					break;
				case 11:
					languages[index] = "zh";
					break;
				case 12:
					languages[index] = "jp";
					break;
				case 13:
					languages[index] = "no";
					break;
				case 14:
					languages[index] = "sv";
					break;
				case 15:
					languages[index] = "fi";
					break;
				case 16:
					languages[index] = "sc";
					break;
				case 17:
					languages[index] = "tc";
					break;
				default:
					languages[index] = "en";
			}
		}

		return languages;
	}
	public void run() {
		TrickState.gameView = new GameView();
		TrickState.enabled = true;
		Display.getDisplay(this).setCurrent(TrickState.gameView);
		starting = false;

		while(!destroyed) {
			try {
				Thread.sleep(10L);
			} catch (Exception ignored) {}
			synchronized(TrickState.lock) {
				// Draining stops while muted is set; muted is cleared afterwards, so the remaining
				// events wait for the next pass.
				while(eventCount > 0 && !TrickState.muted) {
					long[] queue = events;
					int keyCode;
					int type;
					synchronized(queue) {
						long event = queue[0];
						keyCode = (int)(event & 4294967295L);
						type = (int)(event >> 32);
						// Shifts the rest of the queue down one place; with a single entry there
						// is nothing to move.
						if(eventCount > 1) {
							for(int index = 0; index < 7; ++index) {
								queue[index] = queue[index + 1];
							}
						}
						--eventCount;
					}
					switch(type) {
						case 0: {
							int key = GameView.mapKeyCode(keyCode);
							if(key != 0) {
								// A type 0 event whose mapped key equals the root screen's heldKey
								// is dropped.
								if (TrickState.rootScreen.heldKey == key)
									continue;
								TrickState.rootScreen.selectItem(key, false);
							}
							continue;
						}
						case 1: {
							int key = GameView.mapKeyCode(keyCode);
							if(key != 0) TrickState.rootScreen.selectItem(key, true);
							continue;
						}
						case 2:
							pauseRequested = false;
							paused = true;
							// Keeps the time of the first pause so that repeated pause events do
							// not move it.
							if(pauseTime == 0L) pauseTime = System.currentTimeMillis();
							SoundPlayer2 player = TrickState.getSharedCache();
							for(int slot = 0; slot < TrickState.cache.size(); ++slot) {
								player.stopClip(slot);
							}
							TrickState.shared.screen.invalidate();
							TrickState.shared.screen.setPaused(true);
							wasPaused = true;
							continue;
						case 4:
							resumeQueued = false;
							if(paused) {
								if(pauseTime == 0L) {
									startTime = System.currentTimeMillis();
								} else {
									// Moves startTime forward by the paused span so that gameTime
									// excludes it; e.g. a pause at 5000 ms resumed at 8000 ms adds
									// 3000.
									startTime += System.currentTimeMillis() - pauseTime;
									pauseTime = 0L;
								}
								TrickState.shared.screen.invalidate();
								TrickState.shared.screen.invalidate();
								TrickState.shared.screen.setPaused(false);
								try {
									Thread.sleep(1L);
								} catch (InterruptedException ignored) {}
								paused = false;
								TrickState.repaintRequested = true;
							}
						// Case 4 falls through to the empty default.
						default:
					}
				}

				TrickState.muted = false;
			}
			if(!paused) {
				long now = System.currentTimeMillis();
				synchronized (TrickState.lock) {
					// Lag is wall time not yet counted in gameTime; e.g. now 20000, startTime 1000
					// and gameTime 15000 give 4000.
					long lag = now - startTime - gameTime;
					// skip the lost time after a long stall instead of catching up
					if(lag > TrickState.tickBase && !TrickState.shared.screen.ready) {
						startTime += lag;
						Screen screen = TrickState.shared.screen;
						if(screen.heldKey != 0) {
							screen.selectItem(screen.heldKey, true);
						}
						TrickState.enabled = true;
						TrickState.repaintRequested = true;
						TrickState.shared.screen.invalidate();
					}
					gameTime = now - startTime;
					TrickState.shared.screen.ready = false;
					GameView view = TrickState.gameView;
					long time = gameTime;
					Screen screen = TrickState.shared.screen;
					int frameTime = (int)time;
					// Milliseconds since the previous tick, taken from the view's stored frame
					// time.
					int delta = (int)(time - view.frameTime);
					int heldKey = screen.heldKey;
					int heldTime = screen.heldTime;
					// key auto-repeat for the held selection
					if(heldKey != 0) {
						// Integer.MAX_VALUE marks a newly held key; restarting from -350 means the
						// first repeat needs more than 500 ms, and later repeats more than 150 ms
						// each.
						if(heldTime == Integer.MAX_VALUE) {
							heldTime = -350;
						} else {
							heldTime += delta;
							if(heldTime > 150) {
								Widget target = screen.focus;
								Widget source = screen.focus;
								// A zero keyMap entry means the held key is sent unchanged.
								int key = screen.keyMap[heldKey] != 0?screen.keyMap[heldKey]:heldKey;
								target.dispatchEvent(source, -120, key);
								heldTime = 0;
							}
						}
					}
					screen.heldTime = heldTime;
					screen.bgm.onTick(frameTime, delta);
					view.frameTime = time;
					TrickState.enabled = true;
				}
				if(destroyed) return;
				// Repaints only when the painter reports a positive count.
				if(TrickState.enabled && TrickState.painter.count > 0) {
					TrickState.gameView.repaint();
					try {
						TrickState.gameView.serviceRepaints();
					} catch (Exception ignored) {}
				}

				synchronized(TrickState.lock) {
					Vector loads = TrickState.shared.loadQueue;
					// Loads run in queue order; the loop stops at the first reader that is not
					// done, so later readers wait behind it.
					while(true) {
						if(loads.isEmpty()) break;
						ValueReader reader = (ValueReader)loads.elementAt(0);
						reader.load();
						if(reader.isDone()) {
							loads.removeElement(reader);
						} else {
							break;
						}
					}
				}
			}
		}

	}
	public final void postEvent(int keyCode, int type) {
		// While a pause is pending only a resume gets through, and nothing is queued while a
		// resume is pending.
		if(!pauseRequested || type == 4) {
			if(!resumeQueued) {
				if(type == 2) {
					pauseRequested = true;
					synchronized(events) {
						// A pause drops every queued event, so it lands at the front.
						eventCount = 0;
					}
				}

				if(type == 4) resumeQueued = true;
				if(type == 0 || type == 1) {
					// Key events are dropped while paused; type 0 needs fewer than five queued
					// entries and type 1 fewer than six, which leaves room for pause and resume.
					if(paused || type == 0 && eventCount >= 5 || eventCount == 6) return;
					if(wasPaused) {
						wasPaused = false;
						// The first key event after a pause is a type 1 that is dropped unless the
						// previous event was type 0.
						if(type == 1 && lastEventType != 0) {
							lastEventType = type;
							return;
						}
					}
				}

				// high word: event type, low word: key code
				synchronized(events) {
					// The mask stops a negative key code from filling the high word; e.g. -5 keeps
					// only its low 32 bits, and the (int) cast in run restores -5.
					events[eventCount++] = (long)type << 32 | (long)keyCode & 4294967295L;
				}
				lastEventType = type;
			}
		}
	}
	public void commandAction(Command command, Displayable displayable) {
		((ChoiceGroup)((Form)displayable).get(0)).getSelectedIndex();
		Display.getDisplay(this).setCurrent(TrickState.gameView);
		// Switches back to the game view and wakes one thread waiting on TrickState.names.
		synchronized(TrickState.names) {
			TrickState.names.notify();
		}
	}
}
