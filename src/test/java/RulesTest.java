import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Stack;

import org.junit.Test;

/** The rules the jobs rest on, without a device. */
public class RulesTest {
    @Test
    public void thePropertyTableKeepsEveryKeyThroughGrowthAndRemoval() {
        GuiObject o = new GuiObject(null, -3, 19791, null);
        for (int i = 0; i < 100; i++)
            o.putProp("k" + i, GuiObject.boxInt(i));
        for (int i = 0; i < 100; i += 3)
            o.removeSlot("k" + i);
        o.putProp("k1", "again");
        for (int i = 0; i < 100; i++)
            assertEquals("k" + i, i % 3 == 0 ? null : i == 1 ? "again" : GuiObject.boxInt(i), o.getSlot("k" + i));
        assertEquals(GuiObject.boxInt(66), o.props[0]);
    }

    @Test
    public void numbersAndStringsSurviveTheEncoding() {
        StreamCodec out = new StreamCodec(null, null, true);
        int[] numbers = { 0, -10, 200, 201, -11, 123456789, -987654321 };
        for (int i = 0; i < numbers.length; i++)
            out.writeNumber(numbers[i]);
        out.writeString("Zoo \u00e9\u20ac");
        out.writeString(null);
        out.writeShort(0x80ff);
        byte[] bytes = out.toByteArray();
        StreamCodec in = new StreamCodec(new int[1], bytes, false);
        for (int i = 0; i < numbers.length; i++)
            assertEquals(numbers[i], in.readInt());
        assertEquals("Zoo \u00e9\u20ac", in.readString());
        assertEquals("", in.readString());
        assertEquals(0x80ff, in.readUnsignedShort());
        assertEquals(bytes.length, in.position[0]);
    }

    @Test
    public void compressedStringsAreExpanded() throws Exception {
        // Literals a, b, c, then six bytes copied from window offset 0xfee where the literals went.
        byte[] data = "z9!9!?\u0007abc\u00ee\u00f3".getBytes("ISO-8859-1");
        StreamCodec in = new StreamCodec(new int[1], data, false);
        assertEquals("abcabcabc", in.readString());
        assertEquals(data.length, in.position[0]);
    }

    static Object not(Object value) {
        GuiObject fn = new GuiObject(null, -3, 19791, null);
        Packet p = new Packet();
        p.data = new byte[] { 3, 0, 0, 31, 4 };
        p.args = new Object[] { value };
        fn.value = p;
        return fn.runBytecode(fn, new Stack(), 0, null);
    }

    @Test
    public void onlyFalseNullAndTheSharedZeroAreFalsy() {
        assertSame(GuiObject.TRUE_VALUE, not(GuiObject.FALSE_VALUE));
        assertSame(GuiObject.TRUE_VALUE, not(null));
        assertSame(GuiObject.TRUE_VALUE, not(GuiObject.boxInt(0)));
        assertSame(GuiObject.FALSE_VALUE, not(new Integer(0)));
        assertSame(GuiObject.FALSE_VALUE, not(new Boolean(false)));
        assertSame(GuiObject.FALSE_VALUE, not(""));
    }
}
