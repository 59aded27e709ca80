/*
 * Runs the top-level screen. The constructor restores saved data and settings, builds a resource
 * table, picks a language and queues a short byte script, and step() turns the script's first byte
 * into a mode. setMode pushes each mode onto a small byte stack and attaches a new Scene or
 * MenuMode handler. showScene opens and closes numbered scenes through the redirect table that
 * mapScene fills, and tells the focused node with dispatch codes. loadNode resolves numeric
 * resource types through a per-type cache and builds composite types from child types, loading
 * them at once or queueing them on Engine.app.pending.
 */
import java.util.Vector;

public final class GameCanvas extends Widget {
   public boolean inited;
   public Engine engine;
   public View root;
   public byte[] script;
   public int pc;
   public int scriptEnd;
   public int seed;
   public byte[] stack;
   public byte stackLimit;
   public int stackTop;
   public Resource[] cache;
   public short[] redirect;
   public Resource table;
   public Label sprite;
   public Node top;
   public Ui ui;
   public int current;
   public int timeout;
   public boolean first;
   public byte level;
   public boolean ready;
   public byte lang;
   public byte sub;
   public Fade fade;
   public boolean active;
   public boolean flag;

   /**
    * Acts only when the state changes. On activation, a nonzero current scene is passed to
    * showScene with closing set, which clears current and dispatches -122 for it. In full mode
    * (level nonzero) the root Scene, if there is one, is then resumed.
    */
   public final void setActive(boolean on) {
      if(this.active != on) {
         this.active = on;
         if(on) {
            int scene = this.current;
            if(scene != 0) {
               this.showScene(scene, true);
            }

            if(this.level != 0) {
               Scene handler = (Scene)this.root;
               if(handler != null) {
                  handler.resume();
               }
            }
         }
      }

   }

   /**
    * A one-time key-to-scene mapping guarded by inited, so later calls do nothing. In the full
    * constructor it runs after init(), so scenes 23 and 24, which init maps to 6, end up mapped to
    * 26 there. Each mapScene call also resets current to 0.
    */
   public final void bindKeys() {
      if(!this.inited) {
         this.mapScene(12, 25);
         this.mapScene(9, 1);
         this.mapScene(11, 3);
         this.mapScene(13, 4);
         this.mapScene(15, 2);
         this.mapScene(23, 26);
         this.mapScene(24, 26);
         this.mapScene(6, 26);
         this.inited = true;
      }
   }

   /**
    * Drops the top two stack entries and returns the lower of them: with stackTop 3 it becomes 1
    * and stack[2] is returned. It needs at least two entries on the stack.
    */
   public final byte readByte() {
      this.stackTop -= 2;
      return this.stack[this.stackTop + 1];
   }

