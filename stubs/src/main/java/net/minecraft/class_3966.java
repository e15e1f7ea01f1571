// Stand-in for Minecraft's entity hit result (class_3966): not the real game class; the entity a ray met.
package net.minecraft;

public class class_3966 extends class_239 {
	private final class_1297 entity;
	private final class_243 pos;

	public class_3966(class_1297 entity, class_243 pos) {
		this.entity = entity;
		this.pos = pos;
	}

	public class_1297 method_17782() {
		return entity;
	}

	public class_243 method_17784() {
		return pos;
	}

	public class_239.class_240 method_17783() {
		return class_239.class_240.field_1331;
	}
}
