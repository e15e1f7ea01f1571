// Stand-in for Minecraft's advancement (class_161): not the real game class; its parent, display and criteria names.
package net.minecraft;

import java.util.Optional;
import java.util.Set;

/**
 * Only the parent, the display and the criterion names are kept; the game's record also has
 * rewards and requirements.
 */
public record class_161(Optional<class_2960> comp_1912, Optional<class_185> comp_1913, Set<String> criteria) {
}