   /**
    * Returns the cached resource for a type, creating it on first use, then makes sure it is
    * loaded or queued. Types 2 to 29 come straight from the table. Composite types are built by
    * build() from a fixed child list, and their children are loaded recursively with the same
    * deferred flag, except for types 31 to 33 and 41 to 54, whose children are always loaded at
    * once. The type indexes cache, which the constructor sizes at 67.
    */
   public final Resource loadNode(int type, boolean deferred) {
      Resource node = this.cache[type];
      if(node == null) {
         switch(type) {
         case 0:
            ;
         case 1:
            Resource source = this.table;
            int offset = 67;
            // Types 0 and 1 read a table entry shifted by an offset that depends on the variant.
            // With the default offset 67, type 1 reads entry 68; with variant 4 it reads entry 70;
            // with variant 7 it reads its own index.
            switch(this.engine.variant) {
            case 4:
               offset = 69;
               break;
            case 5:
               offset = 71;
               break;
            case 7:
               offset = 0;
               break;
            case 8:
               offset = 73;
            }

            node = source.entry(type - 0 + offset);
            break;
         case 2:
         case 3:
         case 4:
         case 5:
         case 6:
         case 7:
         case 8:
         case 9:
         case 10:
         case 11:
         case 12:
         case 13:
         case 14:
         case 15:
         case 16:
         case 17:
         case 18:
         case 19:
         case 20:
         case 21:
         case 22:
         case 23:
         case 24:
         case 25:
         case 26:
            node = this.table.entry(type);
            break;
         case 27:
            node = this.table.entry(type);
            break;
         case 28:
            node = this.table.entry(type);
            break;
         case 29:
            node = this.table.entry(type);
            break;
         case 30:
            node = this.build(30, deferred, 27, 28, 29);
            break;
         case 31:
            ;
         case 32:
            ;
         case 33:
            node = this.build(type, false, 26, 68, 68);
            break;
         case 34:
            node = this.build(34, deferred, 36, 5, 68);
            break;
         case 35:
            node = this.build(35, deferred, 30, 3, 5, 25, 24, 1, 36, 26);
            break;
         case 36:
            node = this.build(36, deferred, 0, 68, 68);
            break;
         case 37:
            node = this.build(37, deferred, 5, 36, 68);
            break;
         case 38:
            node = this.build(38, deferred, 3, 4, 36, 5);
            break;
         case 39:
            node = this.build(39, deferred, 3, 5, 4, 1, 24);
            break;
         case 40:
            node = this.build(40, deferred, 3, 4, 5);
            break;
         case 41:
            ;
         case 42:
            ;
         case 43:
            ;
         case 44:
            ;
         case 47:
            ;
         case 48:
            ;
         case 49:
            ;
         case 50:
            ;
         case 51:
            ;
         case 52:
            ;
         case 53:
            ;
         case 54:
            byte lastChild;
            // Picks the last child for types 41 to 54: types 41, 42, 44 and 45 end with 32, while
            // 43 and 46 to 54 end with 33. The second copy of this switch serves types 45 and 46,
            // which also insert child 26 before 31.
            switch(type) {
            case 41:
               ;
            case 42:
               ;
            case 44:
               ;
            case 45:
               lastChild = 32;
               break;
            case 43:
               ;
            case 46:
               ;
            case 47:
               ;
            case 48:
               ;
            case 49:
               ;
            case 50:
               ;
            case 51:
               ;
            case 52:
               ;
            case 53:
               ;
            case 54:
               lastChild = 33;
               break;
            default:
               lastChild = 68;
            }

            node = this.build(type, false, 6, 31, lastChild);
            break;
         case 45:
            ;
         case 46:
            switch(type) {
            case 41:
               ;
            case 42:
               ;
            case 44:
               ;
            case 45:
               lastChild = 32;
               break;
            case 43:
               ;
            case 46:
               ;
            case 47:
               ;
            case 48:
               ;
            case 49:
               ;
            case 50:
               ;
            case 51:
               ;
            case 52:
               ;
            case 53:
               ;
            case 54:
               lastChild = 33;
               break;
            default:
               lastChild = 68;
            }

            node = this.build(type, false, 6, 26, 31, lastChild);
            break;
         case 55:
            ;
         case 56:
            ;
         case 57:
            ;
         case 58:
            ;
         case 59:
            ;
         case 60:
            ;
         case 61:
            ;
         case 62:
            ;
         case 63:
            ;
         case 65:
            ;
         case 66:
            // type - 55 + 55 is just type, so types 55 to 66 other than 64 share the same five
            // children; type 64 adds 25 and 30.
            node = this.build(type - 55 + 55, deferred, 3, 4, 5, 36, 1);
            break;
         case 64:
            node = this.build(64, deferred, 3, 4, 5, 36, 1, 25, 30);
         }

         // The node is cached before the load check, so repeated calls return the same Resource
         // and never rebuild its children.
         this.cache[type] = node;
      }

      // not loaded yet: queue it for later or load it right away
      if(!node.isReady()) {
         // A node in state 0 or 6 counts as idle and may be loaded again; any other state means it
         // is already queued or loading, so nothing is done. Both paths set state 1 first and
         // request a garbage collection before it. Deferred nodes wait on Engine.app.pending
         // instead of loading now.
         boolean busy = node.state != 6 && node.state != 0;
         if(!busy) {
            Runtime.getRuntime().gc();
            if(deferred) {
               Vector queue = Engine.app.pending;
               node.state = 1;
               queue.addElement(node);
            } else {
               node.state = 1;
               node.load();
            }
         }
      }

      return node;
   }

