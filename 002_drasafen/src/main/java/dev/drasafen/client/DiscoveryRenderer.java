/*
 * Draws discovered content as quads written straight into vertex buffers. render chooses between
 * part-based art, a single textured cube for blocks, a fixed robot body and an extruded flat
 * sprite. Every path ends in cube and face. Part-based art goes through parts, which builds either
 * pivot-animated model parts via attachedMotion and modelPart, or colored boxes with painted sides
 * and fronts, reporting each part and vertex to LiveVisuals. BlockRenderer and RobotRenderer are
 * the game entry points: they turn and place the transform, then draw between
 * LiveVisuals.beginModel and endModel.
 */
package dev.drasafen.client;

import dev.drasafen.core.Discovery;
import dev.drasafen.core.VisualDesign;
import dev.drasafen.game.DiscoveryBlock;
import dev.drasafen.game.RobotEntity;

import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_5614;
import net.minecraft.class_5617;
import net.minecraft.class_7833;
import net.minecraft.class_827;
import net.minecraft.class_897;
import net.minecraft.class_9064;

public final class DiscoveryRenderer {
    /**
     * The first branch needs art, and then uses parts when the art has parts, or when the family
     * is block or robot even with an empty part list. Without that, a block becomes one textured
     * cube, a robot uses the fixed body and anything else becomes a sprite. The push at the start
     * and the pop at the end give the caller its transform back unchanged.
     */
    public static void render(Discovery d, class_4587 m, class_4597 p, int light, int overlay, float age) {
        if (d == null) return;
        m.method_22903();
        if (d.art() != null && ((d.art().parts()!=null && !d.art().parts().isEmpty()) || d.family().equals("block") || d.family().equals("robot"))) {
            parts(d, m, p, light, overlay, age);
        } else if (d.family().equals("block")) {
            class_4588 c = p.getBuffer(class_1921.method_23576(ArtCache.texture(d,true)));
            // A pillar is inset to .25..75 on x and z, while other shapes span 0..1. A slab stops
            // at height .5, so a slab is a full-width half block.
            float a = d.shape().equals("pillar") ? .25f : 0f, b = d.shape().equals("pillar") ? .75f : 1f;
            cube(m, c, a, 0, a, b, d.shape().equals("slab") ? .5f : 1f, b, light, overlay, -1);
        } else if (d.family().equals("robot")) {
            robot(d, m, p, light, overlay, age);
        } else {
            sprite(d, m, p, light, overlay);
        }
        m.method_22909();
    }
    /**
     * Extrudes the flat texture into a slab 1/16 thick. The textured faces sit at z .46875 (facing
     * -z) and .53125 (facing +z), centred on .5 and .0625 apart.
     */
    public static void sprite(Discovery d, class_4587 m, class_4597 p, int light, int overlay) {
        class_4588 textured = p.getBuffer(class_1921.method_23578(ArtCache.texture(d,false)));
        float z=.46875f, zb=.53125f;
        face(m,textured,new float[][]{{0,0,z},{0,1,z},{1,1,z},{1,0,z}},0,0,-1,light,overlay,-1);
        face(m,textured,new float[][]{{0,0,zb},{0,1,zb},{1,1,zb},{1,0,zb}},0,0,1,light,overlay,-1);
        // Side walls along the silhouette edges give the flat sprite its thickness.
        class_4588 c = p.getBuffer(class_1921.method_23578(ArtCache.solid()));
        for (ArtCache.Edge e : ArtCache.silhouette(d)) {
            // Directions 0 and 1 are vertical walls at x0, and 2 and 3 are horizontal walls at y0.
            // Any other value is drawn like 3. Within each pair the vertex order is reversed, so
            // each wall winds toward its own normal.
            float[][] q=switch(e.direction()){
                case 0 -> new float[][]{{e.x0(),e.y0(),zb},{e.x0(),e.y1(),zb},{e.x0(),e.y1(),z},{e.x0(),e.y0(),z}};
                case 1 -> new float[][]{{e.x0(),e.y0(),z},{e.x0(),e.y1(),z},{e.x0(),e.y1(),zb},{e.x0(),e.y0(),zb}};
                case 2 -> new float[][]{{e.x0(),e.y0(),z},{e.x0(),e.y0(),zb},{e.x1(),e.y0(),zb},{e.x1(),e.y0(),z}};
                default -> new float[][]{{e.x0(),e.y0(),zb},{e.x0(),e.y0(),z},{e.x1(),e.y0(),z},{e.x1(),e.y0(),zb}};
            };
            float nx=e.direction()==0?-1f:e.direction()==1?1f:0f, ny=e.direction()==2?1f:e.direction()==3?-1f:0f;
            // Walls use the edge's own color on the solid buffer rather than sampling the sprite.
            face(m,c,q,nx,ny,0,light,overlay,e.color());
        }
    }
    /**
     * Used for still art: step and walking of 0 turn off the leg swing.
     */
    private static void parts(Discovery d, class_4587 m, class_4597 p, int light, int overlay, float age) {
        parts(d,m,p,light,overlay,age,0,0);
    }

