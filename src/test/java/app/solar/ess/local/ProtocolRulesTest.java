/*
 * Feeds the protocol classes request values and hand-built reply frames, with no Bluetooth
 * involved, and checks the encoded register bytes, frame lengths and decoded text. frame() and
 * reply() build replies with zeroed payload and CRC bytes, which the tests then patch at chosen
 * offsets.
 */
package app.solar.ess.local;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Encoding and decoding rules of the three inverter families that the live jobs rest on. */
public class ProtocolRulesTest {

    @Test
    public void kstarPowerFactorIsSentAsTransOtherDecodesIt() {
        Kstar120 kstar = new Kstar120();
        // A power factor of 1 goes out as 0xFFFF instead of by the rule that gives 10950 for 0.95.
        kstar.SetExpValue(4003, "0.95");
        assertArrayEquals(new byte[]{0x2A, (byte) 0xC6}, kstar.PopMsg().bdata); // 10950
        kstar.SetExpValue(4003, "1");
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xFF}, kstar.PopMsg().bdata);
    }

    @Test
    public void renacErrorBitsCountFromBit31() {
        Renac10 renac = new Renac10();
        renac.TransInfo(frame(new byte[]{1, 3, 124}, 124));
        // Head bytes 3 to 5 are the first block's start and byte count, as Inverter.answer lays
        // out 0x65; with 0x36, or 54, data bytes after byte 5, the next block header lands at byte
        // 60.
        byte[] run = frame(new byte[]{1, 0x65, 4, 0x29, 0x04, 0x36}, 144);
        run[60] = 0x29;
        run[61] = (byte) 0xCC;
        run[62] = 0x20;
        // With that block's data starting at byte 63, bytes 66 and 70 are the low bytes of its
        // second and fourth registers.
        run[66] = 1;  // error word 1: bit 0
        run[70] = 1;  // error word 2: bit 0
        renac.TransInfo(run);
        assertEquals("NoUtility-VGridROverRating", renac.basicdata.error);
        assertEquals("Grid voltage is zero-R phase Grid Volt Over Rating", renac.basicdata.errorremark);
    }

    @Test
    public void renacBlock40800TakesTheFieldsItsReadGives() {
        Renac10 renac = new Renac10();
        renac.SetExpValue(40800,
                "1_2.00_3.00_4.00_5_6.00_7_8.00_9_10.00_11_12_13_14_15_16_17_18_19_20.00_21");
        MsgQueue write = renac.PopMsg();
        // Command 16 carries all 21 fields in order, two bytes each, so field 20 sits at bytes
        // 38-39 and field 21 at 40-41.
        assertEquals(16, write.cmd);
        assertEquals(0x07, write.bdata[38]); // 20.00 as 2000
        assertEquals((byte) 0xD0, write.bdata[39]);
        assertEquals(21, write.bdata[41]);
    }

    /**
     * The checksum comes back as a short whose low byte is the first CRC byte in the frame: 0x0A84
     * for 84 0A.
     */
    @Test
    public void kstarCheckCrcMatchesTheFrameCrc() {
        // 01 03 00 00 00 01 carries the CRC bytes 84 0A.
        assertEquals((short) 0x0A84, Kstar120.checkcrc16(6, new byte[]{1, 3, 0, 0, 0, 1}));
    }

    @Test
    public void readBackSettingsWriteTheSameRegisters() {
        Renac10 renac = new Renac10();
        renac.ReadValue(50051);
        // The two registers 0 and 125 show as 12.5, and writing that text back must rebuild the
        // same bytes.
        String shown = renac.GetTransReadMsg(reply(new byte[]{0, 0, 0, 125}), renac.PopMsg());
        assertEquals("12.5", shown);
        renac.SetExpValue(50051, shown);
        assertArrayEquals(new byte[]{0, 0, 0, 125}, renac.PopMsg().bdata);

        RenacStorage storage = new RenacStorage();
        byte[] protection = {0, 5, 0x08, (byte) 0xFC, 0, (byte) 150, 0x09, 0x60, 0, 20, 0x07, 0x08,
                0, 30, 0x0A, 0x28, 0, 40, 0x01, (byte) 0xF4, 0, 9};
        byte[] constantPower = {0, 1, 0, 2, 0, 3, 0, (byte) 230, 0, 5, 0, (byte) 240, 0, 7, 0, (byte) 220,
                0, 9, 0, (byte) 210, 0, 11, 0, (byte) 250, 0, 13, 0, (byte) 200, 0, 15, 0, 16};
        for (byte[] registers : new byte[][]{protection, constantPower}) {
            // The reference comparison picks each table's start register: 22100 for protection,
            // 23300 for constant power.
            storage.ReadValue(registers == protection ? 22100 : 23300);
            MsgQueue read = storage.PopMsg();
            // Each table goes through read, decode to text and write back to the same iaddr, and
            // must come out unchanged.
            storage.SetExpValue(read.iaddr, storage.GetTransReadMsg(reply(registers), read));
            assertArrayEquals(registers, storage.PopMsg().bdata);
        }
    }

    @Test
    public void storageBatteryBalanceRequestIsBit3() {
        // 8 is bit 3 alone; 0 has no bits set.
        assertEquals("Balance charge request", PubCal.GetRenacStorageBatteryState(8));
        assertEquals("Sleep", PubCal.GetRenacStorageBatteryState(0));
    }

    @Test
    public void storageFaultBitsIndexTheirTable() {
        RenacStorage storage = new RenacStorage();
        storage.TransInfo(frame(new byte[]{1, 3, (byte) 0xE0}, 224));
        // With data from byte 3, bytes 123-124 are the register at offset 60.
        byte[] run = frame(new byte[]{1, 3, (byte) 0x98}, 152);
        run[123] = (byte) 0x80;  // fault word 1: bits 15 and 0
        run[124] = 1;
        storage.TransInfo(run);
        // The names of the set bits are joined with a hyphen.
        assertEquals("SampleConsistenceFault-HardwareTrip", storage.basicdata.alarm);
    }

    @Test
    public void storageBlock21016ReadsSixRegistersAndWrites21021() {
        RenacStorage storage = new RenacStorage();
        storage.ReadValue(21016);
        // 12 bytes is six registers.
        assertEquals(12, storage.PopMsg().ilen);
        // -5 goes out in a single-register write as 16-bit two's complement.
        storage.SetExpValue(21021, "-5");
        MsgQueue write = storage.PopMsg();
        assertEquals(6, write.cmd);
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xFB}, write.bdata);
    }

    @Test
    public void storageBlock20007LengthFollowsStyle() {
        RenacStorage storage = new RenacStorage();
        storage.ReadValue(20007);
        assertEquals(12, storage.PopMsg().ilen);
        // stostyle 1 reads one register more: 14 bytes instead of 12.
        storage.stostyle = 1;
        storage.ReadValue(20007);
        assertEquals(14, storage.PopMsg().ilen);
    }

    /** A function 3 reply carrying the given register bytes. */
    private static byte[] reply(byte[] registers) {
        // The byte count in the head equals the register bytes copied in after it.
        byte[] frame = frame(new byte[]{1, 3, (byte) registers.length}, registers.length);
        System.arraycopy(registers, 0, frame, 3, registers.length);
        return frame;
    }

    /** A reply frame: the head, then zeros for the payload bytes and the CRC. */
    private static byte[] frame(byte[] head, int payload) {
        // A three-byte head, then the payload, then two CRC bytes left at zero.
        byte[] frame = new byte[3 + payload + 2];
        System.arraycopy(head, 0, frame, 0, head.length);
        return frame;
    }
}