   /**
    * Fills the Resource for a type with its children, loaded in order through loadNode. The
    * shorter overloads pad with 68, so build(30, d, 27, 28, 29) gives count 3 and children for
    * types 27, 28 and 29; a list of eight real children uses every slot.
    */
   private Resource build(int type, boolean deferred, int child1, int child2, int child3, int child4, int child5, int child6, int child7, int child8) {
      int[] kids = new int[]{child1, child2, child3, child4, child5, child6, child7, child8};
      int count = 0;

      // the child list ends at the first 68
      for(int kid = 0; kid < 8 && kids[kid] != 68; ++kid) {
         ++count;
      }

      // The parent entry is taken from the table before its children load, and each build gives it
      // a new children array.
      Resource node = this.table.entry(type);
      node.count = count;
      node.children = new Resource[node.count];

      for(int idx = 0; idx < count; ++idx) {
         Resource kid_node = this.loadNode(kids[idx], deferred);
         node.children[idx] = kid_node;
      }

      return node;
   }

   /**
    * Appends one 68 as the terminator and forwards to the next longer overload; the overloads
    * chain up to the eight-child form.
    */
   private Resource build(int type, boolean deferred, int child1, int child2, int child3, int child4) {
      return this.build(type, deferred, child1, child2, child3, child4, 68);
   }

   private Resource build(int type, boolean deferred, int child1, int child2, int child3, int child4, int child5, int child6, int child7) {
      return this.build(type, deferred, child1, child2, child3, child4, child5, child6, child7, 68);
   }

   /**
    * A nonzero platform runs the full start-up, while zero only calls init(). level keeps the
    * platform value and gates full-mode behaviour in setActive and saveIfDirty.
    */
   public GameCanvas(int platform) {
      super(2);
      this.level = (byte)platform;
      if(platform != 0) {
         this.init();
         this.cache = new Resource[67];
         this.stack = new byte[28];
         this.script = new byte[Engine.scriptSize];
         this.stackLimit = 28;
         this.stackTop = -1;
         this.engine = new Engine(1);
         // The static loading flags bracket each storage pass. Saves and settings are each read
         // when their version is 1 and migrated otherwise.
         Engine.loadingSaves = true;
         Storage saves = new Storage(0);
         saves.prepare();
         if(saves.version != 1) {
            saves.migrate();
         } else {
            saves.read();
         }

         saves.writeBlock(0, (byte[])null);
         saves.addEntry(0, (Text)null, (Bitmap)null, 0, 0, 0);
         saves.setDirty(false);
         saves.setLocked(false);
         saves.clear();
         saves.flush();
         saves.close();
         saves.commit();
         saves.writeRecord(0, (byte[])null, (Text)null, 0, 0, 0, -1);
         Engine.loadingSaves = false;
         Engine.loadingSettings = true;
         Storage settings = new Storage(1);
         settings.setName(0, (Text)null);
         settings.prepare();
         if(settings.version != 1) {
            settings.migrate();
         } else {
            settings.read();
         }

         settings.merge((Vector)null, (Vector)null, 0, 0, 0, 0);
         settings.index = 0;
         settings.save(false);
         Engine.loadingSettings = false;
         Engine.loadingExtras = true;
         Engine.loadingExtras = false;
         this.ready = false;
         // Scene 5 is redirected to 25 before bindKeys adds the other mappings.
         this.mapScene(5, 25);
         this.bindKeys();
         int mode = Engine.detectMode();
         Engine.app.mode = mode;

         for(int idx = 0; idx < this.cache.length; ++idx) {
            this.cache[idx] = null;
         }

         // Every type reads from this table, so it must exist before the first loadNode call,
         // which preloads type 2 immediately.
         this.table = new Resource((new Text()).decode(Engine.openResource("game").data));
         this.loadNode(2, false);
         this.ui = new Ui();
         new Clock();
         this.seed = Engine.device.seed();
         // init() set Engine.app.screen to this object, so canvas is this canvas. init() also
         // reset lang to 0, which makes the detection below run.
         GameCanvas canvas = (GameCanvas)Engine.app.screen;
         byte count = 5;
         byte[] codes = new byte[count];

         int cur;
         // Builds the five-byte argument 7, 3, 4, 5, 8 for readProperty; the default case never
         // runs because cur stays below 5.
         for(cur = 0; cur < count; ++cur) {
            int code;
            switch(cur) {
            case 0:
               code = 7;
               break;
            case 1:
               code = 3;
               break;
            case 2:
               code = 4;
               break;
            case 3:
               code = 5;
               break;
            case 4:
               code = 8;
               break;
            default:
               code = 3;
            }

            codes[cur] = (byte)code;
         }

         if(canvas.lang == 0) {
            String name = new String(Engine.device.readProperty(codes, count));
            byte language;
            // The exact value menu selects language 2.
            if(name.equals("menu")) {
               language = 2;
            } else {
               // two-letter codes, three characters apart in the list
               name = name.toLowerCase();
               // indexOf gives the position of the code's first character, and dividing by 3 gives
               // its place in the list. So fr at position 6 gives 3 + 2 = 5, en gives 3, and a
               // code that is not found gives 1.
               cur = (new String("en-es-fr-da-de-it-pt-nl-zh-ja-no-sv-fi-sc-tc")).indexOf(name);
               language = cur == -1?1:(byte)(3 + cur / 3);
            }

            canvas.lang = language;
         }

         this.engine.setLanguage(canvas.lang);
         // The script is filled before the first step. An unconfigured engine gets mode 26 first,
         // then modes 10, 4, 5, 6 and 20 follow, with 0 after them. step() consumes only the first
         // byte, and later steps read on from pc.
         if(!this.engine.configured) {
            this.script[this.scriptEnd++] = 26;
         }

         this.script[this.scriptEnd++] = 10;
         this.script[this.scriptEnd++] = 4;
         this.script[this.scriptEnd++] = 5;
         this.script[this.scriptEnd++] = 6;
         this.script[this.scriptEnd++] = 20;
         this.script[this.scriptEnd++] = 0;
         this.step();
         Engine.app.screen.effect.start(58982);
      } else {
         this.init();
      }

   }

