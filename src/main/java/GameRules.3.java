import java.util.Vector;

public final class GameRules {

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
                // slots[1] is read even if null once slots[2] is loaded.
                if ((Element) elem.slots[2] != null && isLoaded((Element) elem.slots[2]) && ((Element) elem.slots[1] == null || isLoaded((Element) elem.slots[1]))) {
                    for (int k = 0; k < 4; k++) {
                        ((Element[]) elem.slots[4])[k] = (Element) getItem(0 + k, (Element) elem.slots[2]);
                        byte value = (byte) ((Integer) getItem(4 + k, (Element) elem.slots[2])).intValue();
                        ((byte[]) elem.slots[0])[k] = value;
                    }
                    ((Element[]) elem.slots[4])[4] = (Element) getItem(0, (Element) elem.slots[1]);
                    byte value = (byte) ((Integer) getItem(1, (Element) elem.slots[1])).intValue();
                    ((byte[]) elem.slots[0])[4] = value;
                    Game.attach(elem, (Element) ((Element) Game.root.slots[1]).slots[6]);
                }
                return;
            default:
                return;
        }
    }
}
