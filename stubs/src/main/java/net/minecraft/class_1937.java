// Stand-in for Minecraft's world (intermediary class_1937); not the real game. Stores block states, block entities
// and entities by position, and has its time, random, border, rules and registry key. Ticking advances time and
// ticks entities and block entities. Sounds play nowhere.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.server.MinecraftServer;

public abstract class class_1937 implements class_4538, class_5425 {
    private final class_5321<class_1937> key;
    public final boolean field_9236;
    private final Map<class_2338, class_2680> blocks = new HashMap<>();
    private final Map<class_2338, class_2586> blockEntities = new LinkedHashMap<>();
    private final Set<class_1297> entities = new LinkedHashSet<>();
    private final class_5819 random = class_5819.method_43047();
    private final class_2784 border = new class_2784();
    private final class_1928 rules = new class_1928();
    private final class_8109 damageSources = new class_8109();
    /**
     * Difficulty is fixed here; Minecraft reads it from the world's saved properties.
     */
    private final class_1267 difficulty = class_1267.field_5802;
    private class_2338 spawn = new class_2338(0, 64, 0);
    private long time;
    private long timeOfDay;

    protected class_1937(class_5321<class_1937> key) { this(key, false); }

    protected class_1937(class_5321<class_1937> key, boolean client) { this.key = key; this.field_9236 = client; }

    public class_5321<class_1937> method_27983() { return key; }
    public MinecraftServer method_8503() { return null; }
    public class_5455 method_30349() { return class_5455.INSTANCE; }
    public class_5819 method_8409() { return random; }
    public class_2784 method_8621() { return border; }
    public class_1928 method_8450() { return rules; }
    public class_8109 method_48963() { return damageSources; }
    public class_1267 method_8407() { return difficulty; }
    public class_1266 method_8404(class_2338 pos) { return new class_1266(difficulty); }
    public long method_8510() { return time; }
    public long method_8532() { return timeOfDay; }
    public class_2338 method_43126() { return spawn; }
    /**
     * The angle is dropped; Minecraft stores it with the spawn position.
     */
    public void method_8554(class_2338 pos, float angle) { spawn = pos; }
    /**
     * Height limits are fixed for every world; in Minecraft they come from the dimension type.
     */
    public int method_31607() { return -64; }
    public int method_31600() { return 320; }

    // Blocks
    @Override public class_2680 method_8320(class_2338 pos) {
        return blocks.getOrDefault(pos, class_2246.field_10124.method_9564());
    }

    /**
     * Always empty here; Minecraft takes the fluid from the block state.
     */
    public class_3610 method_8316(class_2338 pos) { return class_3610.EMPTY; }
    public boolean method_22347(class_2338 pos) { return method_8320(pos).method_26215(); }
    /** Whether the position is inside the world's height and border. */
    public boolean method_24794(class_2338 pos) { return pos.method_10264() >= method_31607() && pos.method_10264() < method_31600() && border.method_11952(pos); }

    /** Whether the entity fits where it stands: no block that collides inside its box; nothing is added. */
    public boolean method_17892(class_1297 entity) { return method_8587(entity, entity.method_5829()); }

    public boolean method_22340(class_2338 pos) { return true; }
    public boolean method_8393(int chunkX, int chunkZ) { return true; }
    /** Loads the chunk; every chunk is always there, so nothing to do. */
    public Object method_8497(int chunkX, int chunkZ) { return null; }

    public class_2338 method_8598(class_2902.class_2903 heightmap, class_2338 pos) {
        return new class_2338(pos.method_10263(), method_8624(heightmap, pos.method_10263(), pos.method_10260()), pos.method_10260());
    }

    /** The highest block that is not air at the column, plus one. */
    public int method_8624(class_2902.class_2903 heightmap, int x, int z) {
        // The heightmap kind is ignored and any non-air block counts; in Minecraft each kind
        // counts only certain blocks.
        for (int y = method_31600() - 1; y >= method_31607(); y--) if (!method_8320(new class_2338(x, y, z)).method_26215()) return y + 1;
        return method_31607();
    }

    /** Sets the block; its old block entity goes and the new block's one is made. */
    @Override public boolean method_8652(class_2338 pos, class_2680 state, int flags) {
        // Flags are ignored: there are no neighbour or listener updates, and the new block's
        // placement callback is not run, unlike Minecraft.
        pos = pos.method_10062();
        if (pos.method_10264() < method_31607() || pos.method_10264() >= method_31600()) return false;
        class_2680 old = method_8320(pos);
        if (old == state) return false;
        if (state.method_26215()) blocks.remove(pos); else blocks.put(pos, state);
        old.method_26204().method_9536(old, this, pos, state, false);
        if (old.method_26204() != state.method_26204()) {
            if (state.method_26204() instanceof class_2237 provider) {
                class_2586 be = provider.method_10123(pos, state);
                if (be != null) method_8438(be);
            }
        } else if (blockEntities.get(pos) != null) {
            blockEntities.get(pos).method_31664(state);
        }
        return true;
    }

