// Stand-in for Minecraft's world border (intermediary class_2784); not the real game. A square centre and size, and listeners told of changes.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_2784 {
    private final List<class_2780> listeners = new ArrayList<>();
    private double centerX;
    private double centerZ;
    private double size = 5.999997E7;
    private double damagePerBlock = 0.2;
    private double safeZone = 5.0;
    private int warningBlocks = 5;
    private int warningTime = 15;

    public void method_11983(class_2780 listener) { listeners.add(listener); }
    public void method_35318(class_2780 listener) { listeners.remove(listener); }

    public double method_11964() { return centerX; }
    public double method_11980() { return centerZ; }
    public double method_11965() { return size; }
    public int method_11972() { return warningBlocks; }
    public int method_11956() { return warningTime; }

    public void method_11978(double x, double z) { centerX = x; centerZ = z; for (class_2780 l : List.copyOf(listeners)) l.method_11930(this, x, z); }
    public void method_11969(double size) { this.size = size; for (class_2780 l : List.copyOf(listeners)) l.method_11934(this, size); }

    /** The size, or the size a moving border heads for: the same here, since borders do not move. */
    public double method_11954() { return size; }

    public boolean method_11952(class_2338 pos) {
        double half = size / 2;
        return pos.method_10263() + 1 > centerX - half && pos.method_10263() < centerX + half
                && pos.method_10260() + 1 > centerZ - half && pos.method_10260() < centerZ + half;
    }
}
