/*
 * Hosts an MCEF Chromium browser inside a client screen and reaches MCEF only through reflection,
 * so the screen still opens and shows a reason when the library is missing or fails. open checks
 * the URL, disposes any earlier instance and keeps one static active screen, which clear and
 * invalidateFor can tear down from outside. Setup sizes the browser in physical pixels, creates it
 * or resizes it, and rebuilds the controls. Rendering draws the browser texture as a quad, and the
 * input overrides map GUI coordinates to browser pixels and forward each event by method name. Any
 * reflective failure stores a reason in unavailable and disposes the browser.
 */
package dev.drasafen.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.drasafen.runtime.Panel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2561;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_407;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;
import net.minecraft.class_5944;
import net.minecraft.class_757;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11;

public final class EmbeddedBrowserScreen extends class_437 {
    /**
     * At most one instance is tracked here; open disposes the previous one, and closing or removal
     * clears the field only when it still points at that screen.
     */
    private static EmbeddedBrowserScreen active;
    private final class_437 parent;
    private final URI initial;
    private Browser browser;
    private class_342 address;
    /**
     * Empty means no problem. Non-empty text is shown in the view, hides the browser texture, and
     * stops setup from creating a browser again.
     */
    private String unavailable = "";
    /**
     * Makes dispose run once. Setup resets it so a re-added screen can be disposed again.
     */
    private boolean disposed;
    /**
     * Set just before the external-link hand-off so that the removal callback which follows keeps
     * the browser alive; it is consumed on first use.
     */
    private boolean keepOnRemove;
    /**
     * Once set, the next setup disposes at once, and closing passes null instead of the parent.
     */
    private boolean invalidHost;
    /**
     * Browser pixels per GUI unit, shared by sizing and by the mouse coordinate mapping.
     */
    private double pixelsPerGui = 1;
    private int pixelWidth;
    private int pixelHeight;
    /**
     * Button that was pressed inside the view, or -1. Release and drag events for it reach the
     * browser even after the pointer leaves the view.
     */
    private int pressedMouse = -1;
    /**
     * Side and bottom margin of the browser view, also the left edge of the button row.
     */
    private static final int X = 8;
    /**
     * Top of the browser view, below the button row that spans y 30 to 50.
     */
    private static final int Y = 58;

    private EmbeddedBrowserScreen(class_437 parent, URI uri) {
        super(class_2561.method_43470("Chromium (MCEF)"));
        this.parent = parent;
        initial = uri;
    }

    public static void open(class_437 parent, URI uri) {
        // The URL is validated before anything changes, so a rejected URL leaves the current
        // active screen untouched.
        if (!Panel.validHttps(uri.toString()))
            throw new IllegalArgumentException(
                    "Embedded browser initial URL must be HTTPS without URL credentials");
        if (active != null)
            active.dispose();
        active = new EmbeddedBrowserScreen(parent, uri);
        class_310.method_1551().method_1507(active);
    }

    public boolean belongsTo(class_437 candidate) {
        return parent == candidate;
    }

    /**
     * Acts only when the active screen was opened from this exact candidate (compared by
     * identity).
     */
    public static void invalidateFor(class_437 candidate) {
        if (active != null && active.parent == candidate)
            active.invalidateHost();
    }

    public static void clear() {
        if (active != null) {
            // Marked invalid before disposal so that, if this screen is initialised again later,
            // its setup closes it instead of rebuilding it.
            active.invalidHost = true;
            active.dispose();
            active = null;
        }
    }

    public void invalidateHost() {
        invalidHost = true;
        dispose();
        // Leaves the screen only if it is still the current one, and passes null rather than
        // returning to the parent.
        if (field_22787 != null && field_22787.field_1755 == this)
            field_22787.method_1507(null);
    }

