/*
 * Wires up the client side of the mod: screens, key bindings, renderers, a tooltip, tick work and
 * a receiver for server messages, all registered once in onInitializeClient. Server payloads
 * arrive as a kind string with JSON and are dispatched on the client thread to panels, the dream
 * HUD, live visuals, remote rules, the journal or two timed overlays. The celebration and finale
 * overlays are held in static fields that the receiver sets, the HUD and world renderers read, and
 * the disconnect handler clears. While the player rides a RobotEntity, each tick builds a Controls
 * packet and sends it to the server.
 */
package dev.drasafen.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.drasafen.DrasaFen;
import dev.drasafen.core.Discovery;
import dev.drasafen.game.DiscoveryCooldowns;
import dev.drasafen.game.DreamBody;
import dev.drasafen.game.Network;
import dev.drasafen.game.ProcessorScreenHandler;
import dev.drasafen.game.RobotEntity;
import dev.drasafen.game.ScriptRuntime;
import dev.drasafen.game.Stacks;
import dev.drasafen.game.WishItem;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.ArmorRenderer;
import net.fabricmc.fabric.api.client.rendering.v1.BlockEntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.BuiltinItemRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_124;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3929;
import net.minecraft.class_437;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_746;
import net.minecraft.class_7833;

import org.lwjgl.glfw.GLFW;

/**
 * Fabric creates and calls this once as the client entrypoint; key bindings and control history
 * live on the instance, while overlay payloads are static so the static helpers and lambdas can
 * share them.
 */