    /**
     * Each part is drawn inside its own push and pop, and every branch pops before continuing.
     * tile is true only for blocks whose art has a tile. It replaces the per-part color with the
     * block texture and skips both painted layers below.
     */
    private static void parts(Discovery d, class_4587 m, class_4597 p, int light, int overlay, float age, float step, float walking) {
        boolean tile=d.family().equals("block")&&d.art().hasTile();
        for (VisualDesign.Part part : d.art().parts()) {
            m.method_22903();
            // Parts with a pivot in a model get their transform from attachedMotion instead.
            if (!d.art().model()||part.pivot()==null) LiveVisuals.apply(d.art().parts().indexOf(part), m);
            // Head hover has amplitude .014 block; sin(age*.16) repeats about every 39 age units.
            float hover=(float)Math.sin(age*.16f)*.014f;
            if (d.art().model()&&part.pivot()!=null) {
                attachedMotion(d,part,m,age,step,walking,0);
                modelPart(part,m,p.getBuffer(class_1921.method_23578(ArtCache.texture(d,false))),light,overlay);
                LiveVisuals.nativePartRendered();
                m.method_22909();
                continue;
            }
            if (part.role().equals("head")) m.method_46416(0,hover,0);
            if (walking>0&&(part.role().equals("left")||part.role().equals("right"))) {
                // Finds the pivot for the swing from every part sharing this role. Starting x0 and
                // z0 at 16 and x1 and z1 at 0 lets the first match set the box. px and pz are the
                // box centre in blocks ((min+max)/32), and py is the highest top. For legs
                // spanning x 4..8 with top 6, px=.375 and py=.375.
                float x0=16,x1=0,y=0,z0=16,z1=0;
                for (var other:d.art().parts()) if(other.role().equals(part.role())){x0=Math.min(x0,other.x());x1=Math.max(x1,other.x()+other.w());y=Math.max(y,other.y()+other.h());z0=Math.min(z0,other.z());z1=Math.max(z1,other.z()+other.d());}
                float px=(x0+x1)/32,py=y/16,pz=(z0+z1)/32;
                m.method_46416(px,py,pz);
                // The angle is sin(step*.8) times walking, with walking capped at .3. The sign
                // flips between left and right, so the two legs move opposite each other.
                m.method_22907(class_7833.field_40714.rotation((float)Math.sin(step*.8f)*Math.min(.3f,walking)*(part.role().equals("left")?1:-1)));
                m.method_46416(-px,-py,-pz);
            }
            if (d.art().model()) {
                modelPart(part,m,p.getBuffer(class_1921.method_23578(ArtCache.texture(d,false))),light,overlay);
                LiveVisuals.nativePartRendered();
                m.method_22909();
                continue;
            }
            class_4588 c=p.getBuffer(class_1921.method_23578(tile?ArtCache.texture(d,true):ArtCache.solid()));
            cube(m,c,part.x()/16f,part.y()/16f,part.z()/16f,(part.x()+part.w())/16f,(part.y()+part.h())/16f,(part.z()+part.d())/16f,light,overlay,tile?-1:d.art().color(part.ink()));
            // sideUv is used only when it has four values with the max corner past the min. Its
            // rectangle is stretched over the back, left, right, top and bottom faces. These are
            // grown by .0005 so they sit just outside the colored cube. The front at z0 is left
            // for uv below.
            var side=part.sideUv(); if(!tile&&side!=null&&side.size()==4&&side.get(2)>side.get(0)&&side.get(3)>side.get(1)){
                class_4588 textured=p.getBuffer(class_1921.method_23578(ArtCache.texture(d,false)));
                float eps=.0005f,x0=part.x()/16f-eps,x1=(part.x()+part.w())/16f+eps,y0=part.y()/16f-eps,y1=(part.y()+part.h())/16f+eps,z0=part.z()/16f,z1=(part.z()+part.d())/16f+eps;
                // Pixel coordinates are divided by 32, so pixels 8..16 become .25..5.
                float u0=side.get(0)/32f,u1=side.get(2)/32f,v0=side.get(1)/32f,v1=side.get(3)/32f;
                // Vertices run bottom, top, top, bottom, so v1 goes with the low corners to keep
                // the image upright.
                float[][]uv={{u0,v1},{u0,v0},{u1,v0},{u1,v1}};
                face(m,textured,new float[][]{{x1,y0,z1},{x1,y1,z1},{x0,y1,z1},{x0,y0,z1}},uv,0,0,1,light,overlay,-1);
                face(m,textured,new float[][]{{x0,y0,z1},{x0,y1,z1},{x0,y1,z0},{x0,y0,z0}},uv,-1,0,0,light,overlay,-1);
                face(m,textured,new float[][]{{x1,y0,z0},{x1,y1,z0},{x1,y1,z1},{x1,y0,z1}},uv,1,0,0,light,overlay,-1);
                face(m,textured,new float[][]{{x0,y1,z0},{x0,y1,z1},{x1,y1,z1},{x1,y1,z0}},uv,0,1,0,light,overlay,-1);
                face(m,textured,new float[][]{{x0,y0,z1},{x0,y0,z0},{x1,y0,z0},{x1,y0,z1}},uv,0,-1,0,light,overlay,-1);
            }
            // The painted uv goes on the front face only.
            var uv=part.uv(); if(!tile&&uv!=null&&uv.size()==4&&uv.get(2)>uv.get(0)&&uv.get(3)>uv.get(1)){
                class_4588 textured=p.getBuffer(class_1921.method_23578(ArtCache.texture(d,false)));
                // The front sits .001 toward -z, ahead of the cube's own front at z0, so the two
                // surfaces do not fight over depth.
                float x0=part.x()/16f,x1=(part.x()+part.w())/16f,y0=part.y()/16f,y1=(part.y()+part.h())/16f,z=part.z()/16f-.001f;
                float u0=uv.get(0)/32f,u1=uv.get(2)/32f,v0=uv.get(1)/32f,v1=uv.get(3)/32f;
                face(m,textured,new float[][]{{x0,y0,z},{x0,y1,z},{x1,y1,z},{x1,y0,z}},new float[][]{{u0,v1},{u0,v0},{u1,v0},{u1,v1}},0,0,-1,light,overlay,-1);
            }
            LiveVisuals.nativePartRendered(); m.method_22909();
        }
    }

