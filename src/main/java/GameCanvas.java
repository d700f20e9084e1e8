/*
 * Renders GUI objects on a Canvas by interpreting compact streams of drawing opcodes, and forwards
 * key, pointer and visibility events to the root object. When the root holds a "_painters" list,
 * paint runs each entry into a buffer. Type 16972 entries go through drawCommands and the others
 * through root.runBytecode. drawCommands wraps an object's char array in a CommandReader and hands
 * each opcode to executeCommand. executeCommand either draws at once or updates a six-int state
 * array that drawText and drawImage read for stroke, fill, fill color and alignment. Without a
 * root the canvas is detached: it shows RemoteMidlet's images[0] and strings[1] and ignores input.
 */
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas {
	GuiObject root;
	Image offscreen;
	Graphics graphics;
	int[] clipState;
	boolean skipPaint;
	boolean detached;
	/**
	 * Static, so every canvas shares it; it is created once, sized from the first canvas that
	 * needed it, when the platform does not double buffer.
	 */
	static Image sharedBuffer;

	public GameCanvas(GuiObject root, boolean useOffscreen) {
		this.root = root;
		if (null != this.root) {
			if (useOffscreen) {
				this.offscreen = Image.createImage(getWidth(), getHeight());
				this.graphics = this.offscreen.getGraphics();
			}

			// Layout is {stroke on, fill on, fill color, alignment, width, height}; alignment 17
			// is 0x1|0x10, which drawText and drawImage read as LEFT|TOP.
			this.clipState = new int[] { 1, 0, 0, 17, getWidth(), getHeight() };
		} else {
			this.offscreen = RemoteMidlet.instance.images[0];
			this.graphics = null;
			this.detached = true;
		}
	}

	protected void paint(Graphics g) {
		// Clears any translation left on g so all drawing starts at the screen origin.
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.setColor(0);
		if (!this.detached) {
			Object painters = this.root.lookup("_painters");
			if (painters == null) {
				if (this.offscreen != null)
					g.drawImage(this.offscreen, 0, 0, Graphics.TOP | Graphics.LEFT);

			} else {
				Vector children = (Vector) ((GuiObject) painters).value;
				// The Graphics field is swapped for the painter pass and restored afterwards, so
				// it only points at the buffer while painters run.
				Graphics old = this.graphics;
				// Target choice: an existing shared buffer, else a new one when the platform lacks
				// double buffering, else the screen Graphics directly.
				if (sharedBuffer != null)
					this.graphics = sharedBuffer.getGraphics();
				else if (!isDoubleBuffered()) {
					sharedBuffer = Image.createImage(getWidth(), getHeight());
					this.graphics = sharedBuffer.getGraphics();
				} else {
					this.graphics = g;
				}
				// The offscreen image is copied first so painters draw over it.
				if (this.offscreen != null) {
					this.graphics.drawImage(this.offscreen, 0, 0, Graphics.TOP | Graphics.LEFT);
				}
				// A fresh state per paint keeps stroke, fill and alignment settings from leaking
				// between frames, though all painters in one frame share it.
				int[] state = { 1, 0, 0, 17, getWidth(), getHeight() };
				for (int i = 0; i < children.size(); i++) {
					if ((children.elementAt(i) instanceof GuiObject)) {
						GuiObject child = (GuiObject) children.elementAt(i);
						if (child.type == 16972)
							drawCommands(child, 0, 0, this.graphics, state);
						else {
							this.root.runBytecode(child, new Stack(), 0, null);
						}
					}
				}
				this.graphics = old;
				// When drawing went straight to g there is no buffer to copy.
				if (sharedBuffer != null)
					g.drawImage(sharedBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
			}
		} else {
			// showNotify sets this when it launches the menu task, so exactly one paint is
			// swallowed.
			if (this.skipPaint) {
				this.skipPaint = false;
			} else if (this.offscreen != null) {
				if (this.root != null) {
					int[] state = { 1, 0, 0, 17, getWidth(),
							getHeight() };
					drawCommands(this.root, 0, 0, g, state);
				} else {
					g.setColor(16777215);
					g.fillRect(0, 0, getWidth(), getHeight());
					g.setColor(0);
					g.drawImage(this.offscreen, getWidth() / 2,
							getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
					g.drawString(
							RemoteMidlet.instance.strings[1],
							getWidth() / 2, getHeight() / 2
									+ g.getFont().getHeight(),
							Graphics.TOP | Graphics.HCENTER);
				}
			}
		}
	}

	// Executes one drawing opcode; returns false if the opcode is not known.
	// state holds {stroke on, fill on, fill color, alignment, width, height}.
	public static boolean executeCommand(Graphics g, int opcode, StreamCodec stream,
			GuiObject command, int[] state) {
		// Each branch reads exactly the operands its opcode encodes, left to right; reading one
		// too many or too few shifts every later opcode in the stream.
		if (17473 == opcode) {
			g.drawArc(stream.readInt(), stream.readInt(), stream.readInt(),
					stream.readInt(), stream.readInt(), stream.readInt());
		} else if (17481 == opcode) {
			g.drawImage(stream.readImage(command), stream.readInt(),
					stream.readInt(), stream.readInt());
		} else if (17484 == opcode) {
			g.drawLine(stream.readInt(), stream.readInt(), stream.readInt(),
					stream.readInt());
		} else if (17487 == opcode) {
			g.drawRoundRect(stream.readInt(), stream.readInt(),
					stream.readInt(), stream.readInt(), stream.readInt(),
					stream.readInt());
		} else if (17490 == opcode) {
			g.drawRect(stream.readInt(), stream.readInt(), stream.readInt(),
					stream.readInt());
		} else if (17491 == opcode) {
			GuiObject child = stream.readItem(true, command);
			int x = stream.readInt();
			int y = stream.readInt();
			drawCommands(child, x, y, g, state);
		} else if (21314 == opcode) {
			GuiObject child = stream.readItem(true, command);
			int x = stream.readInt();
			int y = stream.readInt();
			int w = stream.readInt();
			int h = stream.readInt();
			// The child draws inside the box intersected with the current clip, then the previous
			// clip is restored so later commands are not limited to the box.
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipW = g.getClipWidth();
			int clipH = g.getClipHeight();
			g.clipRect(x, y, w, h);
			drawCommands(child, x, y, g, state);
			g.setClip(clipX, clipY, clipW, clipH);
		} else if (17492 == opcode) {
			g.drawString(stream.readString(), stream.readInt(),
					stream.readInt(), stream.readInt());
		} else if (21569 == opcode) {
			Vector lines = (Vector) stream.readItem(true, command).value;
			int x = stream.readInt();
			int y = stream.readInt();
			int lineHeight = g.getFont().getHeight();
			// Adding 16 sets Graphics.TOP in the anchor.
			int anchor = stream.readInt() + 16;
			int clipY = g.getClipY();
			int bottom = clipY + g.getClipHeight();
			// only the lines inside the clip area are drawn
			int start = (clipY - y) / lineHeight - 1;
			int lineCount = lines.size();
			if (start < 0) {
				start = 0;
			}
			int currentY = y + lineHeight * start;
			// Stops at the last line or once a line would start below the clip's bottom edge.
			for (int j = start; (j < lineCount) && (currentY <= bottom); currentY += lineHeight) {
				g.drawString((String) lines.elementAt(j), x, currentY, anchor);
				j++;
			}
		} else if (17985 == opcode) {
			g.fillArc(stream.readInt(), stream.readInt(), stream.readInt(),
					stream.readInt(), stream.readInt(), stream.readInt());
		} else if (17999 == opcode) {
			g.fillRoundRect(stream.readInt(), stream.readInt(),
					stream.readInt(), stream.readInt(), stream.readInt(),
					stream.readInt());
		} else if (18002 == opcode) {
			g.fillRect(stream.readInt(), stream.readInt(), stream.readInt(),
					stream.readInt());
		} else if (17987 == opcode)
			if ((stream instanceof CommandReader))
				g.setColor((stream.readInt() & 65535)
						+ (stream.readInt() << 16));
			else
				g.setColor(stream.readInt());
		else if (21318 == opcode)
			g.setFont(stream.stack == null ? Font.getFont(stream.readInt(),
					stream.readInt(), stream.readInt()) : (Font) stream.stack
					.pop());
		else if (21330 == opcode)
			g.setClip(stream.readInt(), stream.readInt(), stream.readInt(),
					stream.readInt());
		else if (21338 == opcode) {
			g.setStrokeStyle(stream.readInt());
		} else if (17475 == opcode) {
			g.drawImage(
					((GameCanvas) stream.readItem(true, command).value).offscreen,
					stream.readInt(), stream.readInt(), stream.readInt());
		} else {
			// State opcodes only change the shared array and return at once without drawing.
			if (20563 == opcode) {
				state[0] = stream.readInt();
				return true;
			}
			if (16978 == opcode) {
				state[1] = stream.readInt();
				return true;
			}
			if (16963 == opcode) {
				if ((stream instanceof CommandReader)) {
					// Each char carries 16 bits, so a 32-bit color arrives as a low half then a
					// high half; masking the low half undoes the sign extension, e.g. a low char
					// of 0xFFFF reads as -1 and becomes 65535.
					state[2] = ((stream.readInt() & 65535) + (stream.readInt() << 16));
				} else {
					state[2] = stream.readInt();
				}
				return true;
			}
			if (16716 == opcode) {
				state[3] = stream.readInt();
				return true;
			}
			if (19524 == opcode) {
				int x1 = stream.readInt();
				int y1 = stream.readInt();
				int x2 = stream.readInt();
				int y2 = stream.readInt();
				// All four operands are read even when stroke is off, so the stream stays aligned.
				if (state[0] != 0)
					g.drawLine(x1, y1, x2, y2);
			} else if (21060 == opcode) {
				int x = stream.readInt();
				int y = stream.readInt();
				// Operands are two corners turned into a size: 10,10,50,30 gives w 40, h 20.
				int w = stream.readInt() - x;
				int h = stream.readInt() - y;
				if (state[1] != 0) {
					// The fill uses state[2] and then restores the current color, which stays the
					// outline and text color.
					int c = g.getColor();
					g.setColor(state[2]);
					g.fillRect(x, y, w, h);
					g.setColor(c);
				}
				if (state[0] != 0)
					g.drawRect(x, y, w, h);
			} else if (20292 == opcode) {
				int x = stream.readInt();
				int y = stream.readInt();
				int w = stream.readInt() - x;
				int h = stream.readInt() - y;
				int arcW = stream.readInt();
				int arcH = stream.readInt();
				if (state[1] != 0) {
					int c = g.getColor();
					g.setColor(state[2]);
					g.fillRoundRect(x, y, w, h, arcW, arcH);
					g.setColor(c);
				}
				if (state[0] != 0)
					g.drawRoundRect(x, y, w, h, arcW, arcH);
			} else if (17732 == opcode) {
				int x = stream.readInt();
				int y = stream.readInt();
				int w = stream.readInt() - x;
				int h = stream.readInt() - y;
				if (state[1] != 0) {
					int c = g.getColor();
					g.setColor(state[2]);
					// 0 to 360 degrees draws a full ellipse inside the box.
					g.fillArc(x, y, w, h, 0, 360);
					g.setColor(c);
				}
				if (state[0] != 0)
					g.drawArc(x, y, w, h, 0, 360);
			} else if (22084 == opcode) {
				int x1 = stream.readInt();
				int y1 = stream.readInt();
				int x2 = stream.readInt();
				int y2 = stream.readInt();
				int x3 = stream.readInt();
				int y3 = stream.readInt();
				if (state[1] != 0) {
					int c = g.getColor();
					g.setColor(state[2]);
					g.fillTriangle(x1, y1, x2, y2, x3, y3);
					g.setColor(c);
				}
				if (state[0] != 0) {
					// The outline is drawn as three separate lines.
					g.drawLine(x1, y1, x2, y2);
					g.drawLine(x2, y2, x3, y3);
					g.drawLine(x3, y3, x1, y1);
				}
			} else if (21572 == opcode) {
				int x = stream.readInt();
				int y = stream.readInt();
				int x2 = stream.readInt();
				int y2 = stream.readInt();
				String text = stream.readString();
				drawText(g, state, text, x, y, x2, y2);
			} else if (17988 == opcode) {
				int x = stream.readInt();
				int y = stream.readInt();
				int x2 = stream.readInt();
				int y2 = stream.readInt();
				Image img = stream.readImage(command);
				drawImage(g, state, img, x, y, x2, y2, 0, 0, Integer.MIN_VALUE, 0);
			} else if (16964 == opcode) {
				int x = stream.readInt();
				int y = stream.readInt();
				int x2 = stream.readInt();
				int y2 = stream.readInt();
				Image img = stream.readImage(command);
				int srcX = stream.readInt();
				int srcY = stream.readInt();
				int srcX2 = stream.readInt();
				int srcY2 = stream.readInt();
				// The source region is also given as corners and converted to width and height.
				drawImage(g, state, img, x, y, x2, y2, srcX, srcY, srcX2
						- srcX, srcY2 - srcY);
			} else {
				if (20548 == opcode) {
					int x = stream.readInt();
					int y = stream.readInt();
					if (state[0] != 0)
						g.fillRect(x, y, 1, 1);
					return true;
				}
				if (17232 == opcode) {
					int x = stream.readInt();
					int y = stream.readInt();
					g.setClip(x, y, stream.readInt() - x, stream.readInt() - y);
					return true;
				}
				if (23107 == opcode) {
					// Resets the clip to the full canvas size held in state[4] and state[5];
					// offsetting by the negative translation places it at the screen origin.
					g.setClip(-g.getTranslateX(), -g.getTranslateY(), state[4],
							state[5]);
					return true;
				}
				if ((16710 == opcode) || (16705 == opcode)) {
					// Looks up a named part on the command object. 16710 gives the box inline;
					// 16705 takes it from a Vector of Integers, where the first two are required
					// and w and h are read only when the Vector has more than two.
					Object part = command.lookup(stream.readString());
					int first = 0;
					int last = 0;
					int w = 0;
					int h = 0;
					if (16710 == opcode) {
						first = stream.readInt();
						last = stream.readInt();
						w = stream.readInt();
						h = stream.readInt();
					} else {
						Vector params = (Vector) stream.readItem(true, command).value;
						first = ((Integer) params.elementAt(0)).intValue();
						last = ((Integer) params.elementAt(1)).intValue();
						if (params.size() > 2) {
							w = ((Integer) params.elementAt(2)).intValue();
							h = ((Integer) params.elementAt(3)).intValue();
						}
					}
					// first, last, w and h are passed on as x, y, x2, y2. Strings are laid out in
					// the box, image objects (type 18758 or 0x6942) are drawn whole, and command
					// lists are drawn at first,last; other part types draw nothing.
					if ((part instanceof String)) {
						drawText(g, state, (String) part, first, last, w, h);
					} else if ((part instanceof GuiObject)) {
						GuiObject item = (GuiObject) part;
						if ((item.type == 18758) || (item.type == 0x6942)) {
							drawImage(g, state,
									StreamCodec.loadImage(item),
									first, last, w, h, 0, 0,
									Integer.MIN_VALUE, 0);
						} else if (item.type == 16972) {
							drawCommands(item, first, last, g, state);
						}
					}
				} else {
					// An unknown opcode returns false, and drawCommands then throws.
					return false;
				}
			}
		}return true;
	}

	// Runs the command list stored in the first element of the object's value.
	static void drawCommands(GuiObject gui, int x, int y, Graphics g,
			int[] state) {
		// Command coordinates are relative to x,y; the translation is undone after the loop.
		g.translate(x, y);
		int[] pos = new int[1];
		StreamCodec stream = new CommandReader(pos,
				(char[]) ((Object[]) gui.value)[0]);
		// The first char holds the end position, counted from the start of the array, header
		// included; the loop runs until the read position reaches it.
		int end = stream.readInt();
		while (pos[0] < end) {
			int opcode = stream.readUnsignedShort();
			if (!executeCommand(g, opcode, stream, gui, state))
				throw new RuntimeException();
		}
		g.translate(-x, -y);
	}

	static void drawText(Graphics g, int[] state, String text, int x, int y,
			int x2, int y2) {
		// The fill covers the whole box x..x2, y..y2, and the text is then drawn over it in the
		// current color.
		if (state[1] != 0) {
			int c = g.getColor();
			g.setColor(state[2]);
			g.fillRect(x, y, x2 - x, y2 - y);
			g.setColor(c);
		}
		if (state[0] != 0) {
			int align = state[3];
			int anchor;
			// Bit 0x1 anchors left, 0x4 anchors at x2 on the right, otherwise the text is centred:
			// x 10, x2 50 gives x 30 with HCENTER.
			if ((align & 0x1) != 0) {
				anchor = Graphics.LEFT;
			} else if ((align & 0x4) != 0) {
				x = x2;
				anchor = Graphics.RIGHT;
			} else {
				x += (x2 - x) / 2;
				anchor = Graphics.HCENTER;
			}
			if ((align & 0x10) != 0) {
				anchor |= Graphics.TOP;
			} else if ((align & 0x40) != 0) {
				y = y2;
				anchor |= Graphics.BOTTOM;
			} else {
				// drawString does not accept VCENTER, so centring is computed from the font height
				// with a TOP anchor: y 0, y2 40, font 12 gives y 14.
				y += (y2 - y - g.getFont().getHeight()) / 2;
				anchor |= Graphics.TOP;
			}
			g.drawString(text, x, y, anchor);
		}
	}

	// A width of Integer.MIN_VALUE draws the whole image instead of a region.
	static void drawImage(Graphics g, int[] state, Image img, int x, int y,
			int x2, int y2, int srcX, int srcY, int w, int h) {
		int align = state[3];
		int anchor;
		if ((align & 0x1) != 0) {
			anchor = Graphics.LEFT;
		} else if ((align & 0x4) != 0) {
			x = x2;
			anchor = Graphics.RIGHT;
		} else {
			x += (x2 - x) / 2;
			anchor = Graphics.HCENTER;
		}
		if ((align & 0x10) != 0) {
			anchor |= Graphics.TOP;
		} else if ((align & 0x40) != 0) {
			y = y2;
			anchor |= Graphics.BOTTOM;
		} else {
			// Images accept VCENTER, so only the midpoint is needed here.
			y += (y2 - y) / 2;
			anchor |= Graphics.VCENTER;
		}
		if (w == Integer.MIN_VALUE)
			g.drawImage(img, x, y, anchor);
		else
			g.drawRegion(img, srcX, srcY, w, h, 0, x, y, anchor);
	}

	protected void keyPressed(int keyCode) {
		if (!this.detached) {
			// Each key event passes its event code, a kind number (2, 3, 4), the key code and its
			// game action; pointer events pass kinds 5, 6, 7 with the coordinates.
			this.root.fireCanvasEvent(19268, 2, keyCode,
					getGameAction(keyCode));
		}
	}

	protected void keyRepeated(int keyCode) {
		if (!this.detached) {
			this.root.fireCanvasEvent(19282, 3, keyCode,
					getGameAction(keyCode));
		}
	}

	protected void keyReleased(int keyCode) {
		if (!this.detached) {
			this.root.fireCanvasEvent(19285, 4, keyCode,
					getGameAction(keyCode));
		}
	}

	protected void pointerPressed(int x, int y) {
		if (!this.detached) {
			this.root.fireCanvasEvent(20560, 5, x, y);
		}
	}

	protected void pointerDragged(int x, int y) {
		if (!this.detached) {
			this.root.fireCanvasEvent(20548, 6, x, y);
		}
	}

	protected void pointerReleased(int x, int y) {
		if (!this.detached) {
			this.root.fireCanvasEvent(20562, 7, x, y);
		}
	}

	protected void showNotify() {
		Task.flags = false;
		if (this.detached) {
			// When detached with a menu in state 0, the next paint is skipped and task 36 starts
			// on the menu. With no qualifying menu and no image, the app is destroyed.
			if ((null != RemoteMidlet.instance.menu)
					&& (0 == RemoteMidlet.instance.menu.state)) {
				this.skipPaint = true;
				new Task(36, RemoteMidlet.instance.menu, 0, 0, null, null, 1);
			} else if (null == this.offscreen) {
				RemoteMidlet.instance.destroyApp(true);
			}
		} else
			this.root.fireCanvasEvent(21335, 0, 1, 0);
	}

	protected void hideNotify() {
		if (!this.detached)
			this.root.fireCanvasEvent(21335, 0, 0, 0);
	}
}
