// Stand-in for Minecraft's player advancement tracker (intermediary class_2985); not the real game. The progress per advancement.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_2985 {
    private final Map<class_2960, class_167> progress = new HashMap<>();

    public class_167 method_12882(class_8779 advancement) {
        return progress.computeIfAbsent(advancement.comp_1919(), id -> new class_167(advancement.comp_1920().criteria()));
    }

    /** Records a criterion of the advancement; true when it was new. */
    public boolean method_12878(class_8779 advancement, String criterion) {
        return advancement.comp_1920().criteria().contains(criterion) && method_12882(advancement).obtained.add(criterion);
    }
}
