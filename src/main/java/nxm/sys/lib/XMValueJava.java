package nxm.sys.lib;

import java.util.Vector;

/** Java pure backend of XMValue class types */
class XMValueJava implements XMValue.Backend
{
   /**
    * Format code: ' ' is empty, 'A' string, 'B','I','L','X','F','D' numeric, 'O' packed bytes, 'C'
    * list, 'K' keyed list, 'H' table. Exactly one of data, list, kvlist or table is in use for a
    * given type.
    */
   private char	type;

   private Data		data;
   private		boolean	scalar;
   private		Vector<XMValue>	list;
   private KeyVector	kvlist;
   private Table		table;

   public XMValueJava() { reset(' '); }

   private XMValueJava(char t) { reset(t); }


   // <backend-local-constructors-helpers>

   private XMValue newXMValue(String x) {
      XMValueJava backend = new XMValueJava();
      backend.setValue(x);
      return new XMValue(backend);
   }
   private XMValue newXMValue(byte x) {
      XMValueJava backend = new XMValueJava();
      backend.setValue(x);
      return new XMValue(backend);
   }
   private XMValue newXMValue(short x) {
      XMValueJava backend = new XMValueJava();
      backend.setValue(x);
      return new XMValue(backend);
   }
   private XMValue newXMValue(int x) {
      XMValueJava backend = new XMValueJava();
      backend.setValue(x);
      return new XMValue(backend);
   }
   private XMValue newXMValue(long x) {
      XMValueJava backend = new XMValueJava();
      backend.setValue(x);
      return new XMValue(backend);
   }
   private XMValue newXMValue(float x) {
      XMValueJava backend = new XMValueJava();
      backend.setValue(x);
      return new XMValue(backend);
   }
   private XMValue newXMValue(double x) {
      XMValueJava backend = new XMValueJava();
      backend.setValue(x);
      return new XMValue(backend);
   }

   // </backend-local-constructors-helpers>


   // Scalar value constructors:

   public void	setValue( String a)	{
      reset('A');
      data = new Data(a);
      scalar = true;
   }
   public void	setValue(byte a) {
      reset('B');
      data = new Data(a);
      scalar = true;
   }
   public void	setValue(short a)	{
      reset('I');
      data = new Data(a);
      scalar = true;
   }
   public void	setValue(int a)	{
      reset('L');
      data = new Data(a);
      scalar = true;
   }
   public void	setValue(long a)	{
      reset('X');
      data = new Data(a);
      scalar = true;
   }
   public void	setValue(float a)	{
      reset('F');
      data = new Data(a);
      scalar = true;
   }
   public void	setValue(double a) {
      reset('D');
      data = new Data(a);
      scalar = true;
   }

   // Vector value constructors:

   public void	setValue(byte[] a)	{
      reset('B');
      data = new Data(a);
      scalar = false;
   }
   public void	setValue(short[] a) {
      reset('I');
      data = new Data(a);
      scalar = false;
   }
   public void	setValue(int[] a) {
      reset('L');
      data = new Data(a);
      scalar = false;
   }
   public void	setValue(long[] a) {
      reset('X');
      data = new Data(a);
      scalar = false;
   }
   public void	setValue( float[] a)	{
      reset('F');
      data = new Data(a);
      scalar = false;
   }
   public void	setValue( double[] a) {
      reset('D');
      data = new Data(a);
      scalar = false;
   }

   // Scalar accessor methods:

   public double toD()	{ return data.toD(); }
   public float	toF()	{ return data.toF(); }
   public long	toX()	{ return data.toX(); }
   public int	toL()	{ return data.toL(); }
   public short toI() 	{ return data.toI(); }
   public byte	toB()	{ return data.toB(); }
   public String toA()
   {
      if (data != null)
         return data.toString();
      else
         return null;
   }

   // Information and management methods:

   public char getFormatType() { return type; }

   private XMValue newXMValue(String k, XMValue value)
   {
      XMValueJava x = new XMValueJava();
      x.reset('K');
      x.kvlist = new KeyVector();
      x.kvlist.add(k, value);
      return new XMValue(x);
   }

