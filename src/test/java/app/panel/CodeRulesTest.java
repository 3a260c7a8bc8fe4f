package app.panel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.codec.BcdCodec;

import org.junit.Test;

import java.util.Date;

/** The rules under event history and panel codes: event data fields, access code check digits. */
public class CodeRulesTest {

    @Test
    public void eventDataIsReadFromItsEnd() {
        ParsedRecord burglary = new ParsedRecord(new Date(5), "0113001003");
        assertEquals(1130, burglary.getCode());
        assertEquals(1, burglary.getQualifier());
        assertEquals(1, burglary.getGroupNumber());
        assertEquals(3, burglary.getZoneOrUserNumber());
        assertEquals(1, burglary.getLevel());
        // A leading 1 makes the code five digits; the level is the digit after the qualifier.
        ParsedRecord keypad = new ParsedRecord(new Date(5), "1130102004");
        assertEquals(11301, keypad.getCode());
        assertEquals(3, keypad.getLevel());
        assertEquals(2, keypad.getGroupNumber());
        // Some troubles always rank as alarms.
        assertEquals(1, new ParsedRecord(new Date(5), "0130800000").getLevel());
        assertEquals(0, new ParsedRecord(new Date(5), "01130010").getCode());
        // Nine digits: all but the version digit.
        ParsedRecord noVersion = new ParsedRecord(new Date(5), "113001003");
        assertEquals(1130, noVersion.getCode());
        assertEquals(3, noVersion.getZoneOrUserNumber());
    }

    @Test
    public void accessCodeCheckDigitsCatchAMistypedCode() {
        assertTrue(AccessCode.isValid("370512846131"));
        assertFalse(AccessCode.isValid("370512486131"));
        assertFalse(AccessCode.isValid("37051284613"));
        assertEquals(3705, new AccessCode("370512846131").toShort());
        // Panel 42's code starts with two zeros.
        assertTrue(AccessCode.isValid("004201037066"));
        // A number shorter than an odd length sits at the end of the bytes.
        assertArrayEquals(new byte[]{0, 0, 0x12}, BcdCodec.toBcdBytes(12, 5));
    }
}
