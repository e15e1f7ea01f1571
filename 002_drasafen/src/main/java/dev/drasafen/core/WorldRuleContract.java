/*
 * Defines the reply contract for code that changes a running world: schema() produces the JSON
 * Schema a reply must satisfy, and instructions() produces the prose that tells the writer what
 * each reply field means, how the Rule class and its events behave, and which hooks and limits
 * apply. Both halves describe the same six reply fields: title, summary, instructions, source,
 * clientSource and hooks. Renaming, adding or dropping a field in one therefore means changing the
 * other in step. The class keeps no state, and both methods are static.
 */
package dev.drasafen.core;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** Reply schema and instructions for world rule mods. */
public final class WorldRuleContract {
	/**
	 * Builds the schema from two JSON strings, splicing the hook item schema into the outer object
	 * as the value of hooks. Every property is listed under required while additionalProperties is
	 * false, so a valid reply carries exactly these keys. Optional meaning is carried by null
	 * instead, as with parameters and clientSource. A reply can hold at most 12 hooks, each with
	 * at most 12 parameter type names. The at field accepts only head or return, the two patch
	 * points the instructions explain.
	 */
	public static JsonObject schema() {
		// Each hook names a game method; parameters is null unless the method is overloaded.
		String hookSchema = "{\"type\":\"array\",\"maxItems\":12,\"items\":{\"type\":\"object\","
				+ "\"additionalProperties\":false,\"properties\":{"
				+ "\"className\":{\"type\":\"string\"},\"method\":{\"type\":\"string\"},"
				+ "\"parameters\":{\"anyOf\":[{\"type\":\"null\"},"
				+ "{\"type\":\"array\",\"maxItems\":12,\"items\":{\"type\":\"string\"}}]},"
				+ "\"at\":{\"type\":\"string\",\"enum\":[\"head\",\"return\"]}},"
				+ "\"required\":[\"className\",\"method\",\"parameters\",\"at\"]}}";
		// Length caps apply only to the text players read: title 60, summary 300 and instructions
		// 400 characters, while source and clientSource are left uncapped here. The embedded
		// newlines are whitespace between JSON tokens and do not change the parsed object. An
		// unbalanced quote or brace in either string can surface as a parse exception each time
		// schema() runs, not when the class loads.
		String template = "{\"type\":\"object\",\"additionalProperties\":false,\"properties\":{\n"
				+ "\"title\":{\"type\":\"string\",\"maxLength\":60},\"summary\":{\"type\":\"string\",\"maxLength\":300},"
				+ "\"instructions\":{\"type\":\"string\",\"maxLength\":400},\n"
				+ "\"source\":{\"type\":\"string\"},\"clientSource\":{\"type\":[\"string\",\"null\"]},\n"
				+ "\"hooks\":" + hookSchema + "},\n"
				+ "\"required\":[\"title\",\"summary\",\"instructions\",\"source\",\"clientSource\",\"hooks\"]}\n";
		// The parsed object is passed through CreationLimits.sourceSchema, and whatever that
		// returns is the schema callers get. getAsJsonObject relies on the template's top level
		// being a JSON object.
		return CreationLimits.sourceSchema(JsonParser.parseString(template).getAsJsonObject());
	}