   /**
    * Clears every holder so that a value switching type never keeps stale contents from the
    * previous type; every setter calls this first.
    */
   private void reset(char type)
   {
      this.type = type;
      data = null;
      scalar = true;
      list = null;
      table = null;
      kvlist = null;
   }

   private XMValueJava copy() { XMValueJava temp = new XMValueJava(); temp.setValue(this); return temp; }

   /**
    * Sets this XMValue object to a Data value
    *
    * @param	a a Data value from which to copy data
    */

   public void setValue(Data a)
   {
      // The Data is copied and its SPA forced to 1, so the stored value holds single elements.
      // Only a size of exactly 1 counts as scalar; size 0 is a vector.
      reset((char)a.getFormatType());
      data = a.copy();
      data.setSPA(1);
      switch (a.getSize())
      {
         case 1:
            scalar = true;
            break;
         default:
            scalar = false;
      }
   }

   /**
    * Sets this XMValue object to an XMValue value
    *
    * @param	a an XMValue value from which to copy data
    */

   public void setValue(XMValue a)
   {
      XMValue.Backend aback;
      char atype;
      int j, n;
      aback = a.getBackend();
      // A Java backend is copied directly, skipping the per-element conversion below.
      if(aback instanceof XMValueJava)
      {
         setValue((XMValueJava)aback);
         return;
      }
      atype = a.getFormatType();
      n = a.getSize();
      if(atype == ' ')
      {
         reset(atype);
         return;
      }
      if(atype == 'A')
      {
         setValue(a.toA());
         return;
      }
      if(XMValue.isNumericType(atype))
      {
         reset(atype);
         // For a scalar source, each branch below calls a setValue overload that resets again, so
         // this reset only matters for the vector path.
         scalar = aback.isScalar();
         if(scalar)
         {
            switch(atype)
            {
               case 'B':
                  setValue(a.toB());
                  return;
               case 'D':
                  setValue(a.toD());
                  return;
               case 'F':
                  setValue(a.toF());
                  return;
               case 'I':
                  setValue(a.toI());
                  return;
               case 'L':
                  setValue(a.toL());
                  return;
               case 'X':
                  setValue(a.toX());
                  return;
               default:
                  throw new AssertionError("Invalid XMValue type '" + atype + "'.");
            }
         }
         // Elements are read with the 1-based a.get(j + 1) for j from 0 to n-1, and stored at
         // 0-based index j.
         switch(type)
         {
            case 'B':
               data = new Data("SB", n);
               for(j = 0; j < n; j++) data.setB(j, a.get(j + 1).toB());
               break;
            case 'D':
               data = new Data("SD", n);
               for(j = 0; j < n; j++) data.setD(j, a.get(j + 1).toD());
               break;
            case 'F':
               data = new Data("SF", n);
               for(j = 0; j < n; j++) data.setF(j, a.get(j + 1).toF());
               break;
            case 'I':
               data = new Data("SI", n);
               for(j = 0; j < n; j++) data.setI(j, a.get(j + 1).toI());
               break;
            case 'L':
               data = new Data("SL", n);
               for(j = 0; j < n; j++) data.setL(j, a.get(j + 1).toL());
               break;
            case 'X':
               data = new Data("SX", n);
               for(j = 0; j < n; j++) data.setX(j, a.get(j + 1).toX());
               break;
            default:
               throw new AssertionError("Invalid XMValue type '" + type + "'.");
         }
         return;
      }
      if(atype == 'C')
      {
         reset(atype);
         list = new Vector<XMValue>();
         // List elements are shared with the source, not copied.
         for(j = 0; j < n; j++) list.add(a.get(j + 1));
         return;
      }
      if(atype == 'K')
      {
         reset(atype);
         kvlist = new KeyVector();
         for(j = 0; j < n; j++)
         {
            XMValue.KVPair x;
            x = aback.getPair(j + 1);
            add(x.getKey(), x.getValue());
         }
         return;
      }
      if(atype == 'H')
      {
         reset(atype);
         table = new Table();
         // The table is vectorized first so that getPair can walk it by index; pairs then go
         // through add into the new table.
         aback = aback.vectorize().getBackend();
         for(j = 0; j < n; j++)
         {
            XMValue.KVPair x;
            x = aback.getPair(j + 1);
            add(x.getKey(), x.getValue());
         }
         return;
      }
      throw new AssertionError("Invalid XMValue type '" + type + "'.");
   }