   /**
    * Only a full-mode canvas (level nonzero) flushes, and only when the engine reports itself
    * dirty.
    */
   public final void saveIfDirty() {
      if(this.level != 0) {
         if(this.engine.dirty) {
            this.engine.flush();
         }
      }
   }

   public final void handleEvent(int code, int value) {
   }

   private Resource build(int type, boolean deferred, int child1, int child2, int child3) {
      return this.build(type, deferred, child1, child2, child3, 68);
   }

   /**
    * Pads straight to seven children with two 68s, skipping the six-child overload.
    */
   private Resource build(int type, boolean deferred, int child1, int child2, int child3, int child4, int child5) {
      return this.build(type, deferred, child1, child2, child3, child4, child5, 68, 68);
   }

   /**
    * Resets the scene state shared by both constructor paths and registers this canvas as
    * Engine.app.screen and as the top node. redirect has 27 entries, so scene ids must be 0 to 26.
    * lastTick is set far in the past.
    */
   private void init() {
      this.redirect = new short[27];
      this.lang = 0;
      this.current = 0;
      this.first = true;
      this.sub = 0;
      Engine.lastTick = -2000000000;
      this.fade = new Fade(0);
      Engine.app.screen = this;
      this.top = this;
      short[] bounds = Engine.display.bounds;
      this.setBounds(bounds[0], bounds[1], bounds[2], bounds[3]);
      this.mapScene(23, 6);
      this.mapScene(24, 6);
   }

   /**
    * Moves focus to the node's target and reports the change in depth to Engine.transition.
    */
   public final void focus(Node node) {
      Node next = node.target();
      Node prev = this.top;
      this.top = next;
      // depth of both nodes, counted along their parent chains
      Node cursor = next;
      int depth = 0;
      do {
         ++depth;
      } while((cursor = cursor.parent) != null);

      // Each depth counts the node itself, so a root node has depth 1. With next two levels below
      // the root and prev at the root, the transition gets 3 - 1 = 2.
      int nextDepth = depth;
      Node walker = prev;
      int prevDepth = 0;
      do {
         ++prevDepth;
      } while((walker = walker.parent) != null);

      Engine.transition(prev, next, nextDepth - prevDepth);
   }

   /**
    * Opens or closes a scene. A redirect only changes the value sent with dispatch; current always
    * stores the requested id, and 0 means no scene is open.
    */
   public final void showScene(int id, boolean closing) {
      int dest = id;
      if(this.redirect[id] != 0) {
         dest = this.redirect[id];
      }

      int cur = this.current;
      Node top = this.top;
      // Closing the current scene clears current and sends -122. Closing a different id while a
      // scene is open closes the open one instead when first is set; otherwise the call does
      // nothing.
      if(closing) {
         if(cur == id) {
            this.current = 0;
            top.dispatch(top, -122, dest);
            return;
         }

         if(cur != 0 && this.first) {
            this.showScene(cur, true);
            return;
         }
      } else if(cur != 0) {
         this.showScene(cur, true);
         if(!this.first) {
            this.showScene(id, false);
            return;
         }
      } else {
         // timeout is pushed to the maximum. -120 follows -121 only if handling -121 left the same
         // node on top, so a handler that moves focus suppresses it.
         this.current = id;
         this.timeout = Integer.MAX_VALUE;
         top.dispatch(top, -121, dest);
         if(this.top == top) {
            top.dispatch(top, -120, dest);
         }
      }

   }

