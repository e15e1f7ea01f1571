// Stand-in for Minecraft's simple inventory (intermediary class_1277); not the real game. A fixed number of slots.
package net.minecraft;

public class class_1277 implements class_1263 {
    private final class_2371<class_1799> stacks;

    public class_1277(int size) { stacks = class_2371.method_10213(size, class_1799.field_8037); }

    public class_2371<class_1799> method_54454() { return stacks; }

    @Override public int method_5439() { return stacks.size(); }
    @Override public boolean method_5442() { return stacks.stream().allMatch(class_1799::method_7960); }
    @Override public class_1799 method_5438(int slot) { return slot >= 0 && slot < stacks.size() ? stacks.get(slot) : class_1799.field_8037; }
    @Override public class_1799 method_5434(int slot, int amount) {
        class_1799 out = class_1262.method_5430(stacks, slot, amount);
        if (!out.method_7960()) method_5431();
        return out;
    }
    @Override public class_1799 method_5441(int slot) { return class_1262.method_5428(stacks, slot); }
    @Override public void method_5447(int slot, class_1799 stack) { stacks.set(slot, stack); method_5431(); }
    /**
     * Notifies no listeners, unlike the game's simple inventory.
     */
    @Override public void method_5431() {}
    @Override public boolean method_5443(class_1657 player) { return true; }
    @Override public void method_5448() { stacks.clear(); method_5431(); }

    /** Adds the stack to matching stacks, then empty slots; returns what did not fit. */
    public class_1799 method_5491(class_1799 stack) {
        class_1799 rest = stack.method_7972();
        // One pass can fill an empty slot before a matching stack further on; the game tops up all
        // matching stacks before it uses empty slots.
        for (int i = 0; i < stacks.size() && !rest.method_7960(); i++) {
            class_1799 here = stacks.get(i);
            if (here.method_7960()) { stacks.set(i, rest.method_7971(rest.method_7947())); }
            else if (class_1799.method_31577(here, rest)) {
                int moved = Math.min(rest.method_7947(), here.method_7914() - here.method_7947());
                if (moved > 0) { here.method_7933(moved); rest.method_7934(moved); }
            }
        }
        method_5431();
        return rest.method_7960() ? class_1799.field_8037 : rest;
    }
}
