/*
 * Checks the bundled entity profiles and the strict JSON profile parser. The bundled checks cover
 * a shape lookup for known vanilla types, an excluded type, and the paw fallback for an unknown
 * animal. refused parses a JSON string and returns the message of the IllegalArgumentException it
 * must throw, so each case pins the exact wording.
 */
package dev.selmetra.common;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

class ProfilesTest {

    @Test
    void bundledProfilesLoad() {
        assertTrue(BundledProfiles.types().contains("minecraft:player"));
        assertEquals(Track.Shape.HOOF, ShapeRules.vanilla("minecraft:cow", Track.Kind.ANIMAL));
        assertEquals(Track.Shape.BOOT, ShapeRules.vanilla("minecraft:player", Track.Kind.PLAYER));
        assertTrue(ShapeRules.excludes("minecraft:bat"));
        assertEquals(Track.Shape.PAW, ShapeRules.vanilla("example:unknown", Track.Kind.ANIMAL), "unknown animals fall back");
    }

    @Test
    void dataProfilesAreStrict() {
        assertEquals("Unknown fields: [schema, adult, colour]", refused("{\"schema\":1,\"adult\":{\"feet\":[]},\"colour\":1}"));
        // The schema must be the number 1; the string "1" is refused.
        assertEquals("Expected profile schema 1", refused("{\"schema\":\"1\"}"));
        assertEquals("Disabled entries cannot contain variants", refused("{\"schema\":1,\"enabled\":false,\"adult\":{\"feet\":[]}}"));
        String foot = "{\"width\":0.25,\"length\":0.25,\"side\":0.1,\"forward\":0,\"shape\":\"PAW\",\"phase\":true}";
        // A single foot with phase true leaves the other gait phase without contacts.
        assertEquals("Both gait phases must have contacts", refused("{\"schema\":1,\"adult\":{\"feet\":[" + foot + "]}}"));
        // A disabled entry with no variants parses and selects as disabled.
        assertTrue(ProfileJson.parse(JsonParser.parseString("{\"schema\":1,\"enabled\":false}")).select(false).disabled());
    }

    private static String refused(String json) {
        return assertThrows(IllegalArgumentException.class, () -> ProfileJson.parse(JsonParser.parseString(json))).getMessage();
    }
}