   /**
    * Queued or loading nodes are taken off the pending queue, and ready idle nodes lose their
    * data. Either way the state returns to 0 and the cache slot is cleared, so the next loadNode
    * rebuilds the type.
    */
   public final void unload(int type) {
      Resource node = this.cache[type];
      if(node != null) {
         if(node.isReady() || node.state != 6 && node.state != 0) {
            if(node.state != 6 && node.state != 0) {
               Engine.app.pending.removeElement(node);
               node.state = 0;
            } else {
               node.data = null;
               node.state = 0;
            }
         }

         this.cache[type] = null;
      }
   }

   /**
    * Any mapping also forgets the current scene. showScene treats a mapping of 0 as no redirect.
    */
   public final void mapScene(int id, int mapped) {
      this.current = 0;
      this.redirect[id] = (short)mapped;
   }

   /**
    * Does nothing until the table exists. The sprite is the first element of type 2, which is
    * loaded at once if needed; attaching to null detaches it.
    */
   public final void setMenuSprite(boolean attach) {
      boolean hasTable = this.table != null;
      if(hasTable) {
         this.sprite = (Label)this.loadNode(2, false).get(0);
         if(attach) {
            this.sprite.attachTo(this);
         } else {
            this.sprite.attachTo((Widget)null);
         }
      }

   }

   /**
    * Starts a mode by building its handler, pushing the mode byte, and attaching the handler to
    * this canvas before Engine.push. Modes 0 and 7 reset the stack first, so their byte becomes
    * the only entry, at index 0.
    */
   public final void setMode(byte mode) {
      this.stackLimit = mode;
      if(this.root != null) {
         Engine.clearLayer(0);
      }

      Scene handler = null;
      switch(mode) {
      case 0:
         this.stackTop = -1;
         handler = new MenuMode(this);
         break;
      case 1:
         this.engine.start(0);
         handler = new MenuMode(this);
         break;
      case 2:
         this.engine.start(2);
         handler = new MenuMode(this);
         break;
      case 3:
         this.engine.start(1);
         handler = new MenuMode(this);
         break;
      case 4:
         handler = new Scene(this, mode, 37, 3000, false, 0);
         this.ui.reset();
         break;
      case 5:
         handler = new Scene(this, mode, 34, 3000, false, 0);
         this.ui.setPage(4, false);
         break;
      case 6:
         handler = new Scene(this, mode, 35, 4);
         break;
      case 7:
         this.engine.newGame();
         this.stackTop = -1;
         handler = new Scene(this, mode, 55, 9);
         break;
      case 8:
         handler = new Scene(this, mode, 56, 9);
         break;
      case 9:
         ;
      case 10:
         ;
      case 11:
         ;
      case 13:
         ;
      case 14:
         ;
      case 15:
         ;
      case 27:
         handler = new Scene(this, mode, 57, 9);
         break;
      case 12:
         handler = new Scene(this, mode, 66, 9);
         break;
      case 16:
         handler = new Scene(this, mode, 58, 8);
         break;
      case 17:
         handler = new Scene(this, mode, 59, 3);
         break;
      case 18:
         handler = new Scene(this, mode, 60, 2);
         break;
      case 19:
         handler = new Scene(this, mode, 38, 7);
         break;
      case 20:
         handler = new Scene(this, mode, 63, 9);
         break;
      case 21:
         handler = new Scene(this, mode, 65, 1);
         break;
      case 22:
         handler = new Scene(this, mode, 61, 9);
         break;
      case 23:
         handler = new Scene(this, mode, 62, 9);
         break;
      case 24:
         ;
      case 25:
         handler = new Scene(this, mode, 64, 5);
         break;
      case 26:
         handler = new Scene(this, (byte)26, 40, 6);
      }

      ++this.stackTop;
      this.stack[this.stackTop] = mode;
      handler.attachTo(this);
      Engine.push((byte)2, handler, -2);
   }

   /**
    * Runs the next script byte as a mode and advances pc by one.
    */
   public final void step() {
      this.setMode(this.script[this.pc++]);
   }
}
