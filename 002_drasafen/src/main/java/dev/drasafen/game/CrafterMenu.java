/*
 * Lays out the crafter screen: three crafter slots followed by the 36 player inventory slots, with
 * button clicks forwarded to CrafterEntity.combine. On the server, inventory and data are the
 * entity and its properties. The two-argument constructor builds its own three-slot inventory and
 * two-value data instead. status and phase read the data, and canDouble reads the separately
 * tracked batch value.
 */
package dev.drasafen.game;

import dev.drasafen.DrasaFen;

import net.minecraft.class_1263;
import net.minecraft.class_1277;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_3222;
import net.minecraft.class_3913;
import net.minecraft.class_3915;
import net.minecraft.class_3919;

public class CrafterMenu extends class_1703 {
	public final class_1263 inventory;
	private final class_3913 data;
	private final class_3915 batchAccess;

	/**
	 * Creates a fresh three-slot inventory and two-value data, so method_7604 rejects buttons here
	 * because inventory is not a CrafterEntity.
	 */
	public CrafterMenu(int id, class_1661 playerInventory) {
		this(id, playerInventory, new class_1277(3),
				new class_3919(2));
	}

	public CrafterMenu(int id, class_1661 playerInventory, class_1263 inventory,
			class_3913 data) {
		super(DrasaFen.MENU, id);
		this.inventory = inventory;
		this.data = data;
		method_17360(data);
		// Server side always reports 1; the client receives the synced value
		batchAccess = new class_3915() {
			private int value;

			@Override
			public int method_17407() {
				return playerInventory.field_7546 instanceof class_3222 ? 1 : value;
			}

			@Override
			public void method_17404(int value) {
				this.value = value;
			}
		};
		// Tracked alongside data so that canDouble can read the value on the client.
		method_17362(batchAccess);

		// Input slots 0 and 1 refuse both placing and taking while status is 1, matching the
		// entity's own checks.
		method_7621(new class_1735(inventory, 0, 38, 39) {
			@Override
			public boolean method_7680(class_1799 stack) {
				return status() != 1;
			}

			@Override
			public boolean method_7674(class_1657 player) {
				return status() != 1;
			}
		});
		method_7621(new class_1735(inventory, 1, 74, 39) {
			@Override
			public boolean method_7680(class_1799 stack) {
				return status() != 1;
			}

			@Override
			public boolean method_7674(class_1657 player) {
				return status() != 1;
			}
		});
		// The output slot accepts nothing. Taking a stack that Stacks.definition recognises
		// records it as discovered for a server player, with newWorld false.
		method_7621(new class_1735(inventory, 2, 132, 39) {
			@Override
			public boolean method_7680(class_1799 stack) {
				return false;
			}

			@Override
			public void method_7667(class_1657 p, class_1799 s) {
				super.method_7667(p, s);
				if (p instanceof class_3222 sp
						&& Stacks.definition(s) != null) {
					ResearchState.get(
							sp.method_37908().method_8503()).discovered(sp,
									Stacks.definition(s), false);
				}
			}
		});
		// Menu indices 3 to 29 map to player inventory 9 to 35, then 30 to 38 map to hotbar 0 to
		// 8.
		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 9; col++) {
				method_7621(new class_1735(playerInventory, col + row * 9 + 9, 8 + col * 18,
						105 + row * 18));
			}
		}
		for (int col = 0; col < 9; col++) {
			method_7621(new class_1735(playerInventory, col, 8 + col * 18, 163));
		}
	}

	public int status() {
		return data.method_17390(0);
	}

	public int phase() {
		return data.method_17390(1);
	}

	public boolean canDouble() {
		return batchAccess.method_17407() != 0;
	}

	/**
	 * Button 0 requests one output and button 1 requests two; other ids, non-server players,
	 * non-entity inventories or an unusable menu return false.
	 */
	@Override
	public boolean method_7604(class_1657 player, int id) {
		if ((id != 0 && id != 1)
				|| !(inventory instanceof CrafterEntity e)
				|| !(player instanceof class_3222 sp)
				|| !method_7597(player)) {
			return false;
		}
		e.combine(sp, id == 1 ? 2 : 1);
		return true;
	}

	@Override
	public class_1799 method_7601(class_1657 player, int index) {
		class_1735 slot = field_7761.get(index);
		// method_7674 keeps locked ingredient slots from being shift-moved while working.
		if (!slot.method_7681() || !slot.method_7674(player)) {
			return class_1799.field_8037;
		}
		class_1799 stack = slot.method_7677();
		class_1799 original = stack.method_7972();
		// From the crafter slots, stacks go into player slots 3 to 39, filling from the end. From
		// the player side they go only into ingredient slots 0 and 1, because the range ends at 2.
		if (index < 3) {
			if (!method_7616(stack, 3, 39, true)) {
				return class_1799.field_8037;
			}
		} else if (!method_7616(stack, 0, 2, false)) {
			return class_1799.field_8037;
		}
		if (stack.method_7960()) {
			slot.method_53512(class_1799.field_8037);
		} else {
			slot.method_7668();
		}
		slot.method_7667(player, original);
		return original;
	}

	@Override
	public boolean method_7597(class_1657 player) {
		return inventory.method_5443(player);
	}
}