   /**
    * Sets this XMValue object to another XMValue Java value
    *
    * @param	a an XMValueJava object from which to copy value
    */

   private void setValue(XMValueJava a)
   {
      reset(a.type);
      if (a.data != null)
      {
         scalar = a.scalar;
         // Numeric and string data is deep-copied, so later edits to either value stay
         // independent.
         data = a.data.copy();
         return;
      }
      switch (type)
      {
         case ' ':
            break;
         case 'K':
            kvlist = a.kvlist.copy();
            break;
         case 'H':
            table = a.table.copy();
            break;
         case 'C':
            // Only the Vector is new; its XMValue elements are shared with the source.
            list = new Vector<XMValue>(a.list);
            break;
         default:
            throw new AssertionError("Invalid XMValue type '" + type + "'.");
      }
   }

   /**
    * Returns the number of elements in the collection/data, or 0 if
    * this value is empty.
    *
    * @return	the size of this collection
    */

   public int size()
   {
      if (data != null)
         return data.getSize();
      switch (type)
      {
         case ' ':
            return 0;
         case 'K':
            return kvlist.size();
         case 'H':
            return table.size();
         case 'C':
            return list.size();
         default:
            throw new AssertionError("Invalid XMValue type '" + type + "'.");
      }
   }

   /**
    * Removes all elements of this XMValue object
    */

   public void clear()
   {
      if (data != null)
      {
         // Numeric and string data is emptied by size 0 rather than dropped, so the type and
         // holder stay usable.
         data.setSize(0);
         return;
      }
      switch (type)
      {
         case ' ':
            break;
         case 'K':
            kvlist.clear();
            break;
         case 'H':
            table.clear();
            break;
         case 'C':
            list.clear();
            break;
         default:
            throw new AssertionError("Invalid XMValue type '" + type + "'.");
      }
   }


   /**
    * Returns true if this is a scalar value, or false if this is a
    * collection/vector value
    *
    * @return	true if this is a scalar value, otherwise false
    */

   public boolean isScalar()
   {
      return scalar;
   }

   // Collection row accessor methods:

   /**
    * Returns an element of this collection/vector
    *
    * @param	i the 1-based index of elements to retrieve
    * @return	the indexed element
    */

   public XMValue get(int i)
   {
      // Index i is 1-based: i=1 reads element 0. An empty value returns an int 0 for any index,
      // and a string ignores i and returns the whole text.
      switch (type)
      {
         case ' ':
            return newXMValue(0);
         case 'K':
            // The result is a new one-pair keyed list holding that element, not the bare value.
            return newXMValue(kvlist.getKey(i - 1), (XMValue) kvlist.get(i - 1));
         case 'A':
            return newXMValue(data.toString());
         case 'B':
            return newXMValue(data.getB(i - 1));
         case 'D':
            return newXMValue(data.getD(i - 1));
         case 'F':
            return newXMValue(data.getF(i - 1));
         case 'I':
            return newXMValue(data.getI(i - 1));
         case 'L':
            return newXMValue(data.getL(i - 1));
         case 'X':
            return newXMValue(data.getX(i - 1));
         case 'O':
            return newXMValue(data.getP(i - 1));
         case 'C':
            return list.get(i - 1);
         default:
            throw new AssertionError("Invalid XMValue type '" + type + "'.");
      }
   }

   /**
    * Sets the key and value of an element of this keyed list
    *
    * @param	i the 1-based index of the element to replace
    * @param	key the new element key
    * @param	value the new element value
    */
   public void set(int i, String key, XMValue value)
   {
      kvlist.set(i - 1, key, value);
   }

   /**
    * Sets an element of this collection/vector to the same type as
    * the source value
    *
    * @param	i the 1-based index of elements to replace
    * @param	a the value to use for replacement
    */