	/**
	 * Assembles the whole prompt as one string: the fixed section written here, followed in this
	 * order by ScriptedDesign.worldTools(), JavaSignatures.common() and
	 * ScriptedDesign.clientContract(). The fixed part is identical on every call, so the result
	 * varies only with what those three calls return. Because the client contract comes last, it
	 * follows directly after the client module section it extends.
	 */
	public static String instructions() {
		// The sections run in this order: reply fields, the Rule class shape, WorldContext fields
		// and methods, each event and when returning true cancels it, techniques, health and
		// damage scale, hooks, limits, and the client module. The input mask values are powers of
		// two, so they combine; for example, JUMP 16 plus SNEAK 32 gives 48. Budgets quoted here,
		// such as 20 ms or 100000 steps per event, 3 ms for on_entity_tick and 4096 SNBT
		// characters of synced state, are prose only, and nothing in this method checks them. The
		// hook wording must keep matching the keys and the head and return values in schema().
		return "WORLD MOD. You write Java that changes the running Minecraft 1.21.1 game (Fabric, official Mojang names) "
				+ "for everyone in this world, live, without a restart. It is installed the moment it compiles. "
				+ "Implement the request fully and literally: \"all zombies fly\" means every zombie, already loaded and "
				+ "future, really flies and still hunts players. You have the real server and client APIs; there is no list "
				+ "of prefab effects.\n"
				+ "Return JSON: title (short name), summary (what now behaves differently, one or two sentences), "
				+ "instructions (what players do or notice; empty if nothing), source (the Rule class), clientSource "
				+ "(null, or a Visual class when players need HUD, sounds, rendering, camera effects or new key handling), "
				+ "hooks (live patches of game methods, empty when events are enough).\n"
				+ "SOURCE: imports plus public class Rule implements dev.drasafen.runtime.WorldBehavior "
				+ "{ public boolean onEvent(dev.drasafen.runtime.WorldContext c) throws Exception { ... } }. "
				+ "No package declaration. Helper methods, nested classes, records and algorithms are fine. Instance "
				+ "fields live while this code is loaded and reset on reload or restart: persist what matters in c.state "
				+ "(NBT, saved with the world) or on entities (entity.addTag/getTags, persistent). No static mutable state.\n"
				+ "WorldContext fields: String event; MinecraftServer server; ServerLevel world (where the event happened; "
				+ "the overworld for on_init, on_reload, on_tick); ServerPlayer player (nullable); Entity entity (nullable, "
				+ "the entity the event is about); CompoundTag state; long tick; double dt. Writable details: Entity other;"
				+ " BlockPos pos; BlockState blockState; Direction side; InteractionHand hand; ItemStack stack; "
				+ "DamageSource damageSource; float amount; String action, message; CompoundTag data.\n"
				+ "WorldContext methods: subscribe(String entityTypeId) e.g. \"minecraft:zombie\", or \"*\" for every "
				+ "entity; subscribe(EntityType<?>) and unsubscribe(EntityType<?>); down(ServerPlayer player,int mask) "
				+ "reads held input ATTACK=1 USE=2 R=4 G=8 JUMP=16 SNEAK=32 SPRINT=64; visual(String channel,CompoundTag "
				+ "payload,Vec3 position,int ticks,double radius) sends a transient message to the clientSource of nearby "
				+ "players; sound(String name,Vec3 position,float volume,float pitch) plays a vanilla sound id "
				+ "(\"minecraft:entity.generic.explode\") or a sound your clientSource defined; broadcast(String text) "
				+ "messages every player.\n"
				+ "EVENTS. Return true only to cancel where stated, otherwise false.\n"
				+ "on_init once when the mod is installed and after every server start; on_reload after a revision "
				+ "replaced the code. Subscribe entity types here, and apply changes to entities that are ALREADY loaded: "
				+ "for(ServerLevel w:c.server.getAllLevels())for(Entity e:w.getAllEntities()){...}.\n"
				+ "on_tick every server tick (20 per second). Keep it cheap: iterate players or a few tracked entities, "
				+ "not every block or entity each tick.\n"
				+ "on_entity_load any entity added to or loaded into a world (spawned, chunk loaded, player joined); "
				+ "entity set. Modify mobs as they appear: attributes, NoGravity, equipment, names, tags. Do not spawn or "
				+ "remove entities inside this event; queue that work in an instance list and do it in on_tick.\n"
				+ "on_entity_tick every tick for each loaded entity of a subscribed type; entity set; budget 3 ms per "
				+ "call, so keep it O(1).\n"
				+ "on_damage before any living entity takes damage on the server; entity is the victim, damageSource, "
				+ "amount, other is the attacker. Set c.amount to rescale; return true to cancel.\n"
				+ "on_death a living entity died; damageSource, other is the killer.\n"
				+ "on_block_break a player is breaking a block; pos, blockState; return true to cancel.\n"
				+ "on_use_item a player right-clicks with an item (before the item's own use); hand, stack; return true "
				+ "to cancel the vanilla use.\n"
				+ "on_use_block a player right-clicks a block; pos, side, blockState, hand, stack; return true to cancel.\n"
				+ "on_use_entity a player right-clicks an entity; entity, hand, stack; return true to cancel.\n"
				+ "on_attack_entity a player left-click attacks an entity; entity, stack; return true to cancel.\n"
				+ "on_attack_block a player starts mining a block; pos, side, blockState; return true to cancel.\n"
				+ "on_chat a player sends chat; message; return true to block it.\n"
				+ "on_player_join, on_player_leave, on_respawn; player set.\n"
				+ "on_input a player's held input changed; test with c.down(c.player,mask).\n"
				+ "on_action a message from your clientSource via c.send(action,data); c.action and c.data are set. "
				+ "Validate it on the server.\n"
				+ "REAL TECHNIQUES (verify exact signatures with lookup_java when unsure):\n"
				+ "- Flight for mobs: entity.setNoGravity(true) when loaded, then in on_entity_tick steer: pick "
				+ "((Mob)entity).getTarget() or the nearest player, compute a velocity toward a point above or at the "
				+ "target, entity.setDeltaMovement(v) and entity.hasImpulse=true, turn with setYRot/setYHeadRot/setYBodyRot. "
				+ "Keep a safe height using world.getHeight(Heightmap.Types.MOTION_BLOCKING,x,z). Ground navigation still "
				+ "runs; override it each tick when flying.\n"
				+ "- Attributes: living.getAttribute(Attributes.GRAVITY / MOVEMENT_SPEED / SCALE / JUMP_STRENGTH / "
				+ "SAFE_FALL_DISTANCE / MAX_HEALTH / ATTACK_DAMAGE).setBaseValue(v). GRAVITY changes gravity for living "
				+ "entities (vanilla 0.08); SCALE resizes them.\n"
				+ "- Mob behaviour: GoalSelectors are protected in Mob, so drive behaviour from events: setTarget, "
				+ "getNavigation().moveTo(x,y,z,speed), velocity, attributes, equipment (setItemSlot), status effects "
				+ "(addEffect).\n"
				+ "- Replacing or adding mobs: net.minecraft.world.entity.EntityType.PIG.create(world), moveTo, "
				+ "world.addFreshEntity; old.discard(). Do this from on_tick, not inside on_entity_load.\n"
				+ "- World and players: game rules (server.getGameRules()), time and weather (world.setDayTime, "
				+ "world.setWeatherParameters), player abilities (player.getAbilities().mayfly=true; "
				+ "player.onUpdateAbilities()), effects, inventories, teleport, explosions (world.explode), blocks "
				+ "(world.setBlock), particles (world.sendParticles), commands "
				+ "(server.getCommands().performPrefixedCommand(server.createCommandSourceStack().withSuppressedOutput(),"
				+ "\"...\")).\n"
				+ "- New weapons or abilities for everyone: react in on_use_item/on_input (for example every stick "
				+ "fires), hitscan with world.clip/ProjectileUtil or real projectile entities, damage with "
				+ "entity.hurt(world.damageSources().playerAttack(player),amount), c.sound "
				+ "for the shot, clientSource for muzzle flash, recoil (c.player.setXRot), HUD and synthesized sounds.\n"
				+ "SCALE (health points, 2 = one heart, Normal difficulty): player 20 health; zombie, skeleton and "
				+ "creeper 20, enderman 40, iron golem 100, wither 300, warden 500. Hits: zombie 3, iron sword 6, "
				+ "netherite sword 8, bow 6-10, warden 30. Explosions deal about 14 x power + 1 at the center within 2 x "
				+ "power blocks (creeper power 3 = 43, TNT 4 = 57). Full diamond armor blocks about 70% of a 10-point "
				+ "hit, armor never more than 80%. Choose values that match the wish: \"meteors rain\" means TNT-class "
				+ "impacts, \"mobs are tougher\" means doubled health, not +2.\n"
				+ "LIVE PATCHES OF GAME CODE (hooks). When events are not enough because the change must happen inside "
				+ "vanilla logic (how a mob decides, what an item or block does for everyone, physics, AI, damage rules, "
				+ "rendering, world generation), list hooks: {className (official, e.g. "
				+ "\"net.minecraft.world.entity.monster.Creeper\"), method (official name), parameters (null unless "
				+ "overloaded, else the exact official parameter types such as "
				+ "[\"net.minecraft.world.damagesource.DamageSource\",\"float\"]), at (\"head\" or \"return\")}. The "
				+ "engine patches the loaded game method immediately and every call reaches your Rule as event on_patch: "
				+ "c.hook is \"className.method\", c.at, c.self the object (cast it; null for static methods), c.args "
				+ "the arguments (replace an element with a value of the same type to change it), c.returnValue (at "
				+ "\"return\" the result; assign a value of the method's return type to replace it). At \"head\", "
				+ "c.cancel(value) skips the original method and returns value (ignored for void). Use lookup_java to "
				+ "find the method and the class that DECLARES its body: a hook must name the declaring class, not a "
				+ "subclass that only inherits it; when you hook a shared method (for example LivingEntity.tick for "
				+ "every mob) filter by type first. Hooked methods can run thousands of times per tick and on the client "
				+ "render thread or worker threads: return quickly, check c.self's type before anything else, and touch "
				+ "the server world only when c.serverThread(). Safety: a hook that throws, exceeds 3 ms or writes a "
				+ "wrong type is removed immediately and the mod pauses, while the original game code keeps running. "
				+ "Constructors and abstract methods cannot be hooked. Prefer normal events when they suffice.\n"
				+ "ANIMATING VANILLA MOBS: Minecraft 1.21.1 models animate the live entity. Use "
				+ "lookup_java on the specific installed model and its setupAnim method. Hook setupAnim at return only "
				+ "on its declaring class; args[0] is the Entity, then limb swing, its amount, age, head yaw and pitch. ModelPart rotations are "
				+ "xRot/yRot/zRot in radians and offsets x/y/z. Inspect the render-state fields and model parts before "
				+ "accessing them; protected parts can use Access. Client hooks run on the render thread with c.server, "
				+ "c.world and c.player null: use c.self, c.args and synced c.state only.\n"
				+ "LIMITS: no networking, files, threads, reflection or class loaders; bounded loops; handle nulls. Each "
				+ "event has a cooperative budget of 20 ms/100000 steps (3 ms/30000 for on_entity_tick). An exception "
				+ "pauses the mod and tells operators, so guard casts with instanceof. Do not break unrelated vanilla "
				+ "behaviour. New registry entries (new block/item ids) and mixins are not available: change existing "
				+ "things through events and APIs.\n"
				+ "CLIENT MODULE FOR WORLD MODS: the Visual class is active for every player all the time while the mod "
				+ "is on (focused): on_tick, on_hud, on_world, on_camera and on_input run continuously; c.entity is the "
				+ "local player; c.stack is empty; c.state is a snapshot of the rule's c.state (synced up to every 10 "
				+ "ticks, 4096 SNBT chars); c.send(action,data) reaches the Rule's on_action; messages from c.visual "
				+ "arrive as transient instances with c.channel and c.data.\n"
				+ ScriptedDesign.worldTools() + JavaSignatures.common()
				+ ScriptedDesign.clientContract();
	}

	/**
	 * Private and empty, so this static-only class cannot be instantiated from outside.
	 */
	private WorldRuleContract() {}
}
