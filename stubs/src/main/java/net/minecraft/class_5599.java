// Stand-in for Minecraft's entity model loader (not the real thing): every layer is a humanoid of
// head, hat, body, arms and legs (the player layers add sleeves; the slim one has 3-pixel arms), each a single box.
package net.minecraft;

public class class_5599 {
    /**
     * Every layer gets a fresh humanoid here; Minecraft looks up the layer's baked model and
     * throws when the layer has none.
     */
    public class_630 method_32072(class_5602 layer) {
        class_5609 data = new class_5609();
        class_5610 root = data.method_32111();
        root.method_32117("head", class_5606.method_32108().method_32097(-4, -8, -4, 8, 8, 8), class_5603.field_27701);
        root.method_32117("hat", class_5606.method_32108().method_32097(-4, -8, -4, 8, 8, 8), class_5603.field_27701);
        root.method_32117("body", class_5606.method_32108().method_32097(-4, 0, -2, 8, 12, 4), class_5603.field_27701);
        for (String side : new String[]{"right", "left"}) {
            float x = side.equals("right") ? -5 : 5;
            boolean slim = layer == class_5602.field_27581;
            class_5606 arm = class_5606.method_32108().method_32097(slim && side.equals("left") ? -1 : -2, -2, -2, slim ? 3 : 4, 12, 4);
            root.method_32117(side + "_arm", arm, class_5603.method_32091(x, 2, 0, 0, 0, 0));
            if (layer == class_5602.field_27577 || slim) root.method_32117(side + "_sleeve", arm, class_5603.method_32091(x, 2, 0, 0, 0, 0));
            root.method_32117(side + "_leg", class_5606.method_32108().method_32097(-2, 0, -2, 4, 12, 4),
                    class_5603.method_32091(x * 0.38f, 12, 0, 0, 0, 0));
        }
        return class_5607.method_32110(data, 64, 64).method_32109();
    }
}