   public void set(int i, XMValue a)
   {
      switch (type) {
         // A string is replaced whole; i is ignored.
         case 'A': data = new Data(a.toA());     break;
         case 'B': data.setB(i - 1, a.toB());    break;
         case 'C': list.set(i - 1, a);           break;
         case 'D': data.setD(i - 1, a.toD()); break;
         case 'F': data.setF(i - 1, a.toF());  break;
         case 'I': data.setI(i - 1, a.toI());  break;
         case 'L': data.setL(i - 1, a.toL());  break;
         case 'X': data.setX(i - 1, a.toX());  break;
         default: throw new AssertionError("Invalid XMValue type '" + type + "'.");
      }
   }

   public XMValue.KVPair getPair(int i)
   {
      String key = kvlist.getKey(i - 1);
      XMValue value = (XMValue) kvlist.get(i - 1);
      return new XMValue.KVPair(key, value);
   }

   // Table row accessor methods:

   /**
    * Returns an element of this collection/vector, having the given key
    *
    * @param	k the retrieval key
    * @return	the associated element
    */
   public XMValue get(String k)
   {
      switch (type)
      {
         case 'H':
            return (XMValue) table.get(k);
         case 'K':
            return (XMValue) kvlist.get(k);
         default:
            throw new AssertionError("Invalid XMValue type '" + type + "'.");
      }
   }
   /**
    * Sets this XMValue to an empty data or collection value
    *
    * @param	txfr the format type of the new value
    */

   public void setValue(char txfr)
   {
      reset(txfr);
      switch (txfr) {
         case ' ': break;
         // Each type gets an empty holder of its own kind, so size(), clear() and add() work
         // without null checks.
         case 'A': data = new Data("");             break;
         case 'B': data = new Data("SB", 0);        break;
         case 'C': list = new Vector<XMValue>();         break;
         case 'D': data = new Data("SD", 0);        break;
         case 'F': data = new Data("SF", 0);        break;
         case 'H': table = new Table();             break;
         case 'I': data = new Data("SI", 0);        break;
         case 'K': kvlist = new KeyVector();        break;
         case 'L': data = new Data("SL", 0);        break;
         case 'O': data = new Data("SO", 0);        break;
         case 'X': data = new Data("SX", 0);        break;
         default: throw new AssertionError("Invalid XMValue type '" + txfr + "'.");
      }
   }

   /**
    * Sets this XMValue to non-empty data of the given txfr, or for a
    * list type (Vector), a vector of the given length containing a
    * repetition of the scalar value.
    *
    * @param	txfr the transfer type of the new data
    * @param	size the size of the new data, or for list value, a
    * 		"repetition count"
    * @param	a a double which represents the value of the scalar
    *		to be repeated
    */

   public void setValue(char txfr, int size, double a)
   {
      reset(txfr);
      if (txfr == 'C')
      {
         // Every list entry is the same XMValue instance; changing one changes all.
         XMValue entry = newXMValue(a);
         list  = new Vector<XMValue>();
         for (int z = 0; z < size; z++)
         list.add(entry);
         return;
      }
      switch (txfr)
      {
         case 'B': {
               data = new Data("SB", size);
               // Casting through int first truncates the double before narrowing: 300.7 becomes
               // 300, then the byte 44.
               byte t = (byte) (int) a;
               for (int i = 0; i < size; i++)
                  data.setB(i, t);
            } break;
         case 'F': {
               data = new Data("SF", size);
               float t = (float) a;
               for (int i = 0; i < size; i++)
                  data.setF(i, t);
            } break;
         case 'D': {
               data = new Data("SD", size);
               double t = a;
               for (int i = 0; i < size; i++)
                  data.setD(i, t);
            } break;
         case 'I': {
               data = new Data("SI", size);
               // 70000.0 becomes int 70000, then the short 4464, by the same two-step narrowing.
               short t = (short) (int) a;
               for (int i = 0; i < size; i++)
                  data.setI(i, t);
            } break;
         case 'L': {
               data = new Data("SL", size);
               int t = (int) a;
               for (int i = 0; i < size; i++)
                  data.setL(i, t);
            } break;
         case 'O': {
               data = new Data("SO", size);
               byte t = (byte) (int) a;
               for (int i = 0; i < size; i++)
                  data.setP(i, t);
            } break;
         case 'X': {
               data = new Data("SX", size);
               long t = (long) a;
               for (int i = 0; i < size; i++)
                  data.setX(i, t);
            } break;
         default:
            throw new AssertionError("Invalid XMValue type '" + txfr + "'.");
      }
   }

