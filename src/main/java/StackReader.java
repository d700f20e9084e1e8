import java.util.Stack;

/**
 * Returns values popped from a stack instead of parsed bytes, last pushed first.
 */
class StackReader extends StreamCodec {
  StackReader(Stack q) {
    super(null, null, false);
    stack = q;
  }
  
  boolean readBoolean() {
    return (Boolean)stack.pop();
  }
  
  int readInt() {
    return (Integer)stack.pop();
  }
  
  String readString() {
    return (String)stack.pop();
  }
  
  GuiObject readItem(boolean nullable, GuiObject lb) {
    return (GuiObject)stack.pop();
  }
}
