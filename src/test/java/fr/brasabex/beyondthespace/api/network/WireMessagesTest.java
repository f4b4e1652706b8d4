/*
 * Round-trips every network message used here through a Netty buffer: bytes encodes a message with
 * toBytes into a fresh unpooled buffer, and read decodes it with fromBytes into an empty instance.
 * read also requires that no byte is left over, so each decoder must consume exactly what its
 * encoder wrote. Launch states are compared field by field. Expected buffer sizes pin the length
 * of the state packets, with and without a deployment. The last test corrupts single bytes or
 * shortens packets and requires that decoding throws.
 */
package fr.brasabex.beyondthespace.api.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import fr.brasabex.beyondthespace.api.AttackId;
import fr.brasabex.beyondthespace.api.BlockTarget;
import fr.brasabex.beyondthespace.api.CarrierShot;
import fr.brasabex.beyondthespace.api.LaunchPhase;
import fr.brasabex.beyondthespace.api.LaunchRequest;
import fr.brasabex.beyondthespace.api.LaunchState;
import fr.brasabex.beyondthespace.api.SelectionRequest;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.UUID;

import net.minecraftforge.fml.common.network.simpleimpl.IMessage;

import org.junit.Test;

public class WireMessagesTest {
    /**
     * Both halves are nonzero and differ, so a decoder that swapped or dropped one of the two
     * longs would give a different UUID.
     */
    private static final UUID ID = new UUID(0x0123456789abcdefL, 0xfedcba9876543210L);

    private static ByteBuf bytes(IMessage message) {
        ByteBuf buf = Unpooled.buffer();
        message.toBytes(buf);
        return buf;
    }

    /**
     * Decodes into the given empty instance and returns it so that callers can chain a getter. The
     * readableBytes check fails the test when fromBytes stops early, which catches decoders that
     * skip trailing fields.
     */
    private static <M extends IMessage> M read(M empty, ByteBuf buf) {
        empty.fromBytes(buf);
        assertEquals(0, buf.readableBytes());
        return empty;
    }

    /**
     * Compares each getter, and both block targets through assertTarget, so the outcome never
     * depends on whether LaunchState or BlockTarget define equals.
     */
    private static void assertState(LaunchState expected, LaunchState actual) {
        assertEquals(expected.getLaunchId(), actual.getLaunchId());
        assertEquals(expected.getAttack(), actual.getAttack());
        assertEquals(expected.getDimension(), actual.getDimension());
        assertTarget(expected.getTarget(), actual.getTarget());
        assertTarget(expected.getDeployment(), actual.getDeployment());
        assertEquals(expected.getSeed(), actual.getSeed());
        assertEquals(expected.getStartTick(), actual.getStartTick());
        assertEquals(expected.getPhase(), actual.getPhase());
    }

    private static void assertTarget(BlockTarget expected, BlockTarget actual) {
        assertEquals(expected.getX(), actual.getX());
        assertEquals(expected.getY(), actual.getY());
        assertEquals(expected.getZ(), actual.getZ());
    }

    @Test
    public void requestsRoundTrip() {
        assertEquals(AttackId.SUPERNOVA, read(new SelectionRequestMessage(),
                bytes(new SelectionRequestMessage(new SelectionRequest(AttackId.SUPERNOVA)))).getRequest().getAttack());
        assertEquals(AttackId.BLACKHOLE, read(new SelectionStateMessage(),
                bytes(new SelectionStateMessage(AttackId.BLACKHOLE))).getAttack());
        // Dimension -1 and coordinates -30000000 and 29999999 check that negative and very large
        // ints survive encoding.
        LaunchRequest request = read(new LaunchRequestMessage(), bytes(new LaunchRequestMessage(
                new LaunchRequest(AttackId.KINETIC_RAIN, -1, new BlockTarget(-30000000, 64, 29999999))))).getRequest();
        assertEquals(AttackId.KINETIC_RAIN, request.getAttack());
        assertEquals(-1, request.getDimension());
        assertTarget(new BlockTarget(-30000000, 64, 29999999), request.getTarget());
    }

    @Test
    public void statesRoundTripWithAndWithoutDeployment() {
        LaunchState plain = new LaunchState(ID, AttackId.RAILGUN, 0, new BlockTarget(1, 2, 3),
                new BlockTarget(9, 9, 9), 42L, 100L, LaunchPhase.IMPACT);
        ByteBuf buf = bytes(new LaunchStateMessage(plain));
        // The terms add up to 51 bytes, which leaves no room for the (9, 9, 9) deployment, so
        // LaunchStateMessage drops it and the reader falls back to the target.
        assertEquals(1 + 16 + 1 + 4 + 12 + 8 + 8 + 1, buf.readableBytes());
        LaunchState read = read(new LaunchStateMessage(), buf).getState();
        // Without a deployment on the wire, the deployment is the target.
        assertTarget(plain.getTarget(), read.getDeployment());

        LaunchState carrier = new LaunchState(ID, AttackId.CARRIER_GUNNERY, 7, new BlockTarget(-5, 70, 8),
                new BlockTarget(-100, 240, 300), -3L, 0L, LaunchPhase.AFTERMATH);
        buf = bytes(new PresentationStateMessage(carrier));
        // Twelve more bytes, 63 in all, carry the deployment's three ints. The full state,
        // including the negative seed -3, must come back unchanged.
        assertEquals(1 + 16 + 1 + 4 + 12 + 8 + 8 + 1 + 12, buf.readableBytes());
        assertState(carrier, read(new PresentationStateMessage(), buf).getState());
    }

