/*
 * Shows a paged, searchable journal of discoveries: a list on the left, details of the selected
 * entry on the right, or a discovery history in place of both. Server replies arrive through
 * accept, favorites and lineage, which replace the shared data, discoveries, selection and lineage
 * state that the render, scroll and click handlers read. Every list change goes out through
 * request, which encodes the search text, category and favorites filter together with a page
 * number. Per-entry actions (favorite, lineage, take) are sent as network requests, and their
 * results come back through the same entry points.
 */
package dev.drasafen.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import dev.drasafen.core.Discovery;
import dev.drasafen.core.DiscoveryCodec;
import dev.drasafen.game.Network;
import dev.drasafen.game.Stacks;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;

public class JournalScreen extends class_437 {
	/**
	 * Latest server snapshot; the code reads the page, discoveries, favorites, known, creative,
	 * seen and hasNext keys from it.
	 */
	private JsonObject data;
	/**
	 * listOffset is the index of the first visible list row; detailScroll is a pixel offset shared
	 * by the detail pane and the history view.
	 */
	private List<Discovery> discoveries = List.of(); private Discovery selected; private int left, top, w, h, page, category, listOffset, detailScroll;
	/**
	 * Indexed in step with familyNames by category; the empty first entry sends no category
	 * filter, labelled All.
	 */
	private final String[] categories = {"","material","food","weapon","tool","block","robot","armor","consumable","device"};
	private final String[] familyNames = {"All","Materials","Food","Weapons","Tools","Blocks","Entities","Armor","Consumables","Devices"};
	private boolean favorites = false;
	/**
	 * pending holds the wall-clock millisecond deadline for a delayed search request, with 0
	 * meaning none is waiting.
	 */
	private String searchValue = ""; private long pending = 0; private List<String> lineage = List.of();
	private class_4185 star, origin, take;
	public JournalScreen(JsonObject data) { super(class_2561.method_43470("Discoveries")); accept(data); }
	/**
	 * Entries arrive either as codec strings or as JSON objects. The selection is kept when an
	 * entry with the same id is still present, otherwise it falls to the first entry or null, and
	 * the list scroll goes back to the top.
	 */
	public void accept(JsonObject d){data=d;page=d.get("page").getAsInt();List<Discovery>ds=new ArrayList<>();for(JsonElement e:d.getAsJsonArray("discoveries"))ds.add(e.isJsonPrimitive()?DiscoveryCodec.decode(e.getAsString()):Discovery.JSON.fromJson(e,Discovery.class));discoveries=ds;listOffset=0;if(selected!=null&&!ds.stream().noneMatch(x->x.id().equals(selected.id())))selected=ds.stream().filter(x->x.id().equals(selected.id())).findFirst().orElse(null);else selected=ds.isEmpty()?null:ds.getFirst();updateStar();}
	/**
	 * When the favorites filter is on, page 0 is requested again so that removed favorites leave
	 * the list.
	 */
	public void favorites(JsonArray values){data.add("favorites",values);updateStar();if(favorites)request(0);}
	/**
	 * The star shows filled or hollow depending on whether the selected id is in the favorites
	 * array, so data must carry that array once the buttons exist. Take is only enabled for ids
	 * listed under known.
	 */
	private void updateStar(){if(star!=null){boolean on=selected!=null&&data.getAsJsonArray("favorites").contains(new JsonPrimitive(selected.id()));star.method_25355(class_2561.method_43470(on?"\u2605":"\u2606"));star.field_22763=selected!=null;}if(take!=null){take.field_22763=selected!=null&&data.has("known")&&data.getAsJsonArray("known").contains(new JsonPrimitive(selected.id()));visibility();}}
	/**
	 * Each entry needs a name and at least two parents, and becomes one line such as "X = A + B".
	 */
	public void lineage(JsonArray entries){List<String>lines=new ArrayList<>();for(JsonElement e:entries){JsonObject o=e.getAsJsonObject();JsonArray p=o.getAsJsonArray("parents");lines.add(o.get("name").getAsString()+" = "+Stacks.ingredientName(Discovery.JSON.fromJson(p.get(0),Discovery.Ingredient.class))+" + "+Stacks.ingredientName(Discovery.JSON.fromJson(p.get(1),Discovery.Ingredient.class)));}lineage=lines;detailScroll=0;}
	/**
	 * The query is search|category with |favorites appended, e.g. "iron|food|favorites" for
	 * category 2 with the filter on.
	 */
	private void request(int p){InfiniteClient.requestBook(searchValue+"|"+categories[category]+(favorites?"|favorites":""),p);}
	private void action(String kind,String id){ClientPlayNetworking.send(new Network.Request(kind,id,0));}
	/**
	 * Registers a button 20 pixels high and returns it so the caller can keep star, origin and
	 * take for later updates.
	 */
	private class_4185 button(String label,int x,int y,int width,class_4185.class_4241 action){return method_37063(class_4185.method_46430(class_2561.method_43470(label),action).method_46434(x,y,width,20).method_46431());}
	/**
	 * The panel is capped at 530x336 and centred with at least 6 pixels of margin; a 400-wide
	 * window gives w=388 and left=6. Typing sets a 350 ms deadline instead of requesting at once.
	 * Category cycles modulo 10. The page arrows only request pages in range. Because the widgets
	 * are rebuilt here, visibility and updateStar must run last to restyle the new star and take
	 * buttons.
	 */
	@Override protected void method_25426(){w=Math.min(530,field_22789-12);h=Math.min(336,field_22790-12);left=(field_22789-w)/2;top=(field_22790-h)/2;class_342 search=new class_342(field_22793,left+12,top+27,w-24,18,class_2561.method_43470("Search discoveries"));search.method_47404(class_2561.method_43470("Search discoveries…"));search.method_1880(64);search.method_1852(searchValue);search.method_1863(s->{searchValue=s;lineage=List.of();detailScroll=0;pending=System.currentTimeMillis()+350;});method_37063(search);int tw=(w-26)/2;button(familyNames[category],left+12,top+49,tw,b->{category=(category+1)%categories.length;b.method_25355(class_2561.method_43470(familyNames[category]));request(0);});button(favorites?"Favorites only":"Favorites",left+14+tw,top+49,tw,b->{favorites=!favorites;b.method_25355(class_2561.method_43470(favorites?"Favorites only":"Favorites"));request(0);});button("‹",left+12,top+h-29,22,b->{if(page>0)request(page-1);});button("›",left+67,top+h-29,22,b->{if(data.get("hasNext").getAsBoolean())request(page+1);});star=button("★",left+96,top+h-29,24,b->{if(selected!=null)action("favorite",selected.id());});origin=button("History",left+124,top+h-29,Math.min(73,w-197),b->{if(selected!=null){lineage=List.of();action("lineage",selected.id());}});take=button("Take",left+205,top+h-29,60,b->{if(selected!=null)action("take",selected.id());});button("Done",left+w-67,top+h-29,55,b->method_25419());visibility();updateStar();}
	/**
	 * Take is only shown when the snapshot's creative flag is true.
	 */
	private void visibility(){if(take!=null)take.field_22764=data.has("creative")&&data.get("creative").getAsBoolean();}
	/**
	 * Sends the delayed search once its deadline passes, clearing pending first so it fires only
	 * once.
	 */
	@Override public void method_25393(){if(pending>0&&System.currentTimeMillis()>=pending){pending=0;request(0);}}
	@Override public boolean method_25421(){return false;}