    @Override
    protected void method_25426() {
        // A parent PanelScreen whose session has ended makes this screen close itself instead of
        // building.
        if (invalidHost || (parent instanceof PanelScreen p && !p.sessionAlive())) {
            invalidateHost();
            return;
        }
        disposed = false;
        // Example: a 400 by 300 window gives a view of 384 by 234 GUI units, with each dimension
        // at least 1.
        int viewWidth = Math.max(1, field_22789 - X * 2);
        int viewHeight = Math.max(1, field_22790 - Y - X);
        // The window scale is capped so neither pixel dimension passes 4096. Example: a view 2048
        // wide at scale 3 gives min(3, 4096/2048) = 2, so pixelWidth is 4096.
        pixelsPerGui = Math.min(field_22787.method_22683().method_4495(),
                Math.min(4096.0 / viewWidth, 4096.0 / viewHeight));
        pixelWidth = Math.max(1, (int) (viewWidth * pixelsPerGui));
        pixelHeight = Math.max(1, (int) (viewHeight * pixelsPerGui));
        // Created only once per screen and never after a recorded failure; later setup calls reuse
        // the same browser.
        if (browser == null && unavailable.isEmpty()) {
            try {
                browser = Browser.create(initial.toString(), pixelWidth, pixelHeight);
            } catch (ReflectiveOperationException | LinkageError | RuntimeException failed) {
                unavailable = capabilityReason(failed);
            }
        }
        if (browser != null) {
            try {
                // Runs on every setup so the browser texture follows new window sizes; a failure
                // here disposes the browser.
                browser.call("resize", new Class<?>[] { int.class, int.class }, pixelWidth, pixelHeight);
            } catch (ReflectiveOperationException failed) {
                failure(failed);
            }
        }
        // The controls are rebuilt on every setup because their positions depend on the current
        // width.
        method_37063(class_4185.method_46430(class_2561.method_43470("Back"), b -> navigate("goBack"))
                .method_46434(X, 30, 36, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Reload"), b -> navigate("reload"))
                .method_46434(X + 40, 30, 48, 20).method_46431());
        address = new class_342(field_22793, X + 92, 30, Math.max(40, field_22789 - 158), 20,
                class_2561.method_43470("HTTPS address"));
        address.method_1880(2048);
        // Seeded with the live page URL, or the initial URL when there is no browser.
        address.method_1852(currentUrl());
        method_37063(address);
        method_37063(class_4185.method_46430(class_2561.method_43470("Go"), b -> loadAddress())
                .method_46434(field_22789 - 46 - X, 30, 46, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("External browser"), b -> {
            // Re-checks the page URL, because navigation inside the browser may have left HTTPS.
            String target = currentUrl();
            if (!Panel.validHttps(target))
                return;
            // Must be set before the hand-off, because the hand-off triggers the removal callback
            // for this screen.
            keepOnRemove = true;
            class_407.method_61034(this, URI.create(target), false);
        }).method_46434(Math.max(X, field_22789 - 156 - X), Y - 53, 118, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Close"), b -> method_25419())
                .method_46434(field_22789 - 34 - X, Y - 53, 34, 20).method_46431());
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    /**
     * Left empty; method_25394 paints its own full-window background.
     */
    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
    }

    @Override
    public void method_25393() {
        // Checked every tick, so the screen closes as soon as the panel session ends.
        if (parent instanceof PanelScreen p && !p.sessionAlive()) {
            invalidateHost();
            return;
        }
        // Keeps the field in step with the page, except while address.method_25370() holds, which
        // is the same state the key handlers use to send typing to the field.
        if (address != null && !address.method_25370())
            address.method_1852(currentUrl());
    }

    private String currentUrl() {
        // Falls back to the initial URL when there is no browser or the call fails; a null result
        // becomes the text "null".
        if (browser != null)
            try {
                return String.valueOf(browser.call("getURL", new Class<?>[0]));
            } catch (ReflectiveOperationException ignored) {
            }
        return initial.toString();
    }

    private void loadAddress() {
        if (browser == null)
            return;
        String url = address.method_1882().strip();
        if (!Panel.validHttps(url)) {
            // The error only hides the page; the browser stays alive, and the next successful load
            // clears the message.
            unavailable = "Enter an HTTPS URL without URL credentials.";
            return;
        }
        try {
            browser.call("loadURL", new Class<?>[] { String.class }, url);
            unavailable = "";
            address.method_25365(false);
        } catch (ReflectiveOperationException failed) {
            failure(failed);
        }
    }

    /**
     * Takes the name of a no-argument browser method, such as goBack or reload.
     */
    private void navigate(String method) {
        if (browser != null)
            try {
                browser.call(method, new Class<?>[0]);
            } catch (ReflectiveOperationException failed) {
                failure(failed);
            }
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Painting order is background, title, view backdrop, then the page or messages, and last
        // the widgets through super so they stay on top.
        context.method_25294(0, 0, field_22789, field_22790, 0xFF111827);
        context.method_51433(field_22793, "Chromium (MCEF) — real client browser", X, 10, 0xFFE5E7EB, false);
        context.method_25294(X, Y, field_22789 - X, field_22790 - X, 0xFF20242B);
        if (browser != null && unavailable.isEmpty())
            try {
                int texture = browser.texture();
                // A texture id of 0 means Chromium has not produced a frame yet.
                if (texture != 0)
                    drawBrowser(context, texture);
                else
                    context.method_51433(field_22793, "Waiting for Chromium's first frame…", X + 10, Y + 18,
                            0xFFD1D5DB, false);
            } catch (ReflectiveOperationException | RuntimeException failed) {
                failure(failed);
            }
        if (!unavailable.isEmpty()) {
            String message = "Embedded browser unavailable: " + unavailable
                    + "\nInstall/initialize the optional MCEF Fabric integration on this client. " +
                    "External browser opens only when you click its button and confirm.";
            List<class_5481> lines = field_22793.method_1728(class_2561.method_43470(message),
                    Math.max(40, field_22789 - X * 5));
            // Shows at most (height - Y - 20) / 12 lines and never fewer than one. Example: a
            // height of 240 gives (240 - 58 - 20) / 12 = 13 lines.
            for (int i = 0; i < Math.min(lines.size(), Math.max(1, (field_22790 - Y - 20) / 12)); i++)
                context.method_51430(field_22793, lines.get(i), X + 12, Y + 16 + i * 12, 0xFFFBBF24, false);
        }
        super.method_25394(context, mouseX, mouseY, delta);
    }

    private void drawBrowser(class_332 context, int texture) {
        context.method_51452();
        // Shader, texture, color and the blend, depth and cull flags are recorded here and
        // restored in finally, so later GUI drawing is unaffected even if the draw throws.
        class_5944 previousShader = RenderSystem.getShader();
        int previousTexture = RenderSystem.getShaderTexture(0);
        float[] color = RenderSystem.getShaderColor().clone();
        boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        try {
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableDepthTest();
            RenderSystem.disableCull();
            RenderSystem.setShader(class_757::method_34543);
            RenderSystem.setShaderTexture(0, texture);
            RenderSystem.setShaderColor(1, 1, 1, 1);
            Matrix4f matrix = context.method_51448().method_23760().method_23761();
            class_287 vertices = class_289.method_1348().method_60827(
                    class_293.class_5596.field_27382, class_290.field_1575);
            // The corners run top-left, bottom-left, bottom-right, top-right with v = 0 at the
            // top, covering the same rectangle that inBrowser tests.
            vertices.method_22918(matrix, X, Y, 0).method_22913(0, 0).method_39415(0xFFFFFFFF);
            vertices.method_22918(matrix, X, field_22790 - X, 0).method_22913(0, 1).method_39415(0xFFFFFFFF);
            vertices.method_22918(matrix, field_22789 - X, field_22790 - X, 0).method_22913(1, 1)
                    .method_39415(0xFFFFFFFF);
            vertices.method_22918(matrix, field_22789 - X, Y, 0).method_22913(1, 0).method_39415(0xFFFFFFFF);
            class_286.method_43433(vertices.method_60800());
        } finally {
            RenderSystem.setShaderTexture(0, previousTexture);
            if (previousShader != null)
                RenderSystem.setShader(() -> previousShader);
            RenderSystem.setShaderColor(color[0], color[1], color[2], color[3]);
            // Blend is switched off again only if it was off before; depth and cull are switched
            // back on only if they were on.
            if (!blend)
                RenderSystem.disableBlend();
            if (depth)
                RenderSystem.enableDepthTest();
            if (cull)
                RenderSystem.enableCull();
        }
    }

    private boolean inBrowser(double x, double y) {
        // Returns false when there is no browser, so events fall through to the widgets.
        return browser != null && x >= X && x < field_22789 - X && y >= Y && y < field_22790 - X;
    }

    private int browserX(double x) {
        // Example: at 2 pixels per GUI unit, x = 58 maps to (58 - 8) * 2 = 100. The clamp keeps
        // points dragged outside the view on its edge.
        return Math.clamp((int) ((x - X) * pixelsPerGui), 0, pixelWidth - 1);
    }

    private int browserY(double y) {
        return Math.clamp((int) ((y - Y) * pixelsPerGui), 0, pixelHeight - 1);
    }

    /**
     * Returns whether the event reached the browser; the result is false both without a browser
     * and after a failure, so callers can fall back to super.
     */
    private boolean input(String method, Class<?>[] types, Object... args) {
        if (browser == null)
            return false;
        try {
            browser.call(method, types, args);
            return true;
        } catch (ReflectiveOperationException failed) {
            failure(failed);
            return false;
        }
    }

    @Override
    public void method_16014(double x, double y) {
        super.method_16014(x, y);
        if (inBrowser(x, y))
            input("sendMouseMove", new Class<?>[] { int.class, int.class }, browserX(x), browserY(y));
    }

    @Override
    public boolean method_25402(double x, double y, int button) {
        if (inBrowser(x, y)) {
            // A click inside the view takes editing away from the address field and focuses the
            // browser before sending the press.
            address.method_25365(false);
            pressedMouse = button;
            input("setFocus", new Class<?>[] { boolean.class }, true);
            return input("sendMousePress", new Class<?>[] { int.class, int.class, int.class },
                    browserX(x), browserY(y), button);
        }
        return super.method_25402(x, y, button);
    }

    @Override
    public boolean method_25406(double x, double y, int button) {
        // Only the button recorded at press time is forwarded, even when it is released outside
        // the view.
        if (pressedMouse == button) {
            pressedMouse = -1;
            return input("sendMouseRelease", new Class<?>[] { int.class, int.class, int.class },
                    browserX(x), browserY(y), button);
        }
        return super.method_25406(x, y, button);
    }

    @Override
    public boolean method_25403(double x, double y, int button, double dx, double dy) {
        // Any held button turns drags into browser moves, clamped to the view.
        if (pressedMouse >= 0)
            return input("sendMouseMove", new Class<?>[] { int.class, int.class }, browserX(x), browserY(y));
        return super.method_25403(x, y, button, dx, dy);
    }

    @Override
    public boolean method_25401(double x, double y, double horizontal, double vertical) {
        // Only the vertical amount is sent; horizontal scrolling is dropped.
        if (inBrowser(x, y))
            return input("sendMouseWheel", new Class<?>[] { int.class, int.class, double.class, int.class },
                    browserX(x), browserY(y), vertical, modifiers());
        return super.method_25401(x, y, horizontal, vertical);
    }

    @Override
    public boolean method_25404(int key, int scan, int modifiers) {
        // Escape always closes and is never sent to the page.
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            method_25419();
            return true;
        }
        // Control+L moves editing to the address field and sets its cursor positions to 0 and to
        // the text length.
        if (key == GLFW.GLFW_KEY_L && method_25441()) {
            method_25395(address);
            address.method_25365(true);
            address.method_1875(0);
            address.method_1884(address.method_1882().length());
            return true;
        }
        // While the field is being edited, keys go to the widgets, except Enter, which loads the
        // address.
        if (address.method_25370()) {
            if (key != GLFW.GLFW_KEY_ENTER && key != GLFW.GLFW_KEY_KP_ENTER)
                return super.method_25404(key, scan, modifiers);
            loadAddress();
            return true;
        }
        return input("sendKeyPress", new Class<?>[] { int.class, long.class, int.class },
                key, (long) scan, modifiers) || super.method_25404(key, scan, modifiers);
    }

    @Override
    public boolean method_16803(int key, int scan, int modifiers) {
        // Releases are not sent to the page while the address field is being edited.
        return (!address.method_25370() && input("sendKeyRelease", new Class<?>[] { int.class, long.class, int.class },
                key, (long) scan, modifiers)) || super.method_16803(key, scan, modifiers);
    }

    @Override
    public boolean method_25400(char character, int modifiers) {
        if (address.method_25370())
            return super.method_25400(character, modifiers);
        return input("sendKeyTyped", new Class<?>[] { char.class, int.class }, character, modifiers);
    }

    /**
     * Built from the live keyboard state, because the scroll callback carries no modifier flags.
     */
    private static int modifiers() {
        return (method_25441() ? GLFW.GLFW_MOD_CONTROL : 0)
                | (method_25442() ? GLFW.GLFW_MOD_SHIFT : 0)
                | (method_25443() ? GLFW.GLFW_MOD_ALT : 0);
    }

    private static String capabilityReason(Throwable error) {
        // Unwraps reflective wrappers to the error thrown inside MCEF. Example: the
        // IllegalStateException from create becomes "IllegalStateException: MCEF is installed but
        // Chromium is not initialized."
        while (error instanceof InvocationTargetException && error.getCause() != null)
            error = error.getCause();
        if (error instanceof ClassNotFoundException || error instanceof NoClassDefFoundError)
            return "MCEF is not installed.";
        return error.getClass().getSimpleName() + ": " + error.getMessage();
    }

    private void failure(Throwable error) {
        // After this, browser is null and unavailable is non-empty, so setup will not create the
        // browser again.
        unavailable = capabilityReason(error);
        dispose();
    }

    private void dispose() {
        if (disposed)
            return;
        disposed = true;
        if (browser != null) {
            try {
                // Errors from close are ignored so teardown always finishes and the handle is
                // dropped.
                browser.call("close", new Class<?>[0]);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
            browser = null;
        }
    }

    @Override
    public void method_25419() {
        dispose();
        if (active == this)
            active = null;
        // Returns to the parent unless the host was invalidated, in which case it passes null.
        field_22787.method_1507(invalidHost ? null : parent);
    }

    @Override
    public void method_25432() {
        // Skipped once after the external-link hand-off; any other removal disposes the browser.
        if (keepOnRemove) {
            keepOnRemove = false;
            return;
        }
        dispose();
        if (active == this)
            active = null;
    }

    /**
     * Holds the reflective MCEF browser handle and caches the methods looked up on it.
     */
    private static final class Browser {
        final Object handle;
        final Map<String, Method> methods = new HashMap<>();

        Browser(Object handle) {
            this.handle = handle;
        }

        static Browser create(String url, int width, int height) throws ReflectiveOperationException {
            // The class is loaded without being initialised, only to find out whether MCEF is
            // present.
            Class<?> mcef = Class.forName("com.cinemamod.mcef.MCEF", false,
                    EmbeddedBrowserScreen.class.getClassLoader());
            if (!(boolean) mcef.getMethod("isInitialized").invoke(null))
                throw new IllegalStateException("MCEF is installed but Chromium is not initialized.");
            return new Browser(mcef.getMethod("createBrowser", String.class, boolean.class, int.class, int.class)
                    .invoke(null, url, false, width, height));
        }

        Object call(String name, Class<?>[] types, Object... args) throws ReflectiveOperationException {
            // The key combines the name and the parameter types, for example "resize[int, int]",
            // so overloads are cached separately.
            String key = name + Arrays.toString(types);
            Method method = methods.get(key);
            if (method == null) {
                method = handle.getClass().getMethod(name, types);
                methods.put(key, method);
            }
            return method.invoke(handle, args);
        }

        int texture() throws ReflectiveOperationException {
            // The renderer and its getTextureID method are looked up again on every frame, not
            // cached.
            Object renderer = call("getRenderer", new Class<?>[0]);
            return (int) renderer.getClass().getMethod("getTextureID").invoke(renderer);
        }
    }
}
