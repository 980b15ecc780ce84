import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the real MIDlet in MicroEmulator's headless host and reaches the game's
 * classes (loaded by the emulator's own class loader) by reflection.
 */
public class Game {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    public final Object canvas;

    private Game(Object canvas) {
        this.canvas = canvas;
    }

    public static Game start() throws Exception {
        // Runs the MIDlet class Midlet from target/classes, so the main classes must be compiled
        // first.
        Headless.main(new String[] { "--appclasspath", "target/classes", "Midlet" });
        // Polls every 50 ms for up to 20 seconds until the game canvas is the current displayable.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            Object current = display() == null ? null : display().getCurrent();
            if (current != null && current.getClass().getName().equals("GameCanvas")) {
                return new Game(current);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the game canvas never became current");
    }

    public static DisplayAccess display() {
        // Null until the emulator has a running MIDlet.
        return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses a key right after a tick and releases it after the next, so one pass sees it. */
    public void key(int code) throws Exception {
        nextTick();
        display().keyPressed(code);
        nextTick();
        display().keyReleased(code);
    }

    public void nextTick() throws Exception {
        // Fails after two seconds if frameCounter stops advancing, as it does while paused.
        int frame = num("GameCanvas.frameCounter");
        waitFor("a tick", 2000, () -> num("GameCanvas.frameCounter") != frame);
    }

    public void hold(int code, long millis) throws Exception {
        display().keyPressed(code);
        Thread.sleep(millis);
        display().keyReleased(code);
        // Gives the loop time to see the release before the caller goes on.
        Thread.sleep(150);
    }

    public Class<?> type(String name) throws Exception {
        // The game's classes come from the emulator's loader; the test's own loader would give
        // different classes.
        return Class.forName(name, true, canvas.getClass().getClassLoader());
    }

    private static Field field(Class<?> c, String name) throws Exception {
        // Walks up the superclasses so that fields declared in Sprite are found on Player and
        // Enemy objects.
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A field of the canvas, or "Class.field" for a static, or "player.field" for the player. */
    public Object get(String path) throws Exception {
        Object[] at = locate(path);
        return ((Field) at[1]).get(at[0]);
    }

    public void set(String path, Object value) throws Exception {
        Object[] at = locate(path);
        Class<?> t = ((Field) at[1]).getType();
        // Field.set only widens, so a boxed Integer put into a byte or short field would throw; it
        // is narrowed first.
        if (value instanceof Number && t == byte.class) value = ((Number) value).byteValue();
        if (value instanceof Number && t == short.class) value = ((Number) value).shortValue();
        ((Field) at[1]).set(at[0], value);
    }

    private Object[] locate(String path) throws Exception {
        String[] p = path.split("\\.");
        Object target = canvas;
        Class<?> c = canvas.getClass();
        // "player.x" reads the canvas's player field first; any other "A.b" is static field b of
        // class A; a single name is a canvas field.
        if (p.length == 2 && p[0].equals("player")) {
            target = get("player");
            c = target.getClass();
        } else if (p.length == 2) {
            target = null;
            c = type(p[0]);
        }
        return new Object[] { target, field(c, p[p.length - 1]) };
    }

    public int num(String path) throws Exception {
        Object v = get(path);
        // Booleans read as 1 or 0.
        return v instanceof Boolean ? (((Boolean) v) ? 1 : 0) : ((Number) v).intValue();
    }

    public int at(String path, int... index) throws Exception {
        Object v = get(path);
        for (int i : index) v = Array.get(v, i);
        return ((Number) v).intValue();
    }

    /** The MMAPI state of the music player (400 started, 300 stopped, 0 closed). */
    public int music() throws Exception {
        Object sound = get("sound");
        // The sound object's public player field is the MMAPI Player.
        return ((javax.microedition.media.Player) sound.getClass().getField("player").get(sound)).getState();
    }

    /** Messages waiting in the message bar. */
    public String messages() throws Exception {
        return java.util.Arrays.toString((Object[]) get("GameCanvas.ms_strlayer"));
    }

    /** Stops the loop's updates so that a test can call into the canvas alone. */
    public void pause() throws Exception {
        set("GameCanvas.isRunning", false);
        // Lets a pass already under way finish.
        Thread.sleep(250);
    }

    public int state() throws Exception {
        return num("gameState");
    }

    /** Runs a canvas method on the caller's thread. */
    public Object call(String name, Object... args) throws Exception {
        for (Method m : canvas.getClass().getMethods()) {
            // Only public methods are searched; the first one with that name and argument count is
            // used.
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                return m.invoke(canvas, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The sprite of this type on the current stage. */
    public Object sprite(int type) throws Exception {
        for (Object sprite : (java.util.Vector<?>) get("GameCanvas.classVCharacter")) {
            // Returns the first sprite of that type in classVCharacter.
            if (field(sprite.getClass(), "type").getInt(sprite) == type) return sprite;
        }
        throw new AssertionError("no sprite of type " + type);
    }

    public int of(Object object, String name) throws Exception {
        return ((Number) value(object, name)).intValue();
    }

    public Object value(Object object, String name) throws Exception {
        return field(object.getClass(), name).get(object);
    }

    /** Makes the player strong enough to win every fight at once. */
    public void strong() throws Exception {
        set("player.level", 100);
        Object player = get("player");
        // Recomputes stats for level 100 before filling curHp, so curHp becomes the new maxHp of
        // 2000.
        player.getClass().getMethod("recalcStats").invoke(player);
        set("player.curHp", num("player.maxHp"));
    }

    /** Stands the player, at rest, at this place and facing this way. */
    public void place(int x, int y, int direction) throws Exception {
        // Paused so the loop cannot move the player between the writes below.
        pause();
        set("player.x", x);
        set("player.y", y);
        set("player.direction", direction);
        set("player.state", 0);
        set("GameCanvas.isRunning", true);
    }

    /** Loads this stage the game's own way, as a chapter change or a saved game does. */
    public void stage(int stage) throws Exception {
        pause();
        set("GameCanvas.curStage", stage);
        call("loadStage");
        set("GameCanvas.isRunning", true);
    }

    /** Stands the player just left of the sprite, facing it, and walks into it. */
    public void walkInto(int type) throws Exception {
        Object sprite = sprite(type);
        while (true) {
            step(sprite, type);
            // A random fight (state 17 or 6) interrupts the walk, so it is played out and the walk
            // repeats. A boss fight ends the walk.
            if (state() != 17 && state() != 6 || num("m_bFightForBoss") == 1) return;
            playOn();
        }
    }

    private void step(Object sprite, int type) throws Exception {
        // 21 pixels to the left with a width of 20 leaves a one-pixel gap, closed by the first
        // 4-pixel step.
        place(of(sprite, "x") - 21, of(sprite, "y"), 3);
        nextTick();
        display().keyPressed(RIGHT);
        // Stops on leaving the map, on player state 2, or when the sprite is hidden.
        waitFor("contact with " + type, 5000, () -> state() != 1 || num("player.state") == 2 || !shown(type));
        display().keyReleased(RIGHT);
        nextTick();
    }

    /** Plays on until the map is back with no script running (or the game leaves the map for good). */
    public void playOn() throws Exception {
        playTo(() -> state() == 1 && num("player.state") == 0 && get("m_spEvent") == null
                || state() == 4 || state() == 15 || state() == 7);
    }

    /** Pages dialogs and attacks in fights until the check holds. */
    public void playTo(Check done) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!done.ok()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the game did not get there");
            int state = state();
            // FIRE pages on player state 2 and on state 16; in a fight with subState 0 or 1 it
            // confirms the selected command.
            if (state == 1 && num("player.state") == 2 || state == 16 || state == 6 && num("GameCanvas.subState") <= 1) {
                key(FIRE);
            } else {
                Thread.sleep(20);
            }
        }
    }

    /** Keeps walking against a wall in a zone of random fights until one starts. */
    public void encounter(int x, int y) throws Exception {
        // Facing up against a wall keeps the player walking in place until a fight starts.
        place(x, y, 0);
        nextTick();
        display().keyPressed(UP);
        waitFor("a random fight", 30000, () -> state() == 17);
        display().keyReleased(UP);
    }

    /** Walks into the sprite of this type and plays its script to the end. */
    public void talk(int type) throws Exception {
        walkInto(type);
        playOn();
    }

    public boolean shown(int type) throws Exception {
        // State 4 hides a sprite; move() also skips sprites in state 4.
        return of(sprite(type), "state") != 4;
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    public void waitFor(String what, long millis, Check check) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }
}
