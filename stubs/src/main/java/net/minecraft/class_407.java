// Stand-in for Minecraft's open-link confirmation (not the real thing): it asks about the link;
// either answer returns to the parent screen, since this host opens no browser.
package net.minecraft;

import java.net.URI;

public class class_407 extends class_410 {
    private class_407(class_437 parent, URI link) {
        // Yes only returns to the parent here, and the trusted flag is ignored; the game's screen
        // opens the link on yes.
        super(yes -> class_310.method_1551().method_1507(parent), class_2561.method_43470("Open this link?"),
                class_2561.method_43470(link.toString()), class_2561.method_43470("Open"),
                class_2561.method_43470("Cancel"));
    }

    public static void method_61034(class_437 parent, URI link, boolean trusted) {
        class_310.method_1551().method_1507(new class_407(parent, link));
    }
}
