// Reads drawing commands from a char array; each char holds a signed 16-bit value.
class CommandReader extends StreamCodec {
	char[] chars;

	CommandReader(int[] pos, char[] chars) {
		super(pos, null, false);
		this.chars = chars;
	}

	boolean readBoolean() {
		// A boolean is a single char, true only when it is 'Y'.
		return this.chars[(this.position[0]++)] == 'Y';
	}

	int readInt() {
		// Casting through short sign-extends, so chars 0x8000 to 0xFFFF read as negative numbers.
		return (short) this.chars[(this.position[0]++)];
	}

	String readString() {
		int length = readInt();
		// A string is stored as a length followed by that many chars.
		String img = new String(this.chars, this.position[0], length);
		this.position[0] += length;
		return img;
	}

	GuiObject readItem(boolean createNew, GuiObject parent) {
		// An item is not decoded: the value is an index into the parent's value array.
		return (GuiObject) ((Object[]) parent.value)[readInt()];
	}

	int readUnsignedShort() {
		// This also sign-extends, so opcodes above 0x7FFF come back negative.
		return (short) this.chars[(this.position[0]++)];
	}
}
