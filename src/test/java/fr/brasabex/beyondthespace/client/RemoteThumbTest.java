/*
 * Drives RemoteThumb in 0.02-second steps and checks where its tip settles: over a hovered key at
 * HOVER above its top, then, with no hover on side -1, at the mirrored rest x and height REST.
 */
package fr.brasabex.beyondthespace.client;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RemoteThumbTest {

    private static void run(RemoteThumb thumb, double seconds){
        // One second gives Math.round(1 / 0.02) = 50 updates.
        for(long k = Math.round(seconds / 0.02); k > 0; k--) thumb.update(0.02);
    }

    @Test
    public void hoverMovesTheTipOverTheKeyAndSideMirrorsTheRest(){
        RemoteThumb thumb = new RemoteThumb();
        double rest = thumb.tip()[0];
        thumb.hover(RemoteKey.RAILGUN);
        run(thumb, 1);
        double[] tip = thumb.tip();
        assertEquals(RemoteKey.RAILGUN.x, tip[0], 1e-3);
        assertEquals(RemoteKey.RAILGUN.y, tip[1], 1e-3);
        assertEquals(RemoteKey.RAILGUN.top(0) + RemoteThumb.HOVER, tip[2], 1e-3);
        thumb.hover(null);
        thumb.side(-1);
        run(thumb, 1);
        assertEquals(-rest, thumb.tip()[0], 1e-3);
        assertEquals(RemoteThumb.REST, thumb.tip()[2], 1e-3);
    }
}
