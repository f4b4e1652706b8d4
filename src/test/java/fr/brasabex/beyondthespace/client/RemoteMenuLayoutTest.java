/*
 * Checks the hit tests of RemoteMenuLayout on both sides. Canvas points go to the screen through
 * project, and remote-local points through projectRemote; the test then asks which card, key,
 * briefing or close box lies there. open calls side, update and poseRemote in that order, and the
 * checks rely on that setup. Another test checks that unproject and unprojectRemote undo the
 * projections, and that an edge-on view misses every target.
 */
package fr.brasabex.beyondthespace.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RemoteMenuLayoutTest {
    /**
     * One zero per row, so every card is tested with no hover amount.
     */
    private static final float[] HOVER = new float[RemoteMenuLayout.ROWS];

    /** The menu fully open on a 427x240 screen, leaning a little. */
    private static RemoteMenuLayout open(int side) {
        RemoteMenuLayout layout = new RemoteMenuLayout();
        layout.side(side);
        layout.update(427, 240, layout.yaw(1, 0.3), 4, 1, 0, 0);
        layout.poseRemote(0.3, 0.2, 0);
        return layout;
    }

    @Test
    public void cardsAreHitAtTheirCentreOnlyOnceRevealed() {
        for (int side : new int[]{1, -1}) {
            RemoteMenuLayout layout = open(side);
            for (int row = 0; row < RemoteMenuLayout.ROWS; row++) {
                // The card centre lies at cardX + CARD_WIDTH / 2 and cardY + 20. It hits its row
                // at OPEN_SECONDS but not 0.01 before, so cards can only be chosen once fully
                // revealed.
                double[] centre = layout.project(layout.cardX(1, row, 0) + RemoteMenuLayout.CARD_WIDTH / 2, RemoteMenuLayout.cardY(row) + 20);
                assertEquals(row, layout.rowAt(centre[0], centre[1], RemoteMenuLayout.OPEN_SECONDS, HOVER));
                assertEquals(-1, layout.rowAt(centre[0], centre[1], RemoteMenuLayout.OPEN_SECONDS - 0.01, HOVER));
            }
            // The gap of 6 between two cards belongs to neither.
            double[] gap = layout.project(layout.cardX(1, 0, 0) + 100, RemoteMenuLayout.cardY(1) - 3);
            assertEquals(-1, layout.rowAt(gap[0], gap[1], 1, HOVER));
        }
    }

    @Test
    public void keysOfTheRemoteAreHitOnTheirTops() {
        RemoteMenuLayout layout = open(1);
        for (RemoteKey key : RemoteKey.KEYS) {
            // Projecting each key's top face picks that key. The point (4, -9) at height 1.62 hits
            // none.
            double[] top = layout.projectRemote(key.x, key.y, key.top(0));
            assertEquals(key, layout.keyAt(top[0], top[1]));
        }
        double[] off = layout.projectRemote(4, -9, 1.62);
        assertNull(layout.keyAt(off[0], off[1]));
        // Unprojecting at the same height 1.62 recovers the local point to within 1e-9.
        double[] back = layout.unprojectRemote(layout.projectRemote(0.4, -2.1, 1.62)[0], layout.projectRemote(0.4, -2.1, 1.62)[1], 1.62);
        assertEquals(0.4, back[0], 1e-9);
        assertEquals(-2.1, back[1], 1e-9);
    }

    @Test
    public void briefingFollowsThePanelWhileTheCloseBoxStays() {
        for (int side : new int[]{1, -1}) {
            RemoteMenuLayout layout = open(side);
            // The briefing area moves with panelShift while the close box stays at (306, -160).
            // With side 1 the unshifted point misses the briefing, so the shift is nonzero there.
            double[] brief = layout.project(48 + layout.panelShift() + 126, 99);
            double[] close = layout.project(306, -160);
            assertTrue(layout.briefingAt(brief[0], brief[1]));
            assertFalse(layout.closeAt(brief[0], brief[1]));
            assertTrue(layout.closeAt(close[0], close[1]));
        }
        double[] unshifted = open(1).project(48 + 126, 99);
        assertFalse(open(1).briefingAt(unshifted[0], unshifted[1]));
    }

    @Test
    public void unprojectInvertsProjectAndEdgeOnMisses() {
        RemoteMenuLayout layout = open(1);
        double[] screen = layout.project(-120, 75);
        double[] back = layout.unproject(screen[0], screen[1]);
        assertEquals(-120, back[0], 1e-9);
        assertEquals(75, back[1], 1e-9);
        // Turned 90 degrees, the ray through the screen centre runs along the canvas.
        layout.update(427, 240, 90, 0, 1, 0, 0);
        // At 90 degrees unproject gives NaN, and rowAt and closeAt report a miss.
        assertTrue(Double.isNaN(layout.unproject(213.5, 100)[0]));
        assertEquals(-1, layout.rowAt(213.5, 100, 1, HOVER));
        assertFalse(layout.closeAt(213.5, 100));
    }
}
