// Stand-in for Minecraft's advancement progress (intermediary class_167); not the real game. The criteria obtained.
package net.minecraft;

import java.util.HashSet;
import java.util.Set;

public class class_167 {
    private final Set<String> criteria;
    final Set<String> obtained = new HashSet<>();

    class_167(Set<String> criteria) { this.criteria = Set.copyOf(criteria); }

    /** Done once every criterion is obtained. */
    public boolean method_740() { return !criteria.isEmpty() && obtained.containsAll(criteria); }
}
