/**
 * Keeps a table of 13 feedback models, each with a byte flag, and plays one of them at a time
 * through a single active feedback channel. refresh fills slots 0 to 11 from the source reader and
 * slot 12 from the optional secondary reader once both are ready, then registers the loader with
 * the page state. select binds the channel to a slot's model, frees an entry for its audio clip in
 * a four-entry sound bank and starts it. resetSlot, clearIfCurrent and dispatch stop the channel,
 * and release drops slot 12.
 */
public final class StreamLoader
        extends Drawable {
    /**
     * Slot index bound to each active channel. 13 lies outside the model range 0 to 12 and marks a
     * channel with nothing selected.
     */
    public int[] ids;
    public Feedback[] active = new Feedback[1];
    public Feedback[] models = new Feedback[13];
    /**
     * One flag per model slot, read as an Integer and narrowed to a byte, so only its low 8 bits
     * are kept.
     */
    public byte[] flags = new byte[13];
    public DataReader source;
    public DataReader secondary;

    public StreamLoader() {
        this.ids = new int[1];
        int n = 0;
        while (n < this.models.length) {
            this.models[n] = null;
            ++n;
        }
        int n2 = 0;
        while (n2 < this.flags.length) {
            this.flags[n2] = 0;
            ++n2;
        }
        int i = 0;
        while (i < this.active.length) {
            // Each active channel is the engine's shared feedback child, so stopping or attaching
            // it here acts on that shared object.
            this.active[i] = Engine2.feedback().children[i];
            this.ids[i] = 13;
            ++i;
        }
    }

    public final void refresh(int first, int second) {
        // Nothing loads until the source and, when present, the secondary reader are both ready;
        // an earlier call leaves the table as it was.
        if (this.source != null && this.source.isReady() && (this.secondary == null || this.secondary.isReady())) {
            int i = 0;
            while (i < 12) {
                // In the source, values 0 to 11 are the models and values 12 to 23 their flags, so
                // the flag for slot i sits at 12 + i.
                this.models[i] = (Feedback) this.source.valueAt(i + 0);
                Object v = this.source.valueAt(12 + i);
                byte value = (byte) ((Integer) v).intValue();
                this.flags[i] = value;
                ++i;
            }
            if (this.secondary != null) {
                // The secondary reader holds slot 12's model at value 0 and its flag at value 1.
                this.models[12] = (Feedback) this.secondary.valueAt(0);
                Object vv = this.secondary.valueAt(1);
                byte valuev = (byte) ((Integer) vv).intValue();
                this.flags[12] = valuev;
            }
            Engine2.app.screen.pageState.register(this);
        }
    }

    public final boolean select(int slot, boolean snapTo) {
        boolean selected = false;
        // With sound disabled nothing plays and false is returned. Otherwise the result is true,
        // even when the bound slot is left untouched.
        if (((GameScreen) Engine2.app.screen).game.soundEnabled) {
            current:
            {
                // Reselecting the bound slot does nothing while its player loops; a non-looping
                // one is attached and started again.
                if (this.ids[0] == slot) {
                    MusicPlayer playing = this.active[0].music;
                    Engine2.lock();
                    boolean atomicBool = playing.looping;
                    Engine2.unlock();
                    if (atomicBool) {
                        break current;
                    }
                }
                this.active[0].attachTo(this.models[slot]);
                this.active[0].music.setLooping(snapTo);
                MusicPlayer lv = this.active[0].music;
                // Only a clip in state 200 goes through the bank loop. The loop repeats while
                // clips are stored and stops once its player reports 300 or no entry can be freed;
                // a thrown error sets allowEmpty false, so the retry may only evict.
                if (lv.clip.getState() == 200) {
                    AudioClip audioClip = lv.clip;
                    if (audioClip.player == null) {
                        audioClip.open();
                    }
                    Feedback f = Engine2.feedback();
                    boolean allowEmpty = true;
                    boolean done = false;
                    while (!done) {
                        Engine2.lock();
                        try {
                            boolean stored = false;
                            if (audioClip.player.getState() != 300) {
                                // free a cache slot: take an empty one, else evict the lowest ranked clip
                                // (clips with the same name first, then the oldest)
                                SoundBank lv2 = f.soundBank;
                                String id = audioClip.name;
                                boolean useEmpty = allowEmpty;
                                int bestV = Integer.MAX_VALUE;
                                int bestI = -1;
                                AudioClip[] sounds = lv2.clips;
                                int victim = -1;
                                Engine2.lock();
                                try {
                                    boolean foundEmpty = false;
                                    for (int i = 0; i < 4; i++) {
                                        if (sounds[i] != null) {
                                            // The rank is the stamp plus a large offset unless the
                                            // entry's name is the same String object (== compares
                                            // references). So a same-named entry is evicted first,
                                            // then the smallest stamp. With stamps 5 and 9 and
                                            // only the second same-named, the ranks are 5 +
                                            // 1879048192 and 9, so the second entry goes.
                                            int rank = lv2.stamps[i] + (sounds[i].name == id ? 0 : 1879048192);
                                            if (rank < bestV) {
                                                bestV = rank;
                                                bestI = i;
                                            }
                                        } else if (useEmpty) {
                                            victim = i;
                                            foundEmpty = true;
                                            break;
                                        }
                                    }
                                    if (!foundEmpty && bestI != -1) {
                                        AudioClip evicted = sounds[bestI];
                                        // An evicted clip that is the sound of the shared first
                                        // child's parent is disposed; any other is only closed.
                                        if (Engine2.feedback().children[0].parent.soundClip == evicted) {
                                            evicted.dispose();
                                        } else {
                                            evicted.close();
                                        }
                                        victim = bestI;
                                    }
                                } finally {
                                    Engine2.unlock();
                                }
                                if (victim != -1) {
                                    audioClip.player.prefetch();
                                    SoundBank lv3 = f.soundBank;
                                    Engine2.lock();
                                    lv3.clips[victim] = audioClip;
                                    // Each stored clip gets the next stamp, so it outranks older
                                    // entries at the next eviction.
                                    lv3.stamps[victim] = lv3.nextStamp++;
                                    Engine2.unlock();
                                    stored = true;
                                }
                            }
                            if (!stored) {
                                done = true;
                            }
                        } catch (Throwable throwable) {
                            allowEmpty = false;
                        }
                        Engine2.unlock();
                    }
                }
                Engine2.lock();
                try {
                    if (lv.clip.getState() == 300 && !lv.muted) {
                        Engine2.feedback();
                        // Playback starts only when the clip is in state 300, not muted and
                        // vibration is off. Errors are swallowed, so ids[0] is still updated.
                        if (!Engine2.feedback().vibrationEnabled) {
                            lv.clip.player.start();
                        }
                    }
                } catch (Throwable ignored) {
                }
                Engine2.unlock();
                this.ids[0] = slot;
            }
            selected = true;
        }
        return selected;
    }

    public final void resetSlot(int slot) {
        // Marks the channel empty with 13, so a later select of any slot attaches again.
        this.active[slot].stopFeedback();
        this.ids[slot] = 13;
    }

    public final void clearIfCurrent(int slot) {
        int i = 0;
        // There is one channel, so only ids[0] is checked and stopped when it holds the slot.
        while (i < 1) {
            if (this.ids[i] == slot) {
                this.resetSlot(i);
            }
            ++i;
        }
    }

    public final void dispatch(int action) {
        if (!Engine2.isActive()) {
            return;
        }
        // The channel is stopped before the screen handles the action, and only while the engine
        // is active.
        this.resetSlot(0);
        Engine2.screen().handleAction(action);
    }

    public final void release() {
        if (this.secondary != null) {
            this.clearIfCurrent(12);
            // The channel is detached so it no longer points at the slot-12 model being dropped.
            if (this.active[0].parent == this.models[12]) {
                this.active[0].attachTo(null);
            }
            this.models[12] = null;
            ((GameScreen) Engine2.app.screen).releaseSprite(22);
        }
        // Cleared in every case, so a later refresh waits only for the source reader and leaves
        // slot 12 unset.
        this.secondary = null;
    }
}