    /**
     * The move flag is ignored; Minecraft leaves the position's fluid block and passes move on in
     * the flags.
     */
    public boolean method_8650(class_2338 pos, boolean move) { return method_8652(pos, class_2246.field_10124.method_9564(), 3); }

    @Override public class_2586 method_8321(class_2338 pos) { return blockEntities.get(pos); }
    public void method_8438(class_2586 be) { be.method_31662(this); blockEntities.put(be.method_11016(), be); }
    public void method_8544(class_2338 pos) { class_2586 be = blockEntities.remove(pos); if (be != null) be.method_11012(); }

    public boolean method_8505(class_1657 player, class_2338 pos) { return border.method_11952(pos); }
    /**
     * These notification and sound methods do nothing here; in Minecraft they reach listeners,
     * neighbours and players.
     */
    public void method_8413(class_2338 pos, class_2680 oldState, class_2680 newState, int flags) {}
    public void method_8452(class_2338 pos, class_2248 block) {}
    public void method_8455(class_2338 pos, class_2248 block) {}
    public void method_20290(int event, class_2338 pos, int data) {}
    public void method_8396(class_1657 except, class_2338 pos, class_3414 sound, class_3419 category, float volume, float pitch) {}
    public void method_8465(class_1657 except, double x, double y, double z, class_3414 sound, class_3419 category, float volume, float pitch) {}
    public void method_8465(class_1657 except, double x, double y, double z, class_6880<class_3414> sound, class_3419 category, float volume, float pitch, long seed) {}

    /** Whether no block that collides fills any cell the box touches. */
    public boolean method_8587(class_1297 entity, class_238 box) {
        // A cell fails whenever its collision shape is not empty, even if the box misses it;
        // Minecraft tests shapes exactly, plus entities and the border.
        for (int x = (int) Math.floor(box.field_1323); x < Math.ceil(box.field_1320); x++)
            for (int y = (int) Math.floor(box.field_1322); y < Math.ceil(box.field_1325); y++)
                for (int z = (int) Math.floor(box.field_1321); z < Math.ceil(box.field_1324); z++)
                    if (!method_8320(new class_2338(x, y, z)).method_26220(this, new class_2338(x, y, z)).method_1110()) return false;
        return true;
    }

    // Entities
    /** The entities held by this world. */
    protected Set<class_1297> entities() { return entities; }

    /** The players; a subclass that keeps them says which. */
    public List<? extends class_1657> method_18456() { return List.of(); }

    private List<class_1297> all() {
        List<class_1297> all = new ArrayList<>(entities);
        for (class_1657 p : method_18456()) if (!entities.contains(p)) all.add(p);
        return all;
    }

    /** Adds the entity; false when it is already here. */
    public boolean method_8649(class_1297 entity) {
        if (entity == null || entity.method_31481() || !entities.add(entity)) return false;
        entity.method_5866(this);
        return true;
    }

    /** Takes the entity out of this world. */
    public void removeEntity(class_1297 entity) { entities.remove(entity); }

    public class_1297 method_8469(int id) {
        for (class_1297 e : all()) if (e.method_5628() == id) return e;
        return null;
    }

    public class_1657 method_18470(UUID id) {
        for (class_1657 p : method_18456()) if (p.method_5667().equals(id)) return p;
        return null;
    }

    public <T extends class_1297> List<T> method_8390(Class<T> type, class_238 box, Predicate<? super T> test) {
        List<T> found = new ArrayList<>();
        for (class_1297 e : all()) if (type.isInstance(e) && box.method_994(e.method_5829()) && test.test(type.cast(e))) found.add(type.cast(e));
        return found;
    }

    public <T extends class_1297> List<T> method_18467(Class<T> type, class_238 box) {
        return method_8390(type, box, e -> !(e instanceof class_1657 p && p.method_7325()));
    }

    public List<class_1297> method_8333(class_1297 except, class_238 box, Predicate<? super class_1297> test) {
        return method_8390(class_1297.class, box, e -> e != except && test.test(e));
    }

    public List<class_1297> method_8335(class_1297 except, class_238 box) { return method_8333(except, box, e -> true); }

    /** Time passes; entities and block entities tick. */
    public void tick() {
        time++;
        timeOfDay++;
        for (class_1297 e : List.copyOf(entities)) if (!e.method_31481()) e.method_5773();
        entities.removeIf(class_1297::method_31481);
        for (class_2586 be : List.copyOf(blockEntities.values())) tickBlockEntity(be);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void tickBlockEntity(class_2586 be) {
        class_2680 state = method_8320(be.method_11016());
        if (!(state.method_26204() instanceof class_2237 provider) || be.method_11017() == null) return;
        class_5558 ticker = provider.method_31645(this, state, (class_2591) be.method_11017());
        if (ticker != null) ticker.tick(this, be.method_11016(), state, be);
    }
}