    /**
     * Recurses up the parent indices first, so each part's transform builds on all its ancestors.
     * Depth above 48 stops the walk, which bounds any loop in parent links. An out-of-range parent
     * index counts as no parent, and a part without a pivot adds nothing.
     */
    private static void attachedMotion(Discovery d, VisualDesign.Part part, class_4587 m, float age, float step, float walking, int depth) {
        if(depth>48||part.pivot()==null)return;
        var parent=part.parent()>=0&&part.parent()<d.art().parts().size()?d.art().parts().get(part.parent()):null;
        if(parent!=null)attachedMotion(d,parent,m,age,step,walking,depth+1);
        // A parent with the same role has already applied the motion for this role.
        if(parent!=null&&parent.role().equals(part.role())){
            LiveVisuals.apply(d.art().parts().indexOf(part),m);
            return;
        }
        // The pivot is in pixels and is divided by 16. Translating there, rotating and translating
        // back turns the part about that point.
        float px=part.pivot().get(0)/16f,py=part.pivot().get(1)/16f,pz=part.pivot().get(2)/16f;
        m.method_46416(px,py,pz);
        // The head sways with amplitude .025 at sin(age*.06). Legs swing by the same formula as in
        // parts.
        if(part.role().equals("head"))m.method_22907(class_7833.field_40716.rotation((float)Math.sin(age*.06f)*.025f));
        else if(walking>0&&(part.role().equals("left")||part.role().equals("right")))m.method_22907(class_7833.field_40714.rotation((float)Math.sin(step*.8f)*Math.min(.3f,walking)*(part.role().equals("left")?1:-1)));
        m.method_46416(-px,-py,-pz);
        LiveVisuals.apply(d.art().parts().indexOf(part),m);
    }

