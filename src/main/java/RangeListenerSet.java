/*
 * Group in which each child gets a time window from ranges, as a start and length pair. readFrom
 * also sizes the child list to one entry per pair. propagate ticks only children whose window
 * overlaps the tick interval, with times measured from the window start. removeChild nulls a slot
 * instead of shrinking the list, so indices stay aligned with ranges.
 */
import java.util.Vector;

public final class RangeListenerSet extends Group {

	public short[] ranges = null;

	public final void addChild(Component screen) {
	}

	@SuppressWarnings("unchecked")
	public final void removeChild(Component uiComponent) {
		Vector children = this.children;
		for (int i = 0; i < children.size(); i++) {
			if (((Component)children.elementAt(i)) == uiComponent) {
				children.setElementAt(null, i);
			}
		}
	}

	public final void readFrom(ValueReader reader) {
		super.readFrom(reader);
		short length = reader.readCompactShort();
		this.ranges = reader.readShorts(length);
		this.children.setSize( length / 2 );
	}

	public final void compactChildren() {
	}

	public final void propagate(int deltaTime,int dt) {
		if(this.ranges.length==0) {
			super.propagate(deltaTime,dt);
			return;
		}
		for(int i = 0; i < this.children.size(); i++) {
			Component child = (Component)this.children.elementAt(i);
			if(child!=null) {
				short min = this.ranges[ i * 2 ];
				short length = this.ranges[ i * 2 + 1 ];
				int end;
				if(length!=Short.MAX_VALUE) {
					end = min + length;
				} else {
					end = Short.MAX_VALUE;
				}
				short max = (short)end;
				int time = deltaTime-dt;
				int newDeltaTime = deltaTime;
				if( deltaTime < min || time > max && max != Short.MAX_VALUE ) {
					if( time < min || ( deltaTime > max && max != Short.MAX_VALUE ) )
						continue;
				}
				if(min>time) {
					time=min;
				}
				if(max!=Short.MAX_VALUE&&max<deltaTime) {
					newDeltaTime=max;
				}
				// With start 100 and length 50, deltaTime 130 and dt 40, time 90 is raised to 100,
				// so the child gets (30, 30).
				child.onTick(newDeltaTime-min,newDeltaTime-time);
			}
		}
	}
}