   /**
    * Returns true if this table contains an element having the given
    * key, otherwise false
    *
    * @param	k the retrieval key
    * @return	true if an element exists for the supplied key
    */
   public boolean containsKey(String k)
   {
      switch (type)
      {
         case 'H':
            return table.containsKey(k);
         case 'K':
            return kvlist.findKey(k) >= 0;
         default:
            throw new AssertionError("Invalid XMValue type '" + type + "'.");
      }
   }

   // Collection insertion methods - key not needed
   /**
    * Adds an XMValue to this XMValue. If we are a collection, it adds
    * the given value as an element. If we are a scalar, it
    * concatenates this value's scalar to our scalar.
    *
    * @param	a the XMValue to concatenate
    */

   public void add(XMValue a)
   {
      int size;
      if (type == 'C')
      {
         list.add(a);
         return;
      }
      // Each append grows the data by one and writes at the old size; with size 3 the new element
      // lands at index 3. A string or empty value has no numeric slot and ends in the
      // AssertionError.
      size = data.getSize();
      data.setSize(size + 1);
      switch (type) {
         case 'B':
         // 'O' data is written with setB, the same byte setter used for 'B'.
         case 'O':      data.setB(size, a.toB());  break;
         case 'D':      data.setD(size, a.toD());  break;
         case 'F':      data.setF(size, a.toF());  break;
         case 'I':      data.setI(size, a.toI());  break;
         case 'L':      data.setL(size, a.toL());  break;
         case 'X':      data.setX(size, a.toX());  break;
         default: throw new AssertionError("Invalid XMValue type '" + type + "'.");
      }
   }

   // Collection insertion methods
   /**
    * Adds an XMValue as an element to this XMValue. If we are not a
    * table or keyed list, it does nothing
    *
    * @param	k the collection element key
    * @param	a the XMValue to use as an element
    */

   public void add(String k, XMValue a)
   {
      // Any type other than 'H' or 'K' ignores the call without an error.
      switch (type) {
         case 'H': table.put(k, a);     break;
         case 'K': kvlist.add(k, a);    break;
      }
   }

   // Collection insertion methods - same as add
   /**
    * Same as add
    *
    * @param	k the collection element key
    * @param	a the XMValue to use as an element
    */

   public void put(String k, XMValue a)
   {
      switch (type) {
         case 'H': table.put(k, a);     break;
         // Unlike add, put on a keyed list goes through KeyVector.put instead of add.
         case 'K': kvlist.put(k, a);    break;
      }
   }

   // Make this XMValue a vector, not scalar
   /**
    * Returns a copy of this value marked as a vector rather than a
    * scalar.
    *
    * @return	the "vectorized" copy of this XMValue
    */

   public XMValue vectorize()
   {
      XMValueJava x = copy();
      // Only the scalar flag changes; the contents stay a full copy of this value.
      x.scalar = false;
      return new XMValue(x);
   }

   public XMValue keys()
   {
      String[] x;
      XMValueJava y;
      // Any type other than 'H' is treated as a keyed list here.
      x = (type == 'H') ? table.getKeys() : kvlist.getKeys();
      y = new XMValueJava('C');
      y.list = new Vector<XMValue>();
      for(String s : x) y.list.add(newXMValue(s));
      return new XMValue(y);
   }

   public XMValue tablize()
   {
      XMValueJava y;
      if(type == 'H') return new XMValue(copy());
      y = new XMValueJava('H');
      y.table = new Table();
      for(int i = 0; i < kvlist.size(); i++)
      {
         // Keyed-list order is lost, and a key seen again replaces the earlier entry in the table.
         y.table.put(kvlist.getKey(i), kvlist.get(i));
      }
      return new XMValue(y);
   }

   public XMValue items()
   {
      XMValueJava y;
      if(type == 'K') return new XMValue(copy());
      y = new XMValueJava('K');
      y.kvlist = new KeyVector();
      // Pairs follow the order returned by table.getKeys().
      for(String s : table.getKeys()) y.kvlist.add(s, table.get(s));
      return new XMValue(y);
   }
}
