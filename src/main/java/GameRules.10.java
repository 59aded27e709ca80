import java.io.InputStream;
import javax.microedition.midlet.MIDlet;

public final class GameRules {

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

    public static void setFrame(int frame, Element sprite) {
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
        int scaled = distance << 10;
        int speed = skater.ints[49];
        if (speed < 0) {
            speed = -speed;
        }
        int frames;
        if ((frames = (int) (((long) scaled << 16) / speed) >> 16) < 1) {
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
        if (0 >= sprite.heightOverride && sprite.heightOverride > 0) {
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
