/*
 * Renders an entity that carries a discovery, either turned along its velocity or oriented by the
 * render dispatcher's rotation, scaled to half size. Drawing is bracketed by
 * LiveVisuals.beginModel and endModel. When LiveVisuals does not draw its own model, this class
 * falls back in turn to the source art, the entity's visual item, or a small grey cube, and
 * reports which one it used to endModel.
 */
package dev.drasafen.client;

import dev.drasafen.core.Discovery;
import dev.drasafen.game.ScriptBodyEntity;

import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_5617;
import net.minecraft.class_7833;
import net.minecraft.class_811;
import net.minecraft.class_897;

/** Client renderer for live script bodies. */
public final class LiveBodyRenderer extends class_897<ScriptBodyEntity> {
	public LiveBodyRenderer(class_5617.class_5618 context) { super(context); }
	/**
	 * Uses the discovery's art only when the body copies its source visual; otherwise a solid
	 * texture.
	 */
	@Override public class_2960 method_3931(ScriptBodyEntity body) {
		return body.discovery() != null && body.copiesSourceVisual() ? ArtCache.texture(body.discovery(), false) : ArtCache.solid();
	}
	@Override public void method_3936(ScriptBodyEntity body, float yaw, float delta, class_4587 matrices, class_4597 consumers, int light) {
		// Without a discovery nothing is drawn, including the base renderer's output.
		Discovery discovery = body.discovery(); if (discovery == null) return;
		matrices.method_22903();
		if (body.velocityAligned()) {
			class_243 velocity = body.method_18798();
			// Yaw comes from atan2(x, z) and pitch from atan2(y, horizontal length); velocity
			// (0,1,1) gives yaw 0 and pitch 45. Below a squared speed of 1e-10, the body's own yaw
			// and negated pitch are used.
			float azimuth = velocity.method_1027() > 1.0e-10 ? (float) Math.toDegrees(Math.atan2(velocity.field_1352, velocity.field_1350)) : body.method_36454();
			float elevation = velocity.method_1027() > 1.0e-10 ? (float) Math.toDegrees(Math.atan2(velocity.field_1351, Math.hypot(velocity.field_1352, velocity.field_1350))) : -body.method_36455();
			matrices.method_22907(class_7833.field_40716.rotationDegrees(azimuth));
			matrices.method_22907(class_7833.field_40714.rotationDegrees(-elevation));
			// Halving the scale and shifting by -0.5 centres the unit-sized model on the entity's
			// origin.
			matrices.method_22905(0.5F, 0.5F, 0.5F); matrices.method_22904(-0.5, -0.5, -0.5);
		} else {
			matrices.method_22907(field_4676.method_24197()); matrices.method_22907(class_7833.field_40716.rotationDegrees(180));
			matrices.method_22905(0.5F, 0.5F, 0.5F); matrices.method_22904(-0.5, -0.5, 0);
		}
		// The model key is "e:" plus the entity id.
		LiveVisuals.beginModel(discovery, "e:" + body.method_5628(), body.method_7495(), body, body.method_19538(), body.scriptState, matrices, consumers, delta, null, light);
		boolean fallback = false; boolean sourceCopy = false; String visual = "none";
		try {
			if (!LiveVisuals.drewOwnModel()) {
				class_1799 item = body.visualItem();
				// Source art takes priority over the visual item; the neutral marker is used only
				// when the item is empty.
				if (body.copiesSourceVisual()) {
					DiscoveryRenderer.render(discovery, matrices, consumers, light, class_4608.field_21444, body.field_6012 + delta);
					visual = "legacy_source_art"; sourceCopy = true;
				} else if (!item.method_7960()) {
					matrices.method_22903();
					try {
						// Shifts to the middle of the unit model space so the item is drawn
						// centred.
						matrices.method_22904(0.5, 0.5, 0.5);
						class_310.method_1551().method_1480().method_23178(item, class_811.field_4319, light, class_4608.field_21444, matrices, consumers, body.method_37908(), body.method_5628());
					} finally { matrices.method_22909(); }
					visual = "visual_item";
				} else {
					marker(matrices, consumers, light); visual = "neutral_marker";
				}
				fallback = true;
			}
		} finally {
			// Runs even if drawing throws, so LiveVisuals always gets its endModel call and the
			// outer push is always popped.
			LiveVisuals.endModel(fallback, visual, sourceCopy, body.velocityAligned());
			matrices.method_22909();
		}
		super.method_3936(body, yaw, delta, matrices, consumers, light);
	}
	/**
	 * A cube from 0.375 to 0.625 sits at the centre of the unit model, one quarter of its size,
	 * with each face given its outward normal.
	 */
	private static void marker(class_4587 m, class_4597 consumers, int light) {
		class_4588 v = consumers.getBuffer(class_1921.method_23578(ArtCache.solid()));
		float a = 0.375f, b = 0.625f;
		markerFace(m,v,new float[][]{{a,a,a},{a,b,a},{b,b,a},{b,a,a}},0,0,-1,light);
		markerFace(m,v,new float[][]{{b,a,b},{b,b,b},{a,b,b},{a,a,b}},0,0,1,light);
		markerFace(m,v,new float[][]{{a,a,b},{a,b,b},{a,b,a},{a,a,a}},-1,0,0,light);
		markerFace(m,v,new float[][]{{b,a,a},{b,b,a},{b,b,b},{b,a,b}},1,0,0,light);
		markerFace(m,v,new float[][]{{a,b,a},{a,b,b},{b,b,b},{b,b,a}},0,1,0,light);
		markerFace(m,v,new float[][]{{a,a,b},{a,a,a},{b,a,a},{b,a,b}},0,-1,0,light);
	}
	private static void markerFace(class_4587 m, class_4588 v, float[][] points, float nx, float ny, float nz, int light) {
		// Corners get UVs (0,1), (0,0), (1,0), (1,1) in order. Each vertex is also passed to
		// LiveVisuals.
		for (int i = 0; i < 4; i++) {
			float[] p = points[i];
			v.method_22918(m.method_23760().method_23761(), p[0], p[1], p[2]).method_39415(0xff929292)
				.method_22913(i < 2 ? 0 : 1, i == 0 || i == 3 ? 1 : 0).method_22922(class_4608.field_21444)
				.method_60803(light).method_60831(m.method_23760(), nx, ny, nz);
			LiveVisuals.nativeModelVertex(m,p[0],p[1],p[2]);
		}
	}
}