    @Test
    public void carrierMessagesRoundTrip() {
        CarrierControlMessage control = read(new CarrierControlMessage(),
                bytes(new CarrierControlMessage(ID, CarrierControlMessage.AIM, -720.5F, 45.25F)));
        assertEquals(ID, control.launchId);
        assertEquals(CarrierControlMessage.AIM, control.action);
        // A yaw of -720.5 lies beyond one turn and the delta is 0, so the angles must be neither
        // wrapped nor rounded.
        assertEquals(-720.5F, control.yaw, 0F);
        assertEquals(45.25F, control.pitch, 0F);

        CarrierShot shot = new CarrierShot(ID, -1, 4, 1, CarrierShot.AIR, 10L, 12L, 40L,
                1.5, 250.0, -3.25, 100.0, 64.0, -200.0);
        // Only a sample of fields is checked: the signed dimension and z values, the kind, the
        // battery, the barrel and the two later times.
        CarrierShot back = read(new CarrierShotMessage(), bytes(new CarrierShotMessage(shot))).shot;
        assertEquals(ID, back.launchId);
        assertEquals(-1, back.dimension);
        assertEquals(4, back.battery);
        assertEquals(1, back.barrel);
        assertEquals(CarrierShot.AIR, back.kind);
        assertEquals(12L, back.fire);
        assertEquals(40L, back.impact);
        assertEquals(-3.25, back.z, 0.0);
        assertEquals(-200.0, back.hitZ, 0.0);

        CarrierAimMessage aim = read(new CarrierAimMessage(), bytes(new CarrierAimMessage(ID, true, 1.0, 2.0, 3.0)));
        assertTrue(aim.valid);
        assertEquals(3.0, aim.z, 0.0);
    }

    @Test
    public void malformedPacketsAreRejected() {
        // Wrong length: one byte too many.
        ByteBuf longer = bytes(new SelectionStateMessage(AttackId.RAILGUN)).writeByte(0);
        // Length and id errors in these messages must raise IllegalArgumentException, while the
        // carrier messages below must raise Netty's DecoderException.
        assertThrows(IllegalArgumentException.class, () -> new SelectionStateMessage().fromBytes(longer));
        // Wrong header byte.
        ByteBuf header = bytes(new LaunchRequestMessage(new LaunchRequest(AttackId.RAILGUN, 0, new BlockTarget(0, 0, 0))));
        header.setByte(0, 2);
        assertThrows(IllegalArgumentException.class, () -> new LaunchRequestMessage().fromBytes(header));
        // Unknown attack id.
        ByteBuf attack = bytes(new SelectionRequestMessage(new SelectionRequest(AttackId.RAILGUN)));
        // Byte 1 of SelectionRequestMessage holds the attack id, and 3 must not decode as an
        // attack.
        attack.setByte(1, 3);
        assertThrows(IllegalArgumentException.class, () -> new SelectionRequestMessage().fromBytes(attack));
        // Unknown phase id (last byte of a state without deployment).
        ByteBuf phase = bytes(new LaunchStateMessage(new LaunchState(ID, AttackId.SUPERNOVA, 0,
                new BlockTarget(0, 64, 0), 1L, 5L, LaunchPhase.MARKING)));
        // With no deployment the phase is the last byte written, so writerIndex - 1 reaches it; 7
        // must not decode as a phase.
        phase.setByte(phase.writerIndex() - 1, 7);
        assertThrows(IllegalArgumentException.class, () -> new LaunchStateMessage().fromBytes(phase));
        // Carrier messages: short packet, unknown action, bad timing.
        ByteBuf control = bytes(new CarrierControlMessage(ID, CarrierControlMessage.FIRE, 0F, 0F));
        // Byte 16 is overwritten with 3, which the decoder must refuse as an action.
        control.setByte(16, 3);
        assertThrows(io.netty.handler.codec.DecoderException.class, () -> new CarrierControlMessage().fromBytes(control));
        ByteBuf aim = bytes(new CarrierAimMessage(ID, false, 0, 0, 0));
        // Moving the writer index back one byte makes the packet one byte short, and the decoder
        // must throw rather than read past the end.
        aim.writerIndex(aim.writerIndex() - 1);
        assertThrows(io.netty.handler.codec.DecoderException.class, () -> new CarrierAimMessage().fromBytes(aim));
        // The longs 10, 9, 20 put the second time before the first, which must be refused, whereas
        // the ordered 10, 12, 40 above round-trip.
        ByteBuf shot = bytes(new CarrierShotMessage(new CarrierShot(ID, 0, 0, 0, 0, 10L, 9L, 20L, 0, 0, 0, 0, 0, 0)));
        assertThrows(io.netty.handler.codec.DecoderException.class, () -> new CarrierShotMessage().fromBytes(shot));
    }
}