	/**
	 * Left empty so the background is drawn only by the explicit call at the start of the render
	 * method.
	 */
	@Override public void method_25420(class_332 g,int mx,int my,float dt){}
	/**
	 * Draws a bevelled panel: a dark 1-pixel border, grey fill, white 2-pixel highlight along the
	 * top and left, and a dark grey shadow along the bottom and right.
	 */
	private static void panel(class_332 g,int x,int y,int w,int h){g.method_25294(x-1,y-1,x+w+1,y+h+1,0xff101010);g.method_25294(x,y,x+w,y+h,0xffc6c6c6);g.method_25294(x,y,x+w-2,y+2,0xffffffff);g.method_25294(x,y,x+2,y+h-2,0xffffffff);g.method_25294(x+w-2,y+2,x+w,y+h,0xff555555);g.method_25294(x+2,y+h-2,x+w,y+h,0xff555555);}
	/**
	 * Rows are 31 pixels apart (28 tall plus a gap). With h=336 the content band is 224 pixels,
	 * giving 7 visible rows, and there is never less than 1 row.
	 */
	private int contentTop(){return top+76;} private int contentBottom(){return top+h-36;} private int split(){return left+w*43/100;} private int visibleRows(){return Math.max(1,(contentBottom()-contentTop())/31);}
	@Override public void method_25394(class_332 g,int mx,int my,float dt){super.method_25420(g,mx,my,dt);panel(g,left,top,w,h);
		g.method_51439(field_22793,field_22785,left+12,top+11,0xff404040,false);String n=data.get("seen").getAsInt()+" discoveries";g.method_51433(field_22793,n,left+w-12-field_22793.method_1727(n),top+11,0xff626262,false);
		// Clips drawing to the content band; the clip is removed right after the content, before
		// the page number and widgets are drawn.
		g.method_44379(left+10,contentTop(),left+w-10,contentBottom());
		// A non-empty lineage takes over the whole band. Otherwise rows from listOffset are drawn,
		// with names trimmed to the column. The detail pane chains wrapped so that each block
		// starts below the previous one, and it expects the selection to have two parents.
		if(!lineage.isEmpty()){int y=contentTop()+4-detailScroll;g.method_51433(field_22793,"Discovery history",left+16,y,0xff404040,false);y+=18;for(String line:lineage)y=wrapped(g,line,left+16,y,w-32,0xff454047,11)+12;}else{int split=split();if(discoveries.isEmpty())wrapped(g,"Nothing here yet. Combine two ingredients in the crafter or change your search.",left+17,contentTop()+12,split-left-30,0xff606060,11);for(int i=listOffset;i<Math.min(discoveries.size(),listOffset+visibleRows());i++){Discovery d=discoveries.get(i);int y=contentTop()+(i-listOffset)*31;boolean sel=selected!=null&&selected.id().equals(d.id());g.method_25294(left+12,y,split-4,y+28,sel?0xff8b8b8b:0xffb0b0b0);if(sel){g.method_25294(left+12,y,split-4,y+1,0xffffffff);g.method_25294(left+12,y,left+13,y+28,0xffffffff);}g.method_51427(Stacks.create(d),left+17,y+5);g.method_51433(field_22793,field_22793.method_27523(d.readableName(),split-left-49),left+38,y+5,sel?0xffffffff:0xff303030,false);g.method_51433(field_22793,Stacks.familyName(d.family())+" · "+d.depth(),left+38,y+17,sel?0xffe0e0e0:0xff656565,false);}if(selected!=null){int x=split+10,y=contentTop()+3-detailScroll,max=left+w-14-x;g.method_51427(Stacks.create(selected),x,y);y=wrapped(g,selected.readableName(),x+22,y+3,max-22,0xff303030,11)+14;for(String s:selected.behavior())y=wrapped(g,s,x,y,max,0xff494949,11)+6;if(selected.connection()!=null)y=wrapped(g,selected.connection(),x,y+3,max,0xff68614f,11)+10;wrapped(g,Stacks.ingredientName(selected.parents().get(0))+" + "+Stacks.ingredientName(selected.parents().get(1)),x,y,max,0xff676767,11);}}
		// Page numbers are shown 1-based.
		g.method_44380();g.method_25300(field_22793,String.valueOf(page+1),left+50,top+h-23,0xffffffff);super.method_25394(g,mx,my,dt);}
	/**
	 * Wraps the text to at least 20 pixels wide and returns the y position below the last line,
	 * which callers use to stack blocks.
	 */
	private int wrapped(class_332 g,String s,int x,int y,int max,int color,int lh){for(class_5481 line:field_22793.method_1728(class_2561.method_43470(s),Math.max(20,max))){g.method_51430(field_22793,line,x,y,color,false);y+=lh;}return y;}
	/**
	 * Over the list, each notch scrolls one row, clamped to [0, size-visibleRows]; with 10 entries
	 * and 7 rows that is 0..3. Elsewhere in the band, a notch scrolls 18 pixels within 0..480.
	 */
	@Override public boolean method_25401(double mx,double my,double horizontal,double amount){if(my>=contentTop()&&my<contentBottom()){if(lineage.isEmpty()&&mx<split())listOffset=Math.clamp(listOffset-(int)Math.signum(amount),0,Math.max(0,discoveries.size()-visibleRows()));else detailScroll=Math.clamp(detailScroll-(int)(amount*18),0,480);return true;}return super.method_25401(mx,my,horizontal,amount);}
	/**
	 * The row is found from the y offset divided by 31, so a click 65 pixels below contentTop
	 * selects listOffset+2. Clicks past the last entry fall through.
	 */
	@Override public boolean method_25402(double mx,double my,int button){if(mx>=left+12&&mx<split()-4&&my>=contentTop()&&my<contentBottom()){int i=listOffset+(int)(my-contentTop())/31;if(i<discoveries.size()){selected=discoveries.get(i);lineage=List.of();detailScroll=0;updateStar();return true;}}return super.method_25402(mx,my,button);}
}
