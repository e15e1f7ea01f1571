// Stand-in for Minecraft's command source (intermediary class_2168); not the real game. The server, the player
// who runs the command (none for the console) and a permission level; feedback goes to that player or the console.
package net.minecraft;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Supplier;
import net.minecraft.server.MinecraftServer;

public class class_2168 {
    private final MinecraftServer server;
    private final class_3222 player;
    private final int level;

    public class_2168(MinecraftServer server, class_3222 player, int level) { this.server = server; this.player = player; this.level = level; }

    public MinecraftServer method_9211() { return server; }
    public class_3222 method_44023() { return player; }

    public class_3222 method_9207() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException(() -> "A player is required to run this command here");
        return player;
    }

    public class_3218 method_9225() { return player != null && player.method_37908() instanceof class_3218 w ? w : server.method_30002(); }
    public class_243 method_9222() { return player != null ? player.method_19538() : class_243.method_24955(method_9225().method_43126()); }
    public boolean method_9259(int required) { return level >= required; }

    /**
     * The broadcast flag is ignored; Minecraft also relays feedback to operators when it is set.
     */
    public void method_9226(Supplier<class_2561> feedback, boolean broadcast) { tell(feedback.get()); }

    public void method_9213(class_2561 error) { tell(class_2561.method_43470("").method_10852(error).method_27692(class_124.field_1061)); }

    private void tell(class_2561 text) {
        if (player != null) player.method_7353(text, false);
        else System.out.println(text.getString());
    }
}