    /**
     * Works in pixel bounds divided by 16. Emissive parts get full-bright light. A cross is two
     * diagonal quads, a plane is one face chosen by planeFace, and anything else is a six-face
     * box.
     */
    private static void modelPart(VisualDesign.Part part, class_4587 m, class_4588 c, int light, int overlay) {
        float x0=part.x()/16f,x1=(part.x()+part.w())/16f,y0=part.y()/16f,y1=(part.y()+part.h())/16f,z0=part.z()/16f,z1=(part.z()+part.d())/16f;
        if(part.emissive())light=0xf000f0;
        if("cross".equals(part.primitive())){
            // .7071 is 1/√2, so the diagonal normals have unit length. Both quads sample a full 16
            // by 16 tile.
            materialFace(part,m,c,new float[][]{{x0,y0,z0},{x0,y1,z0},{x1,y1,z1},{x1,y0,z1}},16,16,-.7071f,0,.7071f,light,overlay);
            materialFace(part,m,c,new float[][]{{x1,y0,z0},{x1,y1,z0},{x0,y1,z1},{x0,y0,z1}},16,16,.7071f,0,.7071f,light,overlay);
            return;
        }
        if("plane".equals(part.primitive())){
            float p=.0005f;
            // planeFace 0 is the top, 1 the bottom, 2 is -x, 3 is +x and 5 is +z. Any other value,
            // 4 included, is the -z front. Each face is pushed .0005 outward.
            switch(part.planeFace()){
                case 0->materialFace(part,m,c,new float[][]{{x0,y1+p,z0},{x0,y1+p,z1},{x1,y1+p,z1},{x1,y1+p,z0}},16,16,0,1,0,light,overlay);
                case 1->materialFace(part,m,c,new float[][]{{x0,y0-p,z1},{x0,y0-p,z0},{x1,y0-p,z0},{x1,y0-p,z1}},16,16,0,-1,0,light,overlay);
                case 2->materialFace(part,m,c,new float[][]{{x0-p,y0,z1},{x0-p,y1,z1},{x0-p,y1,z0},{x0-p,y0,z0}},16,16,-1,0,0,light,overlay);
                case 3->materialFace(part,m,c,new float[][]{{x1+p,y0,z0},{x1+p,y1,z0},{x1+p,y1,z1},{x1+p,y0,z1}},16,16,1,0,0,light,overlay);
                case 5->materialFace(part,m,c,new float[][]{{x1,y0,z1+p},{x1,y1,z1+p},{x0,y1,z1+p},{x0,y0,z1+p}},16,16,0,0,1,light,overlay);
                default->materialFace(part,m,c,new float[][]{{x0,y0,z0-p},{x0,y1,z0-p},{x1,y1,z0-p},{x1,y0,z0-p}},16,16,0,0,-1,light,overlay);
            }
            return;
        }
        // A box: all six faces sample the part's material.
        materialFace(part,m,c,new float[][]{{x0,y0,z0},{x0,y1,z0},{x1,y1,z0},{x1,y0,z0}},part.w(),part.h(),0,0,-1,light,overlay);
        materialFace(part,m,c,new float[][]{{x1,y0,z1},{x1,y1,z1},{x0,y1,z1},{x0,y0,z1}},part.w(),part.h(),0,0,1,light,overlay);
        // Side faces pass depth as width, so the sampled area matches their true size.
        materialFace(part,m,c,new float[][]{{x0,y0,z1},{x0,y1,z1},{x0,y1,z0},{x0,y0,z0}},part.d(),part.h(),-1,0,0,light,overlay);
        materialFace(part,m,c,new float[][]{{x1,y0,z0},{x1,y1,z0},{x1,y1,z1},{x1,y0,z1}},part.d(),part.h(),1,0,0,light,overlay);
        materialFace(part,m,c,new float[][]{{x0,y1,z0},{x0,y1,z1},{x1,y1,z1},{x1,y1,z0}},part.w(),part.d(),0,1,0,light,overlay);
        materialFace(part,m,c,new float[][]{{x0,y0,z1},{x0,y0,z0},{x1,y0,z0},{x1,y0,z1}},part.w(),part.d(),0,-1,0,light,overlay);
    }

