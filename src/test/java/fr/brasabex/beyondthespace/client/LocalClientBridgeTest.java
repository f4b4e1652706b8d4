/*
 * Feeds launch states to LocalClientBridge after StandinClient.start and enterWorld have set up a
 * client, a world in dimension 0 and a player, then inspects the bridge's launches map, keyed by
 * launch id. The setup has to come before any state arrives. A second enterWorld checks that
 * changing worlds clears the map.
 */
package fr.brasabex.beyondthespace.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import fr.brasabex.beyondthespace.api.AttackId;
import fr.brasabex.beyondthespace.api.BlockTarget;
import fr.brasabex.beyondthespace.api.LaunchPhase;
import fr.brasabex.beyondthespace.api.LaunchState;

import java.util.UUID;

import net.minecraft.client.StandinClient;
import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.client.multiplayer.WorldClient;

import org.junit.Test;

public class LocalClientBridgeTest {
    private static final UUID A = new UUID(1, 1), B = new UUID(2, 2), C = new UUID(3, 3);

    private static LaunchState state(UUID id, int dimension, LaunchPhase phase) {
        return new LaunchState(id, AttackId.BLACKHOLE, dimension, new BlockTarget(0, 64, 0), 7L, 0L, phase);
    }

    private static void enterWorld() {
        WorldClient world = new WorldClient(0);
        StandinClient.setWorld(world, new EntityPlayerSP(world, "Player"));
    }

    @Test
    public void statesAreKeptPerLaunchStaleOnesIgnoredAndCompleteDropsTheLaunch() {
        StandinClient.start(854, 480);
        enterWorld();
        LocalClientBridge bridge = new LocalClientBridge();
        bridge.onLaunchState(state(A, 0, LaunchPhase.IMPACT));
        // The earlier ASCENT phase leaves the stored IMPACT state in place, while a later state
        // with the same phase replaces it (assertSame).
        bridge.onLaunchState(state(A, 0, LaunchPhase.ASCENT));
        assertEquals(LaunchPhase.IMPACT, bridge.launches.get(A).getPhase());
        LaunchState again = state(A, 0, LaunchPhase.IMPACT);
        bridge.onLaunchState(again);
        assertSame(again, bridge.launches.get(A));

        bridge.onLaunchState(state(B, 0, LaunchPhase.MARKING));
        // B's FIRING state in dimension 1 is ignored, although FIRING follows MARKING.
        bridge.onLaunchState(state(B, 1, LaunchPhase.FIRING));
        assertEquals(LaunchPhase.MARKING, bridge.launches.get(B).getPhase());

        // COMPLETE removes A instead of storing it, which leaves only B.
        bridge.onLaunchState(state(A, 0, LaunchPhase.COMPLETE));
        assertFalse(bridge.launches.containsKey(A));
        assertEquals(1, bridge.launches.size());

        // A new world forgets the launches of the old one.
        enterWorld();
        // Only C is present, so entering a new world dropped B.
        bridge.onLaunchState(state(C, 0, LaunchPhase.CHARGING));
        assertEquals(1, bridge.launches.size());
        assertEquals(LaunchPhase.CHARGING, bridge.launches.get(C).getPhase());
    }
}
