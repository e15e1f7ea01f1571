package dev.drasafen.game;

import dev.drasafen.core.Discovery;
import dev.drasafen.core.ItemTraits;
import dev.drasafen.core.MobTraits;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_2960;
import net.minecraft.class_6862;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

/**
 * Tests whether an entity matches an entity type id or a '#'-prefixed entity type tag. A robot
 * also matches through the vanilla entity type named by its discovery's mob traits, if that type
 * is registered.
 */
public final class EntityIdentity {
  /** @return whether the entity matches the given id or tag. */
  public static boolean matches(class_1297 entity, String idOrTag) {
    // Null, empty, or longer than 256 characters counts as no match.
    if (entity == null || idOrTag == null || idOrTag.isEmpty() || idOrTag.length() > 256)
      return false;
    boolean tag = idOrTag.charAt(0) == '#';
    class_2960 id = class_2960.method_12829(tag ? idOrTag.substring(1) : idOrTag);
    if (id == null) return false;
    class_6862<class_1299<?>> match =
        tag ? class_6862.method_40092(class_7924.field_41266, id) : null;
    // Without a '#' prefix, match is null and the type's registry id is compared. With it, tag
    // membership is tested.
    if (matchesType(entity.method_5864(), id, match)) return true;
    if (entity instanceof RobotEntity robot) {
      Discovery discovery = robot.discovery();
      ItemTraits traits = discovery == null ? null : discovery.traits();
      MobTraits mob = traits == null ? null : traits.mob();
      class_2960 native_ =
          mob == null || mob.nativeType() == null ? null : class_2960.method_12829(mob.nativeType());
      // The registry is checked before the lookup, so only a registered type is ever compared.
      if (native_ == null || !class_7923.field_41177.method_10250(native_)) return false;
      return matchesType(class_7923.field_41177.method_10223(native_), id, match);
    }
    return false;
  }

  private static boolean matchesType(
      class_1299<?> type, class_2960 id, class_6862<class_1299<?>> tag) {
    return tag == null
        ? id.equals(class_7923.field_41177.method_10221(type))
        : type.method_40124().method_40220(tag);
  }

  private EntityIdentity() {}
}
