public final class MoveState {

    public int flags = 1;
    public int originY;
    public int originX;
    public int offsetY;
    public int offsetX;
    public boolean mirrored;
    public int layer;
    public int index = -1;

    public final boolean isInRange(Skater skater, int range) {
        if ((flags & 2) != 0) {
            if (offsetY < 163840) {
                return false;
            }
            int distance = getX() - skater.position.getX();
            int limit = range + 65536;
            if (limit > 196608) {
                limit = 196608;
            }
            if (distance < 0) {
                distance = -distance;
            }
            if (distance < limit) {
                return true;
            }
        }
        return false;
    }

    public final void set(int flags, int originY, int originX, int offsetY, int offsetX, boolean mirrored, int layer, int index) {
        this.flags = flags;
        this.originY = originY;
        this.originX = originX;
        this.offsetY = offsetY;
        this.offsetX = offsetX;
        this.mirrored = mirrored;
        this.layer = layer;
        this.index = index;
    }

    public final int getX() {
        return originX + offsetX;
    }

    public final int getY() {
        return originY + offsetY;
    }

    public final int computeX(int posY) {
        if ((flags & 6722) != 0) {
            return getX();
        }
        int dy = posY - originY;
        // slope in 16.16 fixed point, picked by the direction flag
        int slope;
        switch (flags & 8191) {
            case 4:
                slope = -23844;
                break;
            case 8:
                slope = 23844;
                break;
            case 16:
                slope = -60222;
                break;
            case 32:
                slope = 60222;
                break;
            case 128:
                slope = -37838;
                break;
            case 256:
                slope = 37838;
                break;
            default:
                slope = 0;
                break;
        }
        if (slope > 0) {
            return (int) ((long) slope * dy >> 16) + originX;
        } else {
            return (int) ((long) slope * dy >> 16) + getX();
        }
    }

    public final boolean hasFlag(int mask) {
        return (flags & mask) != 0;
    }
}
