/*
 * Checks the item-id rules of GamemodeDetectionService: which kit mode a list of inventory item
 * ids implies, how the ids are cleaned, and how menu icon ids map to modes.
 */
package com.ixtavia.client.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixtavia.client.model.GameMode;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class GamemodeDetectionServiceTest {
    private static GameMode kit(String... ids) {
        // Arrays.asList rather than List.of, so null entries can be passed.
        return GamemodeDetectionService.detectKitModeFromItemIds(Arrays.asList(ids));
    }

    @Test
    void kitPriorities() {
        // The mace decides over every other item present; one netherite sword with an experience
        // bottle gives NETH_OP and two give SMP; the water bucket makes UHC where potion and beef
        // alone give POT.
        assertEquals(GameMode.MACE, kit("minecraft:netherite_sword", "minecraft:water_bucket",
            "minecraft:splash_potion", "minecraft:cooked_beef", "minecraft:mace"));
        assertEquals(GameMode.NETH_OP, kit("minecraft:netherite_sword", "minecraft:experience_bottle"));
        assertEquals(GameMode.SMP, kit("minecraft:netherite_sword", "minecraft:netherite_sword", "minecraft:experience_bottle"));
        assertEquals(GameMode.UHC, kit("minecraft:water_bucket", "minecraft:splash_potion", "minecraft:cooked_beef"));
        assertEquals(GameMode.POT, kit("minecraft:splash_potion", "minecraft:cooked_beef"));
    }

    @Test
    void axeNeedsAllFiveItems() {
        // Axe, sword, bow, crossbow and shield are all needed; without the crossbow the result is
        // UNKNOWN.
        assertEquals(GameMode.AXE, kit("minecraft:diamond_axe", "minecraft:diamond_sword", "minecraft:bow",
            "minecraft:crossbow", "minecraft:shield"));
        assertEquals(GameMode.UNKNOWN, kit("minecraft:diamond_axe", "minecraft:diamond_sword", "minecraft:bow",
            "minecraft:shield"));
    }

    @Test
    void swordOnlyKit() {
        // A sword with armour alone is SWORD, while adding a shield gives UNKNOWN.
        assertEquals(GameMode.SWORD, kit("minecraft:diamond_sword", "minecraft:diamond_helmet", "minecraft:iron_boots"));
        assertEquals(GameMode.UNKNOWN, kit("minecraft:diamond_sword", "minecraft:diamond_helmet", "minecraft:shield"));
    }

    @Test
    void idsAreNormalizedAndBlanksDropped() {
        // Ids are trimmed and matched without regard to case; empty, blank and null entries are
        // dropped, and a list with nothing left gives UNKNOWN.
        assertEquals(GameMode.SWORD, kit("  MINECRAFT:Diamond_Sword ", "", null, " "));
        assertEquals(GameMode.UNKNOWN, kit(" ", null));
        assertEquals(GameMode.UNKNOWN, GamemodeDetectionService.detectKitModeFromItemIds(List.of()));
    }

    @Test
    void menuIconMapping() {
        // Icon mapping ignores case; a written book maps to no mode but is still recognised by the
        // custom-book check.
        assertEquals(GameMode.MACE, GamemodeDetectionService.mapItemIdToMode("MINECRAFT:MACE"));
        assertEquals(GameMode.UNKNOWN, GamemodeDetectionService.mapItemIdToMode("minecraft:stone"));
        assertEquals(GameMode.UNKNOWN, GamemodeDetectionService.mapItemIdToMode("minecraft:written_book"));
        assertTrue(GamemodeDetectionService.isCustomBookItemId("Minecraft:Written_Book"));
    }
}
