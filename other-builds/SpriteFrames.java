import javax.microedition.lcdui.Image;

public final class SpriteFrames {

    public short width;
    public short height;
    public byte type;
    public short[] frameData;
    public SpriteFrames parent;
    public Image image;
    public byte[] rawData;

    public final void draw(int frame, RegionPacker painter, short x, short y, short clipWidth, short clipHeight, boolean mirrorX, boolean mirrorY) {
        int base = frame << 3;
        short drawX = (short) (x + frameData[base + 4]);
        short drawY = (short) (y + frameData[base + 5]);
        if (!mirrorX && !mirrorY) {
            painter.paintRect(parent, drawX, drawY,
                         frameData[base + 0], frameData[base + 1],
                         frameData[base + 2], frameData[base + 3]);
        } else {
            painter.tileRegion(parent,
                          frameData[base + 6], frameData[base + 7],
                          (short) (drawX - x), (short) (drawY - y),
                          frameData[base + 0], frameData[base + 1],
                          frameData[base + 2], frameData[base + 3],
                          x, y, clipWidth, clipHeight);
        }
    }

    public final short getFrameX(int frame) {
        return frameData[(frame << 3) + 6];
    }

    private void loadImage(byte[] data, byte[] palette) {
        int paletteLength = palette.length - 4;
        data[33] = 0;
        data[34] = 0;
        data[35] = (byte) (paletteLength >>> 8);
        data[36] = (byte) (paletteLength & 255);
        String header = "";
        Skater.writeString(header, data, 37);
        System.arraycopy(palette, 0, data, 41, palette.length);
        Image created = Image.createImage(data, 0, data.length);
        width = (short) created.getWidth();
        height = (short) created.getHeight();
        image = created;
    }

    public final short getFrameY(int frame) {
        return frameData[(frame << 3) + 7];
    }

    private static int copyChunk(ObjectNode node, int length, byte[] target, int offset) {
        node.stream.read(target, offset, length);
        return offset + length;
    }

    public final void readFrom(ObjectNode node) {
        switch (type) {
            case 2:
                frameData = (short[]) node.readObject((byte) 7, false, false);
                parent = (SpriteFrames) node.readObject((byte) -21, true, false);
                break;
            case 3: {
                // rebuilds the image file from the stored chunk data
                int size = node.readInt();
                int dataSize = size;
                short paletteSize = node.readShort();
                short alphaSize = node.readShort();
                boolean keepData = node.readBoolean();
                int headerSize = 33;
                int paletteBytes = paletteSize * 3;
                if (paletteSize > 0) {
                    paletteBytes += 12;
                    headerSize = 33 + paletteBytes;
                }
                if (alphaSize > 0) {
                    headerSize += alphaSize + 12;
                    dataSize = size - (alphaSize + 4);
                }
                byte[] buffer = new byte[headerSize + (4 + dataSize - 21 + 10 + 4)];
                int offset = copyChunk(node, 17, buffer, Skater.writeString("", buffer, 0)) + paletteBytes;
                if (alphaSize > 0) {
                    buffer[offset++] = 0;
                    buffer[offset++] = 0;
                    buffer[offset++] = (byte) (alphaSize >>> 8);
                    buffer[offset++] = (byte) (alphaSize & 255);
                    offset = copyChunk(node, alphaSize + 4, buffer, Skater.writeString("", buffer, offset));
                }
                Skater.writeString("", buffer, copyChunk(node, dataSize - 21, buffer,
                        Skater.writeString("", buffer, copyChunk(node, 4, buffer, offset))));
                loadImage(buffer, (byte[]) node.readObject((byte) 4, false, false));
                if (!keepData) {
                    buffer = null;
                }
                rawData = buffer;
                break;
            }
            default: {
                SpriteFrames source = (SpriteFrames) node.readObject((byte) -21, true, false);
                width = source.width;
                height = source.height;
                byte[] palette = (byte[]) node.readObject((byte) 4, false, false);
                loadImage(source.rawData, palette);
                rawData = null;
                break;
            }
        }
    }

    public SpriteFrames(int mode) {
        type = (byte) mode;
        switch (mode) {
            case 0:
                rawData = null;
                break;
            case 1:
                rawData = null;
                break;
            case 2:
                break;
            case 3:
                rawData = null;
                break;
        }
    }
}
