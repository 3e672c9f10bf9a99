/*
 * Checks how MTDecoder turns MT notifications into values: one-byte events and control point
 * responses read as unsigned numbers, waist-angle packets with their point flags, and swing data
 * split over notifications and joined again. The waist-angle packets and the full swing blob come
 * from the SwingMotion stub. The split packets are built here with the same layout the MT uses, so
 * each decoder call is checked against bytes whose meaning is known.
 */
package jp.co.dradania.exilimconnectnext.ble.mt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import stubs.ble.SwingMotion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Decoding of what the MT notifies: events, control point responses,
 * waist angles and the swing data packets the app joins into the swing blob.
 */
@RunWith(RobolectricTestRunner.class)
public class MTDecoderRulesTest {

    @Test
    public void eventsAndResponsesAreUnsignedBytes() {
        // (byte) 200 is stored as -56, so reading back 200 shows the status byte is widened
        // without sign extension; 0x81 is read the same way below.
        byte[] event = {5, (byte) 200};
        assertEquals(5, MTDecoder.decodeMtGolfEvent(event));
        assertEquals(200, MTDecoder.decodeMtGolfEventStatus(event));
        byte[] response = {4, (byte) 0x81};
        assertEquals(4, MTDecoder.decodeMtGolfControlPointResponseReqCommandId(response));
        assertEquals(0x81, MTDecoder.decodeMtGolfControlPointResponseValue(response));
        // Short values decode to 0 instead of throwing.
        assertEquals(0, MTDecoder.decodeMtGolfEventStatus(new byte[]{1}));
        // A one-byte array has no value byte, and the decoders give 0 for that case rather than an
        // index error.
        assertEquals(0, MTDecoder.decodeMtGolfControlPointResponseValue(new byte[]{2}));
        // The result is masked with 0xFF before the comparison, so the check holds whether the
        // status comes back as a signed byte or as a wider value.
        assertEquals(0x0F, MTDecoder.decodeCalibrationStatus(new byte[]{0x0F}) & 0xFF);
        assertEquals(1, MTDecoder.decodeMtStatus(new byte[]{1}));
    }

    @Test
    public void waistAnglesInTenthsOfDegreesAndPointFlags() {
        // Flag 0x05 holds the last-data bit 0x01 plus the bits that make this a point packet. The
        // offset time 0x80000001 has its top bit set, so the equality below shows that the 32-bit
        // time is read unsigned into a long.
        byte[] point = SwingMotion.waistAnglePacket(0x05, WaistAngleData.POINT_IMPACT,
                new double[]{-12.3, 95.5, -5.0}, 0x80000001L);
        WaistAngleData data = MTDecoder.decodeWaistAngle(point);
        assertEquals(WaistAngleData.POINT_IMPACT, data.getPointId());
        // The angles are sent in tenths of a degree and are compared to 1e-9, so the scaling back
        // to degrees must be exact for negative values too.
        assertEquals(-12.3, data.getAngleX(), 1e-9);
        assertEquals(95.5, data.getAngleY(), 1e-9);
        assertEquals(-5.0, data.getAngleZ(), 1e-9);
        assertEquals(0x80000001L, data.getOffsetTime());
        assertTrue(MTDecoder.checkPointData(point));
        assertTrue(MTDecoder.isLastData(MTDecoder.getFlag(point)));

        byte[] realtime = SwingMotion.waistAnglePacket(0x00, 0, new double[]{30.0, -2.0, 0.0}, 1234);
        // With flag 0x00 the packet is a realtime angle and not a point, but its angles and offset
        // time still decode the same way.
        assertFalse(MTDecoder.checkPointData(realtime));
        assertEquals(30.0, MTDecoder.decodeWaistAngle(realtime).getAngleX(), 1e-9);
        assertEquals(1234, MTDecoder.decodeWaistAngle(realtime).getOffsetTime());
    }

    @Test
    public void swingPacketsJoinToTheAnnouncedBlob() throws Exception {
        byte[] blob = SwingMotion.standard().toSwingData(false);
        // As the MT sends them at the default MTU: 20 bytes per notification.
        List<byte[]> packets = new ArrayList<>();
        // For a 50-byte blob this gives three packets: 15 bytes (0 to 15), then 19 bytes (15 to
        // 34), then 16 bytes (34 to 50), and only the last one gets the 0x01 bit.
        for (int offset = 0; offset < blob.length; ) {
            boolean first = offset == 0;
            int length = Math.min(first ? 15 : 19, blob.length - offset);
            boolean last = offset + length == blob.length;
            // First packet: 1 flag byte + 4-byte little-endian total length + 15 data bytes = 20
            // bytes. Each later packet: 1 flag byte + 19 data bytes.
            ByteBuffer packet = ByteBuffer.allocate((first ? 5 : 1) + length).order(ByteOrder.LITTLE_ENDIAN);
            packet.put((byte) ((first ? 0x02 : 0) | (last ? 0x01 : 0)));
            if (first) {
                packet.putInt(blob.length);
            }
            packet.put(blob, offset, length);
            packets.add(packet.array());
            offset += length;
        }

        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (int i = 0; i < packets.size(); i++) {
            byte[] packet = packets.get(i);
            byte flag = MTDecoder.getFlag(packet);
            assertEquals(i == 0, MTDecoder.hasDataLength(flag));
            assertEquals(i == packets.size() - 1, MTDecoder.isLastData(flag));
            // Only the first packet carries the announced length. getSwingDataLength gives 0 for
            // the others, and decodeSwingData must skip the 4 length bytes only when the 0x02 bit
            // is set.
            assertEquals(i == 0 ? blob.length : 0, MTDecoder.getSwingDataLength(packet));
            joined.write(MTDecoder.decodeSwingData(packet));
        }
        assertArrayEquals(blob, joined.toByteArray());

        // A blob small enough for one packet: first and last at once.
        byte[] single = {0x03, 3, 0, 0, 0, 7, 8, 9};
        // Flag 0x03 sets both the length bit 0x02 and the last bit 0x01. The bytes 3, 0, 0, 0 read
        // little-endian give 3, and the three bytes after the 5-byte header are the data.
        assertEquals(3, MTDecoder.getSwingDataLength(single));
        assertTrue(MTDecoder.isLastData(MTDecoder.getFlag(single)));
        assertArrayEquals(new byte[]{7, 8, 9}, MTDecoder.decodeSwingData(single));
    }
}
