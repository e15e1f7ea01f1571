// Part of the host launcher (a stand-in for the game's mixin loading, not the real game or the Mixin library): of the
// mods' mixins this host applies only the interfaces that project code outside the mixins casts game objects to. As
// an @Accessor's target class loads, it gets the interface and a getter (or setter) for the field the accessor names;
// the host has no mappings, so that name is the field's own. Likewise a mixin class that implements an interface
// gives its target that interface with the mixin's @Unique fields and its plain methods (no injectors), when those
// fields need no initializer.
package host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.instrument.ClassFileTransformer;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.bytebuddy.agent.ByteBuddyAgent;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.SimpleRemapper;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;

final class Accessors implements ClassFileTransformer {
	/** An accessor method of a mixin interface and the field it reaches. */
	private record Accessor(String iface, String method, String desc, String field) {}

	private final Map<String, List<Accessor>> byTarget;
	/** The interface-implementing mixin classes of each target. */
	private final Map<String, List<String>> implementers;

	private Accessors(Map<String, List<Accessor>> byTarget, Map<String, List<String>> implementers) {
		this.byTarget = byTarget;
		this.implementers = implementers;
	}

	/** Reads every mod's mixin configs and applies their accessors to classes loaded from now on. */
	static void install() {
		ClassLoader loader = Accessors.class.getClassLoader();
		Map<String, List<Accessor>> byTarget = new HashMap<>();
		Map<String, List<String>> implementers = new HashMap<>();
		try {
			for (URL mod : Collections.list(loader.getResources("fabric.mod.json"))) {
				JsonObject meta = read(mod.openStream());
				if (!meta.has("mixins")) continue;
				for (JsonElement entry : meta.getAsJsonArray("mixins")) {
					String name = entry.isJsonObject() ? entry.getAsJsonObject().get("config").getAsString() : entry.getAsString();
					InputStream in = loader.getResourceAsStream(name);
					if (in == null) continue;
					JsonObject config = read(in);
					String pkg = config.get("package").getAsString().replace('.', '/');
					for (String list : List.of("mixins", "client", "server"))
						if (config.has(list))
							for (JsonElement mixin : config.getAsJsonArray(list))
								scan(loader, pkg + "/" + mixin.getAsString(), byTarget, implementers);
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		if (!byTarget.isEmpty() || !implementers.isEmpty())
			ByteBuddyAgent.install().addTransformer(new Accessors(byTarget, implementers));
	}

	private static JsonObject read(InputStream in) throws IOException {
		try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			return JsonParser.parseReader(reader).getAsJsonObject();
		}
	}

	/**
	 * Records the accessors of one mixin class, when it is an interface with a class target, or the mixin itself, when
	 * it is a class that implements interfaces and none of its own fields is initialized.
	 */
	private static void scan(ClassLoader loader, String mixin, Map<String, List<Accessor>> byTarget,
			Map<String, List<String>> implementers) throws IOException {
		try (InputStream in = loader.getResourceAsStream(mixin + ".class")) {
			if (in == null) return;
			ClassNode node = new ClassNode();
			new ClassReader(in).accept(node, 0);
			if (node.invisibleAnnotations == null) return;
			List<String> targets = new ArrayList<>();
			// Only the value attribute of @Mixin is read, so targets named as strings in its
			// targets attribute are not recorded, unlike Mixin, which applies the mixin to those
			// too.
			for (AnnotationNode a : node.invisibleAnnotations)
				if (a.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;"))
					for (int i = 0; i < a.values.size(); i += 2)
						if (a.values.get(i).equals("value"))
							for (Object t : (List<?>) a.values.get(i + 1)) targets.add(((Type) t).getInternalName());
			if ((node.access & Opcodes.ACC_INTERFACE) == 0) {
				boolean initialized = node.methods.stream().filter(m -> m.name.equals("<init>"))
						.flatMap(m -> java.util.Arrays.stream(m.instructions.toArray()))
						.anyMatch(i -> i instanceof org.objectweb.asm.tree.FieldInsnNode f && f.owner.equals(node.name));
				if (!node.interfaces.isEmpty() && !initialized)
					for (String target : targets) implementers.computeIfAbsent(target, t -> new ArrayList<>()).add(node.name);
				return;
			}
			for (MethodNode m : node.methods) {
				String field = accessorField(m);
				if (field == null) continue;
				for (String target : targets)
					byTarget.computeIfAbsent(target, t -> new ArrayList<>()).add(new Accessor(node.name, m.name, m.desc, field));
			}
		}
	}

	private static String accessorField(MethodNode m) {
		// @Accessor is kept at run time, @Mixin only in the class file.
		if (m.visibleAnnotations == null) return null;
		for (AnnotationNode a : m.visibleAnnotations)
			if (a.desc.equals("Lorg/spongepowered/asm/mixin/gen/Accessor;") && a.values != null)
				return (String) a.values.get(1);
		return null;
	}

	@Override
	public byte[] transform(Module module, ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain,
			byte[] bytes) {
		List<Accessor> accessors = byTarget.getOrDefault(name, List.of());
		List<String> mixins = implementers.getOrDefault(name, List.of());
		if (accessors.isEmpty() && mixins.isEmpty() || redefined != null) return null;
		ClassNode node = new ClassNode();
		new ClassReader(bytes).accept(node, 0);
		for (String mixin : mixins) merge(node, mixin);
		for (Accessor accessor : accessors) {
			FieldNode field = node.fields.stream().filter(f -> f.name.equals(accessor.field())).findFirst().orElse(null);
			// A target without the field is left as it is, as the game leaves a mixin whose target changed.
			if (field == null) continue;
			if (!node.interfaces.contains(accessor.iface())) node.interfaces.add(accessor.iface());
			MethodNode m = new MethodNode(Opcodes.ACC_PUBLIC, accessor.method(), accessor.desc(), null, null);
			Type fieldType = Type.getType(field.desc);
			m.visitVarInsn(Opcodes.ALOAD, 0);
			if (Type.getArgumentTypes(accessor.desc()).length == 0) {
				m.visitFieldInsn(Opcodes.GETFIELD, name, field.name, field.desc);
				m.visitInsn(fieldType.getOpcode(Opcodes.IRETURN));
			} else {
				m.visitVarInsn(fieldType.getOpcode(Opcodes.ILOAD), 1);
				m.visitFieldInsn(Opcodes.PUTFIELD, name, field.name, field.desc);
				m.visitInsn(Opcodes.RETURN);
			}
			node.methods.add(m);
		}
		ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
		node.accept(writer);
		return writer.toByteArray();
	}

	/** Gives the target the mixin's interfaces, @Unique fields and plain methods, written as the target's own. */
	private static void merge(ClassNode target, String mixin) {
		ClassNode own = new ClassNode();
		try (InputStream in = Accessors.class.getClassLoader().getResourceAsStream(mixin + ".class")) {
			new ClassReader(in).accept(new ClassRemapper(own, new SimpleRemapper(mixin, target.name)), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		for (String iface : own.interfaces) if (!target.interfaces.contains(iface)) target.interfaces.add(iface);
		for (FieldNode field : own.fields)
			if (mixinAnnotated(field.visibleAnnotations) || mixinAnnotated(field.invisibleAnnotations)) target.fields.add(field);
		for (MethodNode m : own.methods)
			if (!m.name.startsWith("<") && (m.access & Opcodes.ACC_ABSTRACT) == 0
					&& !mixinAnnotated(m.visibleAnnotations) && !mixinAnnotated(m.invisibleAnnotations))
				target.methods.add(m);
	}

	private static boolean mixinAnnotated(List<AnnotationNode> annotations) {
		return annotations != null && annotations.stream().anyMatch(a -> a.desc.startsWith("Lorg/spongepowered/")
				|| a.desc.startsWith("Lcom/llamalad7/"));
	}
}
