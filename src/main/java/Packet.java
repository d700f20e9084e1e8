/**
 * Plain holder of a byte array, an offset, arguments and an index.
 */
class Packet 
{
  byte data[];

  int offset;

  Object args[];

  int index;
}
