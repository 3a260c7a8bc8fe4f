/*
 * Checks how panel commands and replies are framed and enciphered with the access code's bytes.
 * The helpers build a status request for panel 1 with PIN 123456, and forge encrypted reply frames
 * that the tests feed to handleResponse.
 */
package app.panel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import app.codec.Crc;
import app.codec.Encryption;
import net.valvodex.client.CommunicationException.UnrecognizedReplyException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** The panel frames: [length][CRC-16 LE][payload], encrypted with the panel's access code. */
@RunWith(RobolectricTestRunner.class)
public class FrameRulesTest {
    private static final AccessCode CODE = new AccessCode("370512846131");

    private static Request.StatusRequest statusRequest() {
        Panel panel = new Panel(1);
        panel.setAccount(CODE);
        panel.setLogin("123456");
        return new Request.StatusRequest(panel);
    }

    /** A reply frame; crcError is added to its checksum. */
    private static byte[] reply(int crcError, byte... payload) {
        // Adding crcError makes the stored checksum wrong by that amount; bytes 1 and 2 hold its
        // low byte, then its high byte.
        int crc = Crc.Standard.checksum(payload) + crcError;
        byte[] frame = new byte[payload.length + 3];
        frame[0] = (byte) payload.length;
        frame[1] = (byte) crc;
        frame[2] = (byte) (crc >> 8);
        System.arraycopy(payload, 0, frame, 3, payload.length);
        return Encryption.encrypt(new Encryption.Key(CODE.getBytes()), frame);
    }

    @Test
    public void crcAndEncryptionRoundTripAFrame() throws Exception {
        // 0xBB3D is the well-known CRC-16/ARC check value of the ASCII digits 1 to 9, which
        // confirms the variant in use.
        assertEquals((short) 0xBB3D, Crc.Standard.checksum("123456789".getBytes(StandardCharsets.US_ASCII)));
        byte[] frame = Encryption.decrypt(new Encryption.Key(CODE.getBytes()), statusRequest().getPayload());
        // The decrypted status request has a length byte of 4, and its payload at offsets 3 to 6
        // is a 4 followed by the PIN 123456 as the BCD bytes 0x12 0x34 0x56.
        assertEquals(4, frame[0]);
        assertEquals(Crc.Standard.checksum(frame, 3, 6), (short) ((frame[1] & 0xFF) | frame[2] << 8));
        assertArrayEquals(new byte[]{4, 0x12, 0x34, 0x56}, Arrays.copyOfRange(frame, 3, 7));
        assertEquals(5, statusRequest().handleResponse(reply(0, (byte) 5, (byte) 1, (byte) 2, (byte) 3, (byte) 4)));
    }

    @Test
    public void replyWithBadCrcOrShortFrameIsRefused() {
        assertThrows(UnrecognizedReplyException.class, () -> statusRequest().handleResponse(reply(1, (byte) 5, (byte) 1, (byte) 2, (byte) 3, (byte) 4)));
        byte[] cut = reply(0, (byte) 5, (byte) 1, (byte) 2, (byte) 3, (byte) 4);
        // Six bytes keep the three header bytes but only three of the five payload bytes, so the
        // frame is shorter than its length byte says.
        assertThrows(UnrecognizedReplyException.class, () -> statusRequest().handleResponse(Arrays.copyOf(cut, 6)));
    }
}
