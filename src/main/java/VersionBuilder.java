/*
 * After the parent refresh, builds a version label from fixed byte parts, compares it with the
 * MIDlet-Version application property and appends -Error when they differ. The label then replaces
 * the marker text, item 5, inside the text of the view held as item 4, keeping whatever precedes
 * and follows the marker.
 */
import javax.microedition.midlet.MIDlet;

public final class VersionBuilder extends LevelScreen {
   public VersionBuilder(GameStateManager manager, byte type, int id) {
      super(manager, type, id);
   }

   public final void refresh() {
      super.refresh();
      Animator view = (Animator)this.items.valueAt(4);
      BinaryValue marker = (BinaryValue)this.items.valueAt(5);
      BinaryValue text = view.text;
      BinaryValue dot = new BinaryValue(TrickState.encodeString("."));
      BinaryValue expected = new BinaryValue((byte)1);
      expected.append(dot.data);
      expected.append(new BinaryValue((byte)32).data);
      expected.append(dot.data);
      expected.append(new BinaryValue((short)66).data);
      BinaryValue version = new BinaryValue(expected);
      BinaryValue key = TrickState.encodeString("MIDlet-Version");
      String property = "NULL";

      // A NullPointerException during the lookup, or a null property, leaves the placeholder NULL,
      // which is then compared like any other value.
      try {
         property = ((MIDlet)TrickState.shared.midlet).getAppProperty(TrickState.bytesToString(key));
      } catch (NullPointerException e) {
      }

      if(property == null) {
         property = "NULL";
      }

      if(!new BinaryValue(TrickState.encodeString(property)).contentEquals(version)) {
         version.append(TrickState.encodeString("-Error").data);
      }

      BinaryValue label = new BinaryValue(version);
      BinaryValue result = new BinaryValue();
      byte[] source = text.data;
      byte[] pattern = marker.data;
      int matched = 0;
      int found;
      // position of the zero-terminated marker inside the zero-terminated text
      search: {
         if(pattern[0] == 0) {
            found = 0;
         } else {
            // Each start position that matches the first marker byte is compared byte by byte
            // until the marker's zero terminator; for example, marker X in text v: X gives 3.
            for(int start = 0; source[start] != 0; start++) {
               if(source[start] == pattern[0]) {
                  int pos = start;
                  do {
                     if(pattern[matched] == 0) {
                        found = start;
                        break search;
                     }
                  } while(source[pos++] == pattern[matched++]);
                  matched = 0;
               }
            }

            found = -1;
         }
      }

      int foundAt = found;
      // Text before the marker is copied only when the marker starts after position 0.
      if(found > 0) {
         result.set(text.substring(0, found));
      }

      result.append(label.data);
      // Text after the marker is appended only when the marker ends before the end of the text.
      int end = foundAt + TrickState.zeroTerminatedLength(marker.data);
      if(end < TrickState.zeroTerminatedLength(text.data)) {
         result.append(text.substring(end, -1).data);
      }

      view.setText(result);
   }
}