public class InfiniteClient implements ClientModInitializer {
private class_304 primary;
private class_304 secondary;
/**
 * Incremented on every client tick and never reset, so controlsTick%5 gives a steady resend
 * cadence.
 */
private int controlsTick;
/**
 * Last Controls packet sent, compared with each new one; reset to null whenever the player is not
 * on a robot, so the first tick after mounting always sends.
 */
private Network.Controls previous;
/**
 * Overlay payloads from the "celebrate" and "finale" messages; null means nothing to draw.
 */
private static JsonObject celebration, finale;
/**
 * Wall-clock milliseconds when each overlay arrived, used to time it out (4500 ms and 12000 ms).
 */
private static long celebrateAt, finaleAt;
/**
 * Falls back to class_243.field_1353 when no player exists, so item models can still be drawn on
 * menu screens.
 */
private static class_243 clientOrigin() { class_746 p=class_310.method_1551().field_1724; return p==null?class_243.field_1353:p.method_19538(); }
/**
 * The server answers with a "book" response, which the receiver turns into a new or updated
 * JournalScreen.
 */
public static void requestBook(String value, int page) { ClientPlayNetworking.send(new Network.Request("book", value, page)); }
@Override public void onInitializeClient() {
AISetupFlow.initialize();
class_3929.method_17542(ProcessorScreenHandler.TYPE,ProcessorScreen::new);
WishItem.opener=(hand,tier)->class_310.method_1551().method_1507(new WishScreen(hand,tier));
primary=KeyBindingHelper.registerKeyBinding(new class_304("key.drasafen.primary",GLFW.GLFW_KEY_R,"key.categories.drasafen"));
secondary=KeyBindingHelper.registerKeyBinding(new class_304("key.drasafen.secondary",GLFW.GLFW_KEY_G,"key.categories.drasafen"));
ArmorRenderer.register(new DiscoveryArmorRenderer(),DrasaFen.ITEMS.get("armor_head"),DrasaFen.ITEMS.get("armor_chest"),DrasaFen.ITEMS.get("armor_legs"),DrasaFen.ITEMS.get("armor_feet"));
// Remaining uses are the definition's uses minus the "_ic_charges" counter in the stack's script
// state, floored at zero; with 3 uses and 5 charges the tooltip shows 0, not -2.
ItemTooltipCallback.EVENT.register((stack,context,type,lines)->{Discovery d=Stacks.definition(stack);if(d==null)return;var state=ScriptRuntime.state(stack);if(d.traits()!=null&&d.traits().consumable()!=null)lines.add(class_2561.method_43470("Remaining uses: "+Math.max(0,d.traits().consumable().uses()-state.method_10550("_ic_charges"))).method_27692(class_124.field_1075));if(state.method_10545("_ic_error"))lines.add(class_2561.method_43470("Behavior stopped: "+state.method_10558("_ic_error")).method_27692(class_124.field_1061));});
class_3929.method_17542(DrasaFen.MENU,CrafterScreen::new);
BlockEntityRendererRegistry.register(DrasaFen.DISCOVERY_BE,DiscoveryRenderer.BlockRenderer::new);
EntityRendererRegistry.register(DrasaFen.ROBOT,DiscoveryRenderer.RobotRenderer::new);EntityRendererRegistry.register(DrasaFen.SCRIPT_BODY,LiveBodyRenderer::new);EntityRendererRegistry.register(DreamBody.TYPE,DreamBodyRenderer::new);
// One display mode maps to role "inventory", four to "held" and the rest to "item". LiveVisuals
// gets the first chance to draw; if it did not draw its own model, robots without a model art draw
// as a sprite, robots with one are shrunk to 0.65 and turned -25 degrees around the block centre,
// and others render normally. fallbackKind is "authored_parts" when native parts were drawn,
// otherwise "legacy_model" for robots and blocks, or "source_sprite". The finally block always
// closes the model and pops the outer matrix push, even when rendering throws.
DrasaFen.ITEMS.values().forEach(item->BuiltinItemRendererRegistry.INSTANCE.register(item,(stack,mode,matrix,consumers,light,overlay)->{Discovery d=Stacks.definition(stack);if(d!=null){String role=switch(mode){case field_4317->"inventory";case field_4321,field_4322,field_4323,field_4320->"held";default->"item";};matrix.method_22903();if(role.equals("held"))HeldFrames.apply(d,matrix);LiveVisuals.beginModel(d,"inventory",stack,null,clientOrigin(),ScriptRuntime.state(stack),matrix,consumers,class_310.method_1551().method_60646().method_60637(false),role,light,mode.name().toLowerCase(java.util.Locale.ROOT));boolean fallback=false;String fallbackKind="none";try{if(!LiveVisuals.drewOwnModel()){if(d.family().equals("robot")&&(d.art()==null||!d.art().model()))DiscoveryRenderer.sprite(d,matrix,consumers,light,overlay);else if(d.family().equals("robot")){matrix.method_22903();matrix.method_22904(.5,.08,.5);matrix.method_22907(class_7833.field_40716.rotationDegrees(-25));matrix.method_22905(.65f,.65f,.65f);matrix.method_22904(-.5,0,-.5);DiscoveryRenderer.render(d,matrix,consumers,light,overlay,0);matrix.method_22909();}else DiscoveryRenderer.render(d,matrix,consumers,light,overlay,0);fallback=true;fallbackKind=LiveVisuals.nativePartsRendered()>0?"authored_parts":(d.family().equals("robot")||d.family().equals("block")?"legacy_model":"source_sprite");}}finally{LiveVisuals.endModel(fallback,fallbackKind,false,false);matrix.method_22909();}}}));
// Controls are sent only while riding a RobotEntity; with any screen open (field_1755 not null)
// movement is zeroed and buttons are false, so the robot stops. A packet goes out when input
// changes or on every fifth tick, for example ticks 5 and 10 resend an unchanged state.
ClientTickEvents.END_CLIENT_TICK.register(client->{ArtCache.tick();ServerTrust.tick();DreamHud.tick(client);controlsTick++;LiveVisuals.tick(primary.method_1434(),secondary.method_1434());if(client.field_1724!=null&&client.field_1724.method_5854() instanceof RobotEntity){boolean active=client.field_1755==null;Network.Controls input=new Network.Controls(active?client.field_1724.field_3913.field_3905:0,active?client.field_1724.field_3913.field_3907:0,active&&primary.method_1434(),active&&secondary.method_1434(),active&&client.field_1690.field_1903.method_1434());if(!input.equals(previous)||controlsTick%5==0){ClientPlayNetworking.send(input);previous=input;}}else previous=null;});
// Every cache and overlay is cleared on disconnect so nothing from one server shows on the next.
ClientPlayConnectionEvents.DISCONNECT.register((handler,client)->{DreamHud.clear();PanelScreen.clear();ArtCache.clear();LiveVisuals.clear();RemoteRules.clear();ServerTrust.disconnected();celebration=null;finale=null;});
// Handlers run through execute so screens and the player are touched on the client thread. "book"
// reuses an open JournalScreen rather than opening another, while "lineage" and "favorites" are
// dropped unless a journal is already open. "cooldown" and "error" are ignored when there is no
// player, and kinds not listed fall through with no effect.
ClientPlayNetworking.registerGlobalReceiver(Network.Response.ID,(payload,context)->context.client().execute(()->{class_310 client=context.client();switch(payload.kind()){case "cooldown"->{var c=JsonParser.parseString(payload.json()).getAsJsonObject();if(client.field_1724!=null)DiscoveryCooldowns.receive(client.field_1724,c.get("id").getAsString(),c.get("ticks").getAsInt());}case "panel"->PanelScreen.receive(payload.json());case "dream"->DreamHud.receive(payload.json());case "visual_definition","visual_event","visual_state","visual_revision","rule_definition","rule_remove","rule_state"->LiveVisuals.receive(payload.kind(),payload.json());case "rule_hooks"->RemoteRules.receive(payload.json());case "ai_setup"->client.method_1507(new AISettingsScreen());case "book"->{JsonObject data=JsonParser.parseString(payload.json()).getAsJsonObject();class_437 current=client.field_1755;if(current instanceof JournalScreen journal)journal.accept(data);else client.method_1507(new JournalScreen(data));}case "lineage"->{class_437 current=client.field_1755;if(current instanceof JournalScreen journal)journal.lineage(JsonParser.parseString(payload.json()).getAsJsonArray());}case "favorites"->{class_437 current=client.field_1755;if(current instanceof JournalScreen journal)journal.favorites(JsonParser.parseString(payload.json()).getAsJsonArray());}case "celebrate"->{celebration=JsonParser.parseString(payload.json()).getAsJsonObject();celebrateAt=System.currentTimeMillis();}case "finale"->{finale=JsonParser.parseString(payload.json()).getAsJsonObject();finaleAt=System.currentTimeMillis();}case "error"->{if(client.field_1724!=null)client.field_1724.method_7353(class_2561.method_43470(JsonParser.parseString(payload.json()).getAsString()),false);}}}));
WorldRenderEvents.AFTER_ENTITIES.register(LiveVisuals::world);
// The finale cycles its history entries every 1800 ms: 4000 ms after arrival with three entries,
// 4000/1800 is 2 and 2%3 selects the third entry.
HudRenderCallback.EVENT.register((draw,ticks)->{LiveVisuals.hud(draw,ticks.method_60637(false));DreamHud.render(draw);class_310 client=class_310.method_1551();int center=draw.method_51421()/2;if(celebration!=null&&System.currentTimeMillis()-celebrateAt<4500){draw.method_25294(center-140,24,center+140,59,0xDD202020);draw.method_25300(client.field_1772,celebration.get("world").getAsBoolean()?"WORLD FIRST DISCOVERY":"NEW DISCOVERY",center,31,0xFFDAC292);draw.method_25300(client.field_1772,celebration.get("name").getAsString(),center,45,0xFFFAF1FF);}if(finale!=null&&System.currentTimeMillis()-finaleAt<12000){draw.method_25300(client.field_1772,"HEART OF INFINITY",center,78,0xFFECCEFF);JsonArray history=finale.getAsJsonArray("history");if(!history.isEmpty())draw.method_25300(client.field_1772,history.get((int)((System.currentTimeMillis()-finaleAt)/1800%history.size())).getAsString(),center,95,0xFFEEE3F7);}});
WorldRenderEvents.AFTER_ENTITIES.register(context->{if(finale==null||System.currentTimeMillis()-finaleAt>12000)return;double time=(System.currentTimeMillis()-finaleAt)/1000.0;class_243 camera=context.camera().method_19326();class_4587 m=context.matrixStack();if(m==null||context.consumers()==null)return;JsonArray images=finale.getAsJsonArray("discoveries");for(int i=0;i<images.size();i++){Discovery d=Discovery.JSON.fromJson(images.get(i),Discovery.class);double angle=time*0.6+i*Math.PI*2/images.size();m.method_22903();m.method_22904(finale.get("x").getAsDouble()-camera.field_1352+Math.cos(angle)*1.3,finale.get("y").getAsDouble()-camera.field_1351-0.1+Math.sin(time+i)*0.1,finale.get("z").getAsDouble()-camera.field_1350+Math.sin(angle)*1.3);m.method_22907(class_7833.field_40716.rotation((float)-angle));m.method_22905(0.25f,0.25f,0.25f);m.method_22904(-0.5,-0.5,-0.5);DiscoveryRenderer.render(d,m,context.consumers(),15728880,class_4608.field_21444,0);m.method_22909();}});
}}
