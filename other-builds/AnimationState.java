public final class AnimationState extends Component {

    public int[] values;
    public byte kind;
    public byte direction;
    public Component target;
    public int tag;
    public byte started;
    public short[] shortBuffer;
    public byte looped;

    public final void onTick(int now, int delta) {
        if (target == null) return;
        Skater.advanceValues(now, values, shortBuffer);
        if (target == null) return;
        if (started == 0) {
            target.handleCommand(tag, false, this);
            started = 1;
        }
        boolean changed;
        if (looped != 0) {
            boolean differs = false;
            for (int i = 0; i < 4; ++i) {
                if (values[8 + i] != values[i]) {
                    differs = true;
                    break;
                }
            }
            changed = differs;
        } else {
            changed = true;
        }
        if (changed) {
            target.handleCommand(tag, true, this);
            copyValues(8, 0);
            looped = 1;
        }
    }

    public final void copyValues(int to, int from) {
        for (int i = 0; i < 4; ++i) {
            values[to + i] = values[from + i];
        }
    }

    public final short[] computePosition() {
        int[] current = values;
        if (direction != 0) {
            return Skater.makeRect((short) (current[0] + current[4]),
                       (short) (current[1] + current[5]),
                       (short) (current[2] + current[6]),
                       (short) (current[3] + current[7]));
        } else {
            return Skater.makeRect((short) current[0],
                       (short) current[1],
                       (short) current[2],
                       (short) current[3]);
        }
    }

    public final void accumulate(int[] out, int count) {
        for (int i = 0; i < count; ++i) {
            out[i] = values[i];
            if (direction != 0) {
                out[i] += values[4 + i];
            }
        }
    }

    public final void setDelta(short dx, short dy, short dw, short dh) {
        int[] current = values;
        current[4] = dx;
        current[5] = dy;
        current[6] = dw;
        current[7] = dh;
    }

    public final void readFrom(ObjectNode node) {
        target = (Component) node.readObject((byte) -1, true, false);
        tag = node.readInt();
        boolean reversed = node.readBoolean();
        if (reversed != (direction == 0)) {
            direction = 1;
            started = 0;
        }
    }

    public AnimationState(int mode) {
        kind = (byte) mode;
        switch (mode) {
            case 0:
            default:
            case 1:
                values = new int[12];
                break;
        }
    }
}
