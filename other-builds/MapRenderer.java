public final class MapRenderer
extends Widget {

    public SpriteTracker camera;
    public int maxStep = 86;
    public byte[][] frameCodes = (byte[][]) null;
    public PacmanSprite cursor;
    public MenuWidget groundLayer;
    public MenuWidget roadLayer;
    public Group cache;
    public short rowCount;
    public short[] counts = null;
    public int[][] frameTypes = null;
    public Widget[][] frameObjects = (Widget[][]) null;
    public WrappedText leftSprite;
    public WrappedText rightSprite;
    public boolean pausing;
    public int pauseTicks;

    public final void onTick(int now, int delta) {
        if (((GameEngine) Skater.app.screen).engine.isPaused()) {
            return;
        }
        if (pausing) {
            if (pauseTicks > 0) {
                --pauseTicks;
            } else {
                pausing = false;
                ((GameEngine) Skater.app.screen).engine.overlays.show(cache);
            }
        }
        if (Skater.isHintState(((GameEngine) Skater.app.screen).engine.player.state)) {
            rightSprite.setVisible(false);
            leftSprite.setVisible(false);
            Skater player = ((GameEngine) Skater.app.screen).engine.player;
            if (player.canShowHint()) {
                short shift = 0;
                if (player.state == 1) {
                    shift = 8;
                }
                if (player.facing == -1) {
                    shift *= -1;
                }
                WrappedText marker;
                short base;
                int anchor;
                if (player.side == -1) {
                    marker = leftSprite;
                    base = (short) (shift + 0);
                    anchor = 131;
                } else {
                    marker = rightSprite;
                    base = (short) (shift + 0);
                    anchor = 217;
                }
                short markerX = (short) ((short) (base - (marker.width >> 1))
                                     + (cursor.screenX - camera.outX + (cursor.width >> 1)));
                short cursorY = cursor.screenY;
                SpriteTracker tracker = camera;
                short markerY = (short) (cursorY
                              - (short) (tracker.outY - tracker.anchorY)
                              + (short) (anchor - (marker.height
                                               >> 1)));
                short top = roadLayer.screenY;
                short bottom = (short) (top + roadLayer.height);
                if (markerY < top) {
                    markerY = top;
                } else if (markerY + marker.height > bottom) {
                    markerY = (short) (bottom - marker.height);
                }
                marker.setPosition(markerX, markerY);
                marker.setVisible(true);
            }
        } else {
            rightSprite.setVisible(false);
            leftSprite.setVisible(false);
        }
        roadLayer.refresh();
        cursor.update(now, delta);
        camera.updateFrame(delta);
    }

    public final void processEvents(ScriptNode node) {
        int areaId = ((GameEngine) Skater.app.screen).engine.areaId;
        boolean relevant;
        if (node.param != 14 && node.param != areaId) {
            relevant = false;
        } else {
            relevant = true;
        }
        if (!relevant) {
            return;
        }
        int childCount = node.childCount;
        for (int child = 0; child < childCount; ++child) {
            ScriptNode entry = node.children[child];
            if (entry.state == 6 || entry.state == 7) {
                MoveState target = entry.target;
                frameObjects[target.layer + 1][target.index].setVisible(target.mirrored);
            }
            int slotCount = entry.childCount;
            for (int slot = 0; slot < slotCount; ++slot) {
                MoveState move = entry.slots[slot];
                frameObjects[move.layer + 1][move.index].setVisible(move.mirrored);
            }
        }
    }

    public MapRenderer() {
        cursor = new PacmanSprite(((GameEngine) Skater.app.screen).engine.player);
    }

    public final void refreshPosition() {
        camera.configure(roadLayer, groundLayer);
        setBounds(roadLayer.screenX, roadLayer.screenY, roadLayer.width, roadLayer.height);
    }

    public final void reset() {
        if (cache != null) {
            ((GameEngine) Skater.app.screen).engine.overlays.remove(cache);
            cache = null;
        }
        for (int row = 0; row < rowCount; ++row) {
            frameTypes[row] = null;
            frameObjects[row] = null;
            frameCodes[row] = null;
        }
        frameTypes = null;
        frameObjects = (Widget[][]) null;
        counts = null;
        frameCodes = (byte[][]) null;
    }

    public final void paint(RegionPacker painter) {
        short left = screenX;
        short top = screenY;
        short ownWidth = width;
        short ownHeight = height;
        short clipLeft = left;
        short clipTop = top;
        short painterX = painter.getClipX();
        short painterY = painter.getClipY();
        int painterRight = painterX + painter.clipW;
        int right = left + ownWidth;
        int painterBottom = painterY + painter.clipH;
        int bottom = top + ownHeight;
        if (painterX > left) {
            clipLeft = painterX;
        }
        if (painterY > top) {
            clipTop = painterY;
        }
        if (painterRight < right) {
            right = painterRight;
        }
        if (painterBottom < bottom) {
            bottom = painterBottom;
        }
        boolean overlaps;
        if ((short) (right - clipLeft) > 0 && (short) (bottom - clipTop) > 0) {
            overlaps = true;
        } else {
            overlaps = false;
        }
        if (!overlaps) {
            return;
        }
        Skater player = ((GameEngine) Skater.app.screen).engine.player;
        short cameraX = camera.outX;
        SpriteTracker tracker = camera;
        short cameraY = (short) (tracker.outY - tracker.anchorY);
        int playerRow = player.currentSpot() + 1;
        if (player.velocity > 0) {
            int signedVelocity;
            if (player.reversed) {
                signedVelocity = -player.velocity;
            } else {
                signedVelocity = player.velocity;
            }
            int speed = signedVelocity;
            if (signedVelocity < 0) {
                speed = -signedVelocity;
            }
            if (speed > 166) {
                playerRow += player.isSpinning() ? 1 : -1;
            }
        }
        short rows = this.rowCount;
        int[][] types = this.frameTypes;
        short[] rowCounts = this.counts;
        Widget[][] objects = this.frameObjects;
        byte[][] repeats = this.frameCodes;
        for (int row = 0; row < rows; ++row) {
            short count = rowCounts[row];
            int[] rowTypes = types[row];
            Widget[] rowObjects = objects[row];
            byte[] rowRepeats = repeats[row];
            short repeatIndex = 0;
            for (int col = 0; col < count; ++col) {
                // each cell type takes four bits, eight cells per int
                int cellType = rowTypes[col >> 3] >> ((col & 7) << 2) & 15;
                Widget widget = rowObjects[col];
                switch (cellType) {
                    case 0:
                        {
                            WrappedText text = (WrappedText) widget;
                            short drawX = (short) (text.screenX - cameraX);
                            short drawY = (short) (text.screenY - cameraY);
                            short cellWidth = text.width;
                            short cellHeight = text.height;
                            short red = (short) text.rgb[0];
                            short green = (short) text.rgb[1];
                            short blue = (short) text.rgb[2];
                            if (drawX > -cellWidth && drawX < 176 && drawY > -cellHeight && drawY < 208) {
                                ((ClipPainter) painter).graphics.setColor(red, green, blue);
                                ((ClipPainter) painter).graphics.fillRect(drawX, drawY, cellWidth, cellHeight);
                            }
                            break;
                        }
                    case 1:
                        {
                            byte repeat = rowRepeats[repeatIndex++];
                            WrappedText text = (WrappedText) widget;
                            SpriteFrames sprite = text.image;
                            if (repeat > 1) {
                                short drawX = (short) (text.screenX - cameraX);
                                short drawY = (short) (text.screenY - cameraY);
                                short tileWidth = sprite.width;
                                if (drawY > -sprite.height && drawY < 208) {
                                    for (int tile = 0; tile < repeat; ++tile) {
                                        if (drawX > -tileWidth && drawX < 176) {
                                            ((ClipPainter) painter).graphics.drawImage(sprite.image, drawX, drawY, 20);
                                        }
                                        drawX += tileWidth;
                                    }
                                }
                                break;
                            }
                            if (text.visible) {
                                Skater.drawSprite(painter, sprite, text.screenX - cameraX, text.screenY - cameraY);
                            }
                            break;
                        }
                    case 2:
                        {
                            byte repeat = rowRepeats[repeatIndex++];
                            MenuWidget group = (MenuWidget) widget;
                            WrappedText text = (WrappedText) group.getChild(0);
                            if (repeat > 1) {
                                Skater.drawImageRepeated(painter, text.image, repeat,
                                    (short) (group.screenX - cameraX),
                                    (short) (group.screenY - cameraY),
                                    group.width,
                                    group.height,
                                    (short) -text.screenX,
                                    (short) -text.screenY);
                                break;
                            }
                            Skater.drawImageClipped(painter, text.image,
                                (short) (group.screenX - cameraX),
                                (short) (group.screenY - cameraY),
                                group.width,
                                group.height,
                                (short) -text.screenX,
                                (short) -text.screenY);
                            break;
                        }
                    case 3:
                        {
                            byte repeat = rowRepeats[repeatIndex++];
                            WrappedText text = (WrappedText) widget;
                            if (!text.visible) {
                                break;
                            }
                            if (repeat > 1) {
                                Skater.drawImageRepeated(painter, text.image, repeat,
                                    (short) (text.screenX - cameraX),
                                    (short) (text.screenY - cameraY),
                                    text.width,
                                    text.height,
                                    (short) 0,
                                    (short) 0);
                                break;
                            }
                            Skater.drawImageClipped(painter, text.image,
                                (short) (text.screenX - cameraX),
                                (short) (text.screenY - cameraY),
                                text.width,
                                text.height,
                                (short) 0,
                                (short) 0);
                            break;
                        }
                    case 4:
                        {
                            byte repeat = rowRepeats[repeatIndex++];
                            WrappedText text = (WrappedText) widget;
                            if (repeat > 1) {
                                SpriteFrames frames = (SpriteFrames) text.frames;
                                int frame = text.frame;
                                short drawX = (short) (text.screenX - cameraX);
                                short drawY = (short) (text.screenY - cameraY);
                                short frameWidth = frames.getFrameX(0);
                                short frameHeight = frames.getFrameY(0);
                                if (drawY > -frameHeight && drawY < 208) {
                                    for (int tile = 0; tile < repeat; ++tile) {
                                        if (drawX > -frameWidth && drawX < 176) {
                                            Skater.drawFrameClipped(painter, frames, frame, drawX, drawY,
                                                frameWidth, frameHeight, (short) 0, (short) 0);
                                        }
                                        drawX += frameWidth;
                                    }
                                }
                                break;
                            }
                            SpriteFrames frames = (SpriteFrames) text.frames;
                            int frame = text.frame;
                            short drawX = (short) (text.screenX - cameraX);
                            short drawY = (short) (text.screenY - cameraY);
                            short frameWidth = frames.getFrameX(frame);
                            short frameHeight = frames.getFrameY(frame);
                            if (drawX > -frameWidth && drawX < 176 && drawY > -frameHeight && drawY < 208) {
                                Skater.drawFrame(painter, frames, frame, drawX, drawY,
                                    frameWidth, frameHeight, (short) 0, (short) 0, false);
                            }
                            break;
                        }
                    case 5:
                        {
                            byte repeat = rowRepeats[repeatIndex++];
                            MenuWidget group = (MenuWidget) widget;
                            WrappedText text = (WrappedText) group.getChild(0);
                            if (repeat > 1) {
                                Skater.drawFrameRepeated(painter,
                                    (SpriteFrames) text.frames,
                                    text.frame,
                                    repeat,
                                    (short) (group.screenX - cameraX),
                                    (short) (group.screenY - cameraY),
                                    group.width,
                                    group.height,
                                    (short) -text.screenX,
                                    (short) -text.screenY);
                                break;
                            }
                            Skater.drawFrameRegion(painter,
                                (SpriteFrames) text.frames,
                                text.frame,
                                (short) (group.screenX - cameraX),
                                (short) (group.screenY - cameraY),
                                group.width,
                                group.height,
                                (short) -text.screenX,
                                (short) -text.screenY);
                            break;
                        }
                    case 6:
                        {
                            byte repeat = rowRepeats[repeatIndex++];
                            WrappedText text = (WrappedText) widget;
                            if (repeat > 1) {
                                Skater.drawFrameRepeated(painter,
                                    (SpriteFrames) text.frames,
                                    text.frame,
                                    repeat,
                                    (short) (text.screenX - cameraX),
                                    (short) (text.screenY - cameraY),
                                    text.width,
                                    text.height,
                                    (short) 0,
                                    (short) 0);
                                break;
                            }
                            Skater.drawFrameRegion(painter,
                                (SpriteFrames) text.frames,
                                text.frame,
                                (short) (text.screenX - cameraX),
                                (short) (text.screenY - cameraY),
                                text.width,
                                text.height,
                                (short) 0,
                                (short) 0);
                            break;
                        }
                    default:
                        break;
                }
            }
            if (row == playerRow) {
                PacmanSprite sprite = cursor;
                short relX = (short) (cameraX - sprite.screenX);
                short relY = (short) (cameraY - sprite.screenY);
                if (sprite.screenOffset != -1) {
                    short overlayY = (short) (cameraY - sprite.screenOffset + (sprite.speed >> 1 >> 16) - 4);
                    short overlayX = (short) (relX - sprite.halfWidth + sprite.overlay.width / 2);
                    if (sprite.game.isAttached()) {
                        Widget head = sprite.segments[0];
                        overlayX = (short) (relX - Skater.project(head.screenX, head.screenY)[0]);
                    }
                    Skater.drawSprite(painter, sprite.overlay.image,
                        sprite.overlay.screenX - overlayX, sprite.overlay.screenY - overlayY);
                }
                if (((GameEngine) Skater.app.screen).engine.trailEnabled) {
                    for (int step = 0; step < sprite.historyCount; ++step) {
                        TrailFrame snapshot = sprite.history[(sprite.ringIndex - (sprite.historyCount - step) + 6) % 6];
                        for (int part = 0; part < 6; ++part) {
                            Segment segment = sprite.segments[part];
                            segment.setPosition((short) -(cameraX - snapshot.posX),
                                    (short) -(cameraY - snapshot.posY));
                            int savedFrame = segment.frame;
                            segment.setFrame(snapshot.frames[part]);
                            segment.paint(painter);
                            painter.onReset();
                            segment.setFrame(savedFrame);
                        }
                    }
                }
                for (int part = 0; part < 6; ++part) {
                    Segment segment = sprite.segments[part];
                    segment.setPosition((short) -(relX - sprite.xShift), (short) -(relY - sprite.yShift));
                    segment.paint(painter);
                    painter.onReset();
                }
            }
        }
    }
}