    private static void materialFace(VisualDesign.Part part, class_4587 m, class_4588 c, float[][] q,
            float width, float height, float nx, float ny, float nz, int light, int overlay) {
        // The sampled area grows with the face size, up to one full material tile.
        var uv = part.uv();
        // part.uv() must hold at least four values here, because unlike parts this code does not
        // check. The .01 pixel insets keep sampling inside the material rectangle, with u starting
        // at its left and v at its bottom. For uv 0,0,16,16 and a face 8 wide, tileU is .5, u0 is
        // .01/32 and u1 is 7.99/32.
        float u0 = (uv.get(0) + 0.01f) / 32f;
        float v1 = (uv.get(3) - 0.01f) / 32f;
        float tileU = Math.min(1, width / 16f);
        float tileV = Math.min(1, height / 16f);
        float u1 = (uv.get(0) + (uv.get(2) - uv.get(0)) * tileU - 0.01f) / 32f;
        float v0 = (uv.get(3) - (uv.get(3) - uv.get(1)) * tileV + 0.01f) / 32f;
        face(m, c, q, new float[][]{{u0,v1},{u0,v0},{u1,v0},{u1,v1}}, nx, ny, nz, light, overlay, -1);
    }
    /**
     * Any art goes to parts. Without art, the robot is built from fixed cubes in block units:
     * body, head, legs or wheels, arms, an optional antenna, a face plate and eyes.
     */
    public static void robot(Discovery d, class_4587 m, class_4597 p, int light, int overlay, float age) {
        if (d.art() != null) { parts(d, m, p, light, overlay, age); return; }
        class_4588 body = p.getBuffer(class_1921.method_23578(ArtCache.texture(d,true)));
        // bob (up to .016) lifts the head and face. The left arm moves by +bob and the right by
        // -bob.
        float bob=(float)Math.sin(age*.15f)*.016f;
        cube(m,body,.2f,.32f,.3f,.8f,.78f,.7f,light,overlay,-1);
        cube(m,body,.24f,.8f+bob,.27f,.76f,1.16f+bob,.73f,light,overlay,-1);
        // stride moves the two legs up to .035 in z, in opposite directions.
        float stride=(float)Math.sin(age*.3f)*.035f;
        if(d.shape().equals("wheels")){cube(m,body,.09f,.02f,.24f,.3f,.31f,.76f,light,overlay,0xff505866);cube(m,body,.7f,.02f,.24f,.91f,.31f,.76f,light,overlay,0xff505866);}
        else{cube(m,body,.2f,.03f,.31f+stride,.4f,.32f,.69f+stride,light,overlay,0xff9c9c9c);cube(m,body,.6f,.03f,.31f-stride,.8f,.32f,.69f-stride,light,overlay,0xff9c9c9c);}
        cube(m,body,.07f,.4f+bob,.4f,.2f,.72f+bob,.6f,light,overlay,0xffcccccc);
        cube(m,body,.8f,.4f-bob,.4f,.93f,.72f-bob,.6f,light,overlay,0xffcccccc);
        // The antenna tip is full-bright, and ORing 0xff000000 forces the accent color opaque.
        if(d.detail().equals("antenna")||d.has("garden")){cube(m,body,.46f,1.16f,.46f,.54f,1.35f,.54f,light,overlay,0xffeeeeee);cube(m,body,.39f,1.32f,.39f,.61f,1.42f,.61f,0xf000f0,overlay,0xff000000|d.accent());}
        class_4588 glow = p.getBuffer(class_1921.method_23578(ArtCache.solid()));
        // The face plate spans z .252..269 and the eyes .24..251, both in front of the head's
        // front at .27. The eyes are nearer, so they show over the plate.
        cube(m,glow,.29f,.94f+bob,.252f,.71f,1.1f+bob,.269f,light,overlay,0xff182632);
        cube(m,glow,.33f,.98f+bob,.24f,.41f,1.06f+bob,.251f,0xf000f0,overlay,0xffb9faff);
        cube(m,glow,.59f,.98f+bob,.24f,.67f,1.06f+bob,.251f,0xf000f0,overlay,0xffb9faff);
    }
    /**
     * Six quads for the box from (x0,y0,z0) to (x1,y1,z1), each with its outward normal. A color
     * of -1 has every channel full, so the texture is not tinted.
     */
    public static void cube(class_4587 mt, class_4588 c, float x0,float y0,float z0,float x1,float y1,float z1,int light,int overlay,int color){
        face(mt,c,new float[][]{{x0,y0,z0},{x0,y1,z0},{x1,y1,z0},{x1,y0,z0}},0,0,-1,light,overlay,color);
        face(mt,c,new float[][]{{x1,y0,z1},{x1,y1,z1},{x0,y1,z1},{x0,y0,z1}},0,0,1,light,overlay,color);
        face(mt,c,new float[][]{{x0,y0,z1},{x0,y1,z1},{x0,y1,z0},{x0,y0,z0}},-1,0,0,light,overlay,color);
        face(mt,c,new float[][]{{x1,y0,z0},{x1,y1,z0},{x1,y1,z1},{x1,y0,z1}},1,0,0,light,overlay,color);
        face(mt,c,new float[][]{{x0,y1,z0},{x0,y1,z1},{x1,y1,z1},{x1,y1,z0}},0,1,0,light,overlay,color);
        face(mt,c,new float[][]{{x0,y0,z1},{x0,y0,z0},{x1,y0,z0},{x1,y0,z1}},0,-1,0,light,overlay,color);
    }
    /**
     * The default uv covers the whole texture, with (0,1) at the first vertex.
     */
    private static void face(class_4587 m, class_4588 c, float[][] q, float nx, float ny, float nz, int light, int overlay, int color) {
        face(m,c,q,new float[][]{{0,1},{0,0},{1,0},{1,1}},nx,ny,nz,light,overlay,color);
    }
    /**
     * Writes the four corners in order, transformed by the current pose and normal matrices. Each
     * local corner is then reported to LiveVisuals.
     */
    private static void face(class_4587 m, class_4588 c, float[][] q, float[][] uv, float nx, float ny, float nz, int light, int overlay, int color) {
        for(int i=0;i<4;i++) {
            c.method_22918(m.method_23760().method_23761(),q[i][0],q[i][1],q[i][2]).method_39415(color).method_22913(uv[i][0],uv[i][1]).method_22922(overlay).method_60803(light).method_60831(m.method_23760(),nx,ny,nz);
            LiveVisuals.nativeModelVertex(m,q[i][0],q[i][1],q[i][2]);
        }
    }
    /**
     * Turns the model about the block's centre by 180 minus the facing's horizontal angle. It
     * draws with age 0, so sin(0) leaves the head without hover.
     */
    public static class BlockRenderer implements class_827<DiscoveryBlock.Data> {
        public BlockRenderer(class_5614.class_5615 context) {}
        @Override
        public void method_3569(DiscoveryBlock.Data data, float delta, class_4587 m, class_4597 p, int light, int overlay){
            m.method_22903();
            m.method_22904(.5,0,.5);
            m.method_22907(class_7833.field_40716.rotationDegrees(180-data.method_11010().method_11654(DiscoveryBlock.FACING).method_10144()));
            m.method_22904(-.5,0,-.5);
            if(data.discovery!=null){
                // The key joins "b:" with the block position packed into a long, giving each
                // placed block its own live state. endModel sits in finally so a failed draw still
                // closes the model.
                LiveVisuals.beginModel(data.discovery,"b:"+data.method_11016().method_10063(),class_1799.field_8037,null,data.method_11016().method_46558(),data.scriptState,m,p,delta);
                try{DiscoveryRenderer.render(data.discovery,m,p,light,overlay,0);}finally{LiveVisuals.endModel();}
            }
            m.method_22909();
        }
    }
    /**
     * The constructor sets the shadow radius to .35.
     */
    public static class RobotRenderer extends class_897<RobotEntity> {
        public RobotRenderer(class_5617.class_5618 context) { super(context); field_4673=.35f; }
        @Override
        protected void method_3926(RobotEntity e, class_2561 t, class_4587 m, class_4597 p, int light, float delta){
            float scale=Math.min(1,60f/Math.max(1,method_3932().method_27525(t)));
            var pos=e.method_56072().method_55675(class_9064.field_47745,0,e.method_36454());
            if(pos==null)return;
            m.method_22903();
            m.method_22904(pos.field_1352*(1-scale),(pos.field_1351+.5)*(1-scale),pos.field_1350*(1-scale));
            m.method_22905(scale,scale,scale);
            super.method_3926(e,t,m,p,light,delta);
            m.method_22909();
        }
        @Override
        public class_2960 method_3931(RobotEntity e) { Discovery d=e.discovery(); return d==null?class_2960.method_60656("textures/block/iron_block.png"):ArtCache.texture(d,true); }
        @Override
        public void method_3936(RobotEntity e, float yaw, float delta, class_4587 m, class_4597 p, int light) {
            Discovery d=e.discovery();
            if(d!=null){
                m.method_22903();
                m.method_22907(class_7833.field_40716.rotationDegrees(180-yaw));
                float scale=e.modelScale();
                m.method_22905(scale,scale,scale);
                m.method_22904(-.5,0,-.5);
                LiveVisuals.beginModel(d,"e:"+e.method_5628(),class_1799.field_8037,e,e.method_19538(),e.scriptState,m,p,delta);
                try{
                    if(!LiveVisuals.drewOwnModel()){
                        if(d.art()!=null)parts(d,m,p,light,class_4608.method_23624(0,e.field_6235>0||e.field_6213>0),e.field_6012+delta,e.field_42108.method_48572(delta),e.field_42108.method_48570(delta));
                        else robot(d,m,p,light,class_4608.method_23624(0,e.field_6235>0||e.field_6213>0),e.field_6012+delta);
                    }
                }finally{LiveVisuals.endModel();m.method_22909();}
            }
            // The base renderer still runs afterwards, so the label logic above applies.
            super.method_3936(e,yaw,delta,m,p,light);
        }
    }
}
