/*
 * Holds a set of flags from one enum type as a bit mask and lets callers test, set, clear and flip
 * flags by constant, by another mask or by name, and parse a whole mask from text such as "ALL,-X"
 * or "+Y|Z". The factories pick the storage from the number of enum constants: an int for up to
 * 32, a long for up to 64 and a BitSet beyond that. The legacy variants mirror the bits into an
 * int field of another object through reflection, reading the field before and writing it after
 * each change. The set, unset, toggle, setAll, setNone and setValue(mask) methods throw once
 * isFinal is set; constant sets that flag and copy clears it. The bit operations are synchronized
 * on the instance.
 */
package nxm.sys.lib;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.regex.Pattern;

import nxm.sys.inc.InternalUseOnly;

/**
 * A class for thread-safe persistent storage and manipulation of enumeration mask values.
 * It wraps around an <code>int</code>, <code>long</code> or <code>BitSet</code> variable but also facilitates 
 * version compatible support for the legacy non-Enum mask fields as defined in {@link MaskFlags}.
 * Legacy field wrappers can have up to 64 values.
 * 
 *
 * @param <E>       The Enum that defines the available mask flags.
 * 
 * @see MaskFlags
 */
@SuppressWarnings("javadoc")
public class MaskValue<E extends Enum<E>> implements Cloneable {
	
	/**
	 * Thrown by the flag-changing methods when isFinal is set, which the constant(..) factories
	 * do; copy() gives a mutable twin.
	 */
	private static final class ConstantValueException extends UnsupportedOperationException {
		private static final long serialVersionUID = 2010061000290L;

		public ConstantValueException() {
			super("Can not modify a MaskValue created with MaskValue.constant(..)");
		}
	}

	/**
	 * Splits mask text on either a comma or a vertical bar, so "A,B" and "A|B" parse the same way.
	 */
	private final static Pattern SEPARATOR = Pattern.compile("[,|]");
	
	/**
	 * The enum class whose constants name the bits; equals compares it by identity, so masks of
	 * different enums never match.
	 */
	protected final Class<E> type;
	/**
	 * Set by the constant factories and cleared by copy(); clone() keeps it as it is.
	 */
	protected boolean isFinal;
	/**
	 * Bit storage for enums of up to 32 constants: bit n stands for the constant with ordinal n.
	 * The long and BitSet subclasses keep the bits in their own fields instead.
	 */
	protected int value;
	
	/**
	 * Has one bit per enum constant and is used by setAll and setHexValue, so those never set a
	 * bit beyond the last ordinal; it is zero when built through the single-argument constructor.
	 */
	private final int bitMask;
	
	/**
	 * For subclasses that store their bits elsewhere and so need no int mask.
	 */
	protected MaskValue(Class<E> type) {
		this.type = type;
		this.bitMask = 0x00;
	}
	
	/**
	 * With len 5 the loop ORs bits 0 to 4, giving 0x1F; with len 32 the last step shifts into the
	 * sign bit and the mask becomes -1, all 32 bits.
	 */
	private MaskValue(Class<E> type, int len) {
		int bm = 0;
		for(int i=0; i< len; i++) bm |= 0x01 << i;
		
		this.type = type;
		this.bitMask = bm;
	}

    @SuppressWarnings("unchecked")
	@Override
	public MaskValue<E> clone() {
        // Object.clone copies fields shallowly, which is enough for the int and long forms since
        // their bits are primitives; the BitSet form overrides clone, and a clone of a legacy
        // wrapper still writes to the same object's field.
        try {
            return (MaskValue<E>) super.clone();
        }
        catch (CloneNotSupportedException e) {
            throw new AssertionError("Could not clone instance of " + getClass());
        }
    }
    
    public MaskValue<E> copy() {
        // Clearing isFinal lets a constant serve as the start of a mutable mask, as fromString(s,
        // mv, template) does.
        MaskValue<E> copy = clone();
        copy.isFinal = false;
        return copy;
    }
    

	/* =========================================== */
	/*                  Factories                  */
	/* =========================================== */

	public static <E extends Enum<E>> MaskValue<E> forType(Class<E> type, E... val) {
		// An enum of 40 constants gets the long form, with its low 40 bits as the full mask, and
		// one of 100 constants gets a BitSet.
		int len = type.getEnumConstants().length;
		
		MaskValue<E> mv;
		if(len <= 32) mv = new MaskValue<E>(type, len);
		else if(len <= 64) mv = new MaskValueLong<E>(type, len);
		else mv = new MaskValueBitSet<E>(type, len);

		// The flags are applied before return, so constant(..) can turn on isFinal afterwards
		// without set throwing.
		for(E v : val) mv.set(v);		
		return mv;
	}
	
	/**
	 * Creates a mask value that is a compatibility wrapper to an <code>int</code>
	 * field that would represent a mask as defined in {@link MaskFlags}.
	 * 
	 * @param instance        Object instance defining the field.
	 * @param name            Name of the mask field.
	 * @param type            The enumerator class
	 * @param val             The flag values to include in the new mask.
	 * 
	 * @return                The new mask value
	 */
	public static <E extends Enum<E>> MaskValue<E> forLegacyField(Object instance, String name, Class<E> type, E... val) {
		Field f;
		// Class.getField finds only public fields, inherited ones included; any lookup failure is
		// reported as IllegalArgumentException naming the field.
		try { f = instance.getClass().getField(name); }
		catch (Exception e) { throw new IllegalArgumentException("Can not access field " + name + " in " + instance); }
		
		return forLegacyField(instance, f, type, val);
	}
	
	/**
	 * Creates a mask value that is a compatibility wrapper to an <code>int</code>
	 * field that would represent a mask as defined in {@link MaskFlags}.
	 * 
	 * @param instance        Object instance defining the field.
	 * @param field           The mask field.
	 * @param type            The enumerator class
	 * @param val             The flag values to include in the new mask.
	 * 
	 * @return                The new mask value
	 */
	public static <E extends Enum<E>> MaskValue<E> forLegacyField(Object instance, Field field, Class<E> type, E... val) {
		// Unlike forType there is no BitSet form here, since the mirrored field is a single int.
		int len = type.getEnumConstants().length;

		MaskValue<E> mv;
		// The legacy constructors load the field's current value, and the given flags are then
		// ORed on top of it and written back.
		if(len <= 32) mv = new MaskValueLegacy32<E>(instance, field, type, len);
		else if (len <= 64) mv = new MaskValueLegacy64<E>(instance, field, type, len);
		else throw new IllegalArgumentException("Legacy mask values only support 64 flags.");
		
		for(E v : val) mv.set(v);
		return mv;
	}

	@SuppressWarnings("unchecked")
	public static <E extends Enum<E>> MaskValue<E> with(E... val) {
		// The enum class comes from the first argument, so at least one flag must be given;
		// getDeclaringClass is used rather than getClass because constants with their own bodies
		// are subclasses of the enum.
		return forType(val[0].getDeclaringClass(), val);
	}
	
	public static <E extends Enum<E>> MaskValue<E> constant(Class<E> type, E... val) {
	    MaskValue<E> mv = forType(type, val);
	    // isFinal is set only after forType has applied the flags, since set would throw
	    // otherwise.
	    mv.isFinal = true;
	    return mv;
	}
	
	@SuppressWarnings("unchecked")
	public static <E extends Enum<E>> MaskValue<E> constant(E... val) {
        MaskValue<E> mv = with(val);
        mv.isFinal = true;
        return mv;
    }
	
	

	public static final <E extends Enum<E>> MaskValue<E> fromString(CharSequence s, Class<E> type) {
		// The new, empty mask is passed as its own default, so "DEFAULT", "DEF" or null text
		// yields no flags.
		MaskValue<E> mv = forType(type);
		mv.setValue(s, mv);
		return mv;
	}
	
	public static final <E extends Enum<E>> MaskValue<E> fromString(CharSequence s, MaskValue<E> mv, MaskValue<E> template) {
		// Both branches work on a copy, so neither argument changes and a constant passed in still
		// gives a mutable result; the template supplies the flags for "DEFAULT".
		if(mv == null) mv = template.copy();
		else mv = mv.copy();
		mv.setValue(s, template);
		return mv;
	}
	
		
	/* =========================================== */
	/*              Standard methods               */
	/* =========================================== */
	
	@Override
	public synchronized boolean equals(Object o) {
		if(!(o instanceof MaskValue<?>)) return false;
		MaskValue<?> mv = (MaskValue<?>) o;
		// Only type and bits are compared; isFinal plays no part, so a constant equals a mutable
		// mask with the same flags.
		return mv.type == type && mv.value == value;
	}
	
	@Override
	public synchronized int hashCode() {
		// The raw bits serve as the hash, which agrees with equals comparing only bits and type.
		return value;
	}
	
	@Override
	public synchronized String toString() {
		// Output has the form "|A|C|", or just "|" when no flag is set; fed back into setValue it
		// splits into "", "A" and "C", where the leading empty token clears the mask before A and
		// C are set.
		StringBuilder str = new StringBuilder("|");
		// Going through isSet lets each storage form, and the legacy field refresh, decide which
		// flags are shown.
		for(Enum<?> m : type.getEnumConstants()) if(isSet((E) m)) str.append(m).append('|');
		return str.toString();
	}
	
	
	/* =========================================== */
	/*     Raw binary value manipulation functions */
	/* =========================================== */

	public synchronized boolean isSet(E ord) {
		// The ordinal picks the bit: a constant with ordinal 3 tests 0x08.
		return (value & (0x01 << ord.ordinal())) != 0x00;
	}
	
	public synchronized void set(E ord) {
		if(isFinal) throw new ConstantValueException();
		value |= 0x01 << ord.ordinal();
	}
	
	public synchronized void unset(E ord) {
	    if(isFinal) throw new ConstantValueException();
		value &= ~(0x01 << ord.ordinal());
	}
	
	public synchronized void toggle(E ord) {
	    if(isFinal) throw new ConstantValueException();
		value ^= 0x01 << ord.ordinal();
	}
	
	public synchronized boolean isSet(MaskValue<E> mask) {
		// True when every bit of the argument is also set here; an empty argument is therefore
		// always contained.
		return (value & mask.value) == mask.value;
	}
	
	public synchronized void set(MaskValue<E> mask) {
	    if(isFinal) throw new ConstantValueException();
		value |= mask.value;
	}
	
	public synchronized void unset(MaskValue<E> mask) {
	    if(isFinal) throw new ConstantValueException();
		value &= ~mask.value;
	}
	
	public synchronized void toggle(MaskValue<E> mask) {
	    if(isFinal) throw new ConstantValueException();
		value ^= mask.value;
	}
	
	public synchronized void setValue(MaskValue<E> val) {
        if(isFinal) throw new ConstantValueException();
	    // Reads the argument's int bits, so it must use the int storage too, which holds when both
	    // masks come from the same enum through the factories.
	    value = val.value;
	}

	
	public synchronized void setAll() {
	    if(isFinal) throw new ConstantValueException();
		// Sets only the bits of declared constants, for example 0x1F for five constants rather
		// than all 32.
		value = bitMask;
	}
	
	public synchronized void setNone() {
	    if(isFinal) throw new ConstantValueException();
		value = 0x00;
	}
	
	
	/* =========================================== */
	/*   Secondary autonomous manipulation funcs   */
	/* =========================================== */
	
	
	
	/**
	 * Finds the enum entry for a given string name.
	 * 
	 * @param name            The case insensitive name.
	 * 
	 * @return                The corresponding enum
	 * 
	 * @throws IllegalArgumentException  if the name is not a case-insensitive variant 
	 *                                   of any enum name (the error message omits @InternalUseOnly fields).
	 * 
	 * @see InternalUseOnly
	 */
	private final E fromString(String name) throws IllegalArgumentException {
		// Exact names win over case-insensitive ones, so with constants "Ab" and "AB" the text
		// "AB" picks the second even though "Ab" comes first.
		E[] en = type.getEnumConstants();
		
		// Names for the error text; filled only in the second loop, which on failure has passed
		// over every constant.
		ArrayList<E> public_en = new ArrayList<E>();
		for(E e : en) {  // Check for exact match
			if(e.toString().equals(name)) return e;
		}
		for(E e : en) {  // Check for case-insensitive match
			String M = e.toString();
			if(M.equalsIgnoreCase(name)) return e;
			boolean internal = false;
			// A constant counts as internal only when a public field of that name carries
			// InternalUseOnly; if no such field is found it is listed as public.
			try { internal = e.getClass().getField(M).isAnnotationPresent(InternalUseOnly.class); }
			catch(NoSuchFieldException ex) {}
			if(!internal) public_en.add(e);
		}
		
		throw new IllegalArgumentException("Mask value '" + name + "' not found in " + public_en + "");
	}
	
	
	public final void setValue(E val, boolean b) {
		// Routes to set or unset so that the isFinal check and any legacy field sync happen there.
		if(b) set(val);
		else unset(val);	
	}		
		
	public final void setValue(String val, boolean b) {
		// An unknown name throws IllegalArgumentException from the name lookup before any bit
		// changes.
		setValue(fromString(val), b);
	}

	public final boolean getValue(E val) {
		return isSet(val);
	}
	
	public final boolean getValue(String val) {
		return isSet(val);
	}
	
	public final boolean isSet(String val) {
		return isSet(fromString(val));
	}
	
	public final void set(String val) {
		set(fromString(val));
	}
	
	public final void unset(String val) {
		unset(fromString(val));
	}
	
	public synchronized void toggle(String val) {
		toggle(fromString(val));
	}
	
	
	public final void setValue(MaskValue<E> val, boolean b) {
		if(b) set(val);
		else unset(val);	
	}		
	
	public final boolean getValue(MaskValue<E> val) {
		return isSet(val);
	}
	
	public final synchronized void setValue(CharSequence str, MaskValue<E> defaultValue) {
		// Null text means the default, giving the same result as "DEFAULT".
		if(str == null) str = "DEFAULT";
				
		// Hex is tried on the whole text before splitting; the notice is built after setHexValue,
		// so this prints as the new flag names.
		if(StringUtil.isHexInteger(str.toString())) {
			setHexValue(Convert.o2l(str));
			Shell.deprecate("Use of HEX for mask values is deprected, use " + this + " in place of " + str);
			return;
		}

		// A lone separator such as "," splits into no tokens at all, since trailing empty strings
		// are dropped, and gives an empty mask.
		String[] vals = SEPARATOR.split(str);
		if(vals.length == 0) {
			setNone();
			return;
		}
		
		for(int i=0; i<vals.length; i++) {
			String val = vals[i];
			
			// Keywords count only in the first token, so in "ALL,NONE" the second part is looked
			// up as a flag named NONE.
			if(i == 0) {
				if(val.equalsIgnoreCase("DEFAULT")) { setValue(defaultValue); continue; }
				if(val.equalsIgnoreCase("DEF")) { setValue(defaultValue); continue; }
				if(val.equalsIgnoreCase("ALL")) { setAll(); continue; }
				if(val.equalsIgnoreCase("NONE")) { setNone(); continue; }
				if(val.equalsIgnoreCase("")) { setNone(); continue; }
			} 
			// Empty tokens after the first, as in "A,,B", are skipped.
			if(val.length() == 0) continue;
			
			char mode = val.charAt(0);
			// A first token without a prefix replaces the mask, while one starting with '+', '-'
			// or '~' edits the current bits: on a mask holding A, "B,C" leaves B and C, but "+B,C"
			// leaves A, B and C.
			if(i == 0 && mode != '+' && mode != '-' && mode != '~') setNone();
			
			switch(mode) {
			case '+': set(val.substring(1)); break;
			case '-': unset(val.substring(1)); break;
			case '~': toggle(val.substring(1)); break;
			// Later tokens without a prefix add to the mask, so "A|B" sets both.
			default: set(val);
			}
		}
	}

	
	/* =========================================== */
	/*     Legacy 32-bit hex value stand-in funcs  */
	/* =========================================== */
		
	/**
	 * Sets the current <code>MaskValue</code> using a hex integer value.
	 * This functions are provided for backwards compatibility with 
	 * enumerators of 32 values or less. 
	 * 
	 * @param val
	 */
	public final synchronized void setHexValue(int val) {
		// Only enums of at most 32 constants, which use int storage, have a hex form.
		if(type.getEnumConstants().length > 32) throw new UnsupportedOperationException("Can not get hex mask value for " + type);
		// Bits beyond the declared constants are dropped: with five constants, 0xFF is stored as
		// 0x1F. For the legacy int wrapper the result is then written to its field.
		value = val & bitMask;
		if(this instanceof MaskValueLegacy32<?>) ((MaskValueLegacy32<?>) this).setLegacy();
	}
	
	/**
	 * Returns the mask as a hex integer value.
	 * 
	 * @return                All mask bits as an integer value.
	 */
	public final synchronized int getHexValue() {
		if(type.getEnumConstants().length > 32) throw new UnsupportedOperationException("Can not get hex mask value for " + type);
		return value;
	}
	
	/**
	 * Returns the hex value corresponding to the Mask Enumerator value. 
	 * This function is purely for backward compatibility.
	 * 
	 * @param val             The mask enumerator value.
	 * 
	 * @return                The hex integer that corresponds to setting the enumerator value.
	 */
	public static <E extends Enum<E>> int getHexValue(E val) {
		Class<?> type = val.getClass();
		if(type.getEnumConstants().length > 32) throw new UnsupportedOperationException("Can not get hex mask value for " + type);
		// A constant with ordinal 4 yields 0x10.
		return 0x01 << val.ordinal();
	}
	

	/* =========================================== */
	/*                  Sub-classes                */
	/* =========================================== */
	
	private static class MaskValueLong<E extends Enum<E>> extends MaskValue<E> {
		/**
		 * Bit n stands for ordinal n, up to 64 bits; the methods overridden below read and write
		 * this field instead of the inherited int.
		 */
		protected long val;
		/**
		 * Shadows the parent's int mask, which is zero for this form; holds the low len bits, for
		 * example 40 ones for 40 constants.
		 */
		private final long bitMask; 
		
		private MaskValueLong(Class<E> type, int len) {
			super(type);
			long bm = 0;
			// The long literal matters: an int 0x01 shifted by 32 or more would wrap around to the
			// low bits, since int shifts use the distance modulo 32.
			for(int i=0; i< len; i++) bm |= 0x01l << i;
			bitMask = bm;
		}

		
		/* =========================================== */
		/*              Standard methods               */
		/* =========================================== */
		
		@Override
		public synchronized boolean equals(Object o) {
			if(!(o instanceof MaskValueLong<?>)) return false;
			MaskValueLong<?> mv = (MaskValueLong<?>) o;
			return mv.type == type && mv.val == val;
		}
		
		@Override
		public synchronized int hashCode() {
			// Folds the upper half onto the lower half, the same mix as Long.hashCode.
			return (int) (val >>> 32 ^ val);
		}


		/* =========================================== */
		/*     Raw binary value manipulation funcs     */
		/* =========================================== */
		
		public synchronized void setAll() {
		    if(isFinal) throw new ConstantValueException();
			val = bitMask;
		}
		
		public synchronized void setNone() {
		    if(isFinal) throw new ConstantValueException();
			val = 0x00l;
		}
		
		
		public synchronized boolean isSet(E ord) {
			return (val & (0x01l << ord.ordinal())) != 0x00;
		}
		
		
		public synchronized void set(E ord) {
		    if(isFinal) throw new ConstantValueException();
			val |= 0x01l << ord.ordinal();
		}
		
		public synchronized void unset(E ord) {
		    if(isFinal) throw new ConstantValueException();
			val &= ~(0x01l << ord.ordinal());
		}
		
		public synchronized void toggle(E ord) {
		    if(isFinal) throw new ConstantValueException();
			val ^= 0x01l << ord.ordinal();
		}
		
		
		public synchronized boolean isSet(MaskValue<E> mask) {
			// The cast requires the argument to be of the long form as well, which the factories
			// give for any mask of the same enum.
			MaskValueLong<E> mvl = (MaskValueLong<E>) mask;
			return (val & mvl.val) == mvl.val;
		}	
		
		
		public synchronized void set(MaskValue<E> mask) {
		    if(isFinal) throw new ConstantValueException();
			MaskValueLong<E> mvl = (MaskValueLong<E>) mask;
			val |= mvl.val;
		}
		
		public synchronized void unset(MaskValue<E> mask) {
		    if(isFinal) throw new ConstantValueException();
			MaskValueLong<E> mvl = (MaskValueLong<E>) mask;
			val &= ~mvl.val;
		}
		
		public synchronized void toggle(MaskValue<E> mask) {
		    if(isFinal) throw new ConstantValueException();
			MaskValueLong<E> mvl = (MaskValueLong<E>) mask;
			val ^= mvl.val;
		}
		
		public synchronized void setValue(MaskValue<E> val) {
		    if(isFinal) throw new ConstantValueException();
		    this.val = ((MaskValueLong<E>) val).val;
		}
	} 
	
	private static final class MaskValueBitSet<E extends Enum<E>> extends MaskValue<E> {
	
		private final BitSet bs;
		private final int len;
		
		private MaskValueBitSet(Class<E> type, int len) {
			super(type);
			// The length only sizes the set; every bit starts clear.
			bs = new BitSet(len);
			this.len = len;
		}

		@Override
		public synchronized MaskValue<E> clone() {
			// Builds a fresh BitSet instead of using Object.clone, which would leave both masks
			// sharing one final BitSet.
			MaskValueBitSet<E> c = new MaskValueBitSet<E>(type, len);
			c.bs.or(bs);
			c.isFinal = isFinal;
			return c;
		}

	
		/* =========================================== */
		/*              Standard methods               */
		/* =========================================== */
		
		@Override
		public synchronized boolean equals(Object o) {
			if(!(o instanceof MaskValueBitSet<?>)) return false;
			MaskValueBitSet<?> mv = (MaskValueBitSet<?>) o;
			return mv.type == type && bs.equals(mv.bs);
		}
		
		@Override
		public synchronized int hashCode() {
			return bs.hashCode();
		}

		/* =========================================== */
		/*     Raw binary value manipulation funcs     */
		/* =========================================== */
		
		public synchronized void setAll() {
		    if(isFinal) throw new ConstantValueException();
			// Sets bits 0 up to len-1, the end bound being exclusive.
			bs.set(0, len, true);
		}
		
		public synchronized void setNone() {
		    if(isFinal) throw new ConstantValueException();
			bs.clear();
		}
		
		public synchronized boolean isSet(E ord) {
			return bs.get(ord.ordinal());
		}

		
		public synchronized void set(E ord) {
		    if(isFinal) throw new ConstantValueException();
			bs.set(ord.ordinal());
		}
		
		public synchronized void unset(E ord) {
		    if(isFinal) throw new ConstantValueException();
			bs.clear(ord.ordinal());
		}
		
		public synchronized void toggle(E ord) {
	        if(isFinal) throw new ConstantValueException();
			bs.flip(ord.ordinal());
		}
		
		public synchronized boolean isSet(MaskValue<E> mask) {
			MaskValueBitSet<E> mvl = (MaskValueBitSet<E>) mask;
			// Works on a copy so the AND leaves this mask unchanged; the result equals the
			// argument only when each of its bits is set here.
			BitSet bs2 = bs.get(0, bs.length());
			bs2.and(mvl.bs);
			return bs2.equals(mvl.bs);
		}

		
		public synchronized void set(MaskValue<E> mask) {
            if(isFinal) throw new ConstantValueException();
		    MaskValueBitSet<E> mvl = (MaskValueBitSet<E>) mask;
			bs.or(mvl.bs);
		}
		
		public synchronized void unset(MaskValue<E> mask) {
            if(isFinal) throw new ConstantValueException();
			MaskValueBitSet<E> mvl = (MaskValueBitSet<E>) mask;
			bs.andNot(mvl.bs);
		}

		public synchronized void toggle(MaskValue<E> mask) {
            if(isFinal) throw new ConstantValueException();
			MaskValueBitSet<E> mvl = (MaskValueBitSet<E>) mask;
			bs.xor(mvl.bs);
		}
		
	    public synchronized void setValue(MaskValue<E> val) {
            if(isFinal) throw new ConstantValueException();
	        // Clearing before ORing makes this a replacement rather than a union.
	        setNone();
	        set(val);
	    }
	}
	
	/**
	 * Int mask that mirrors its bits into an int field of another object: reads pull the field in
	 * first and writes push the bits out after.
	 */
	private static final class MaskValueLegacy32<E extends Enum<E>> extends MaskValue<E> {
		private final Object legacyObject;
		private final Field legacyField;
		
		private MaskValueLegacy32(Object legacyObject, Field legacyField, Class<E> type, int len) {
			super(type, len);
			// The type is checked before any read, so a field of another type is refused even when
			// readable.
			if(legacyField.getType() != int.class) throw new IllegalArgumentException("Only int fields can be used.");
			
			try {
				this.legacyObject = legacyObject;
				this.legacyField = legacyField;
				// The wrapper starts from the field's current contents, not from an empty mask.
				this.value = legacyField.getInt(legacyObject);
			}
			catch (Exception e) {
				throw new IllegalArgumentException("Can not access " + legacyField + " in " + legacyObject, e);
			}
		}
		
		/**
		 * Pulls the field into value; a difference means the field was written directly, which is
		 * warned about and then taken as the current bits.
		 */
		private void getLegacy() {
			try {
				int v = legacyField.getInt(legacyObject);
				if(value != v) {
					Shell.warning("External changes to " + legacyObject + " made via " + legacyField + " this is deprecated.");
				    value = v;
				}
			}
			catch (Exception e) { throw new RuntimeException("Can not access " + legacyField + " in " + legacyObject, e); }
		}
		
		/**
		 * Called from setHexValue as well as from the overrides below.
		 */
		private void setLegacy() {
			try { legacyField.setInt(legacyObject, value); }
			catch (Exception e) { throw new RuntimeException("Can not access " + legacyField + " in " + legacyObject, e); }
		}
		
		@Override
		public synchronized boolean equals(Object o) {
			getLegacy();
			return super.equals(o);
		}
		
		@Override
		public synchronized int hashCode() {
			getLegacy();
			return super.hashCode();
		}

		@Override
		public synchronized boolean isSet(E ord) {
			getLegacy();
			return super.isSet(ord);
		}
		
		@Override
		public synchronized boolean isSet(MaskValue<E> mask) {
			getLegacy();
			return super.isSet(mask);
		}	
		
		@Override
		public synchronized void setAll() {
			// setAll, setNone and setValue replace every bit, so the field is not read first.
			super.setAll();
			setLegacy();
		}
		 
		@Override
		public synchronized void setNone() {
			super.setNone();
			setLegacy();
		}
		
		@Override
		public synchronized void set(E ord) {
			// Read, change, write in that order, so a flag set directly in the field survives when
			// another flag is changed here.
			getLegacy();
			super.set(ord);
			setLegacy();
		}
		
		@Override
		public synchronized void unset(E ord) {
			getLegacy();
			super.unset(ord);
			setLegacy();
		}
		
		@Override
		public synchronized void toggle(E ord) {
			getLegacy();
			super.toggle(ord);
			setLegacy();
		}
		
		@Override
		public synchronized void set(MaskValue<E> mask) {
			getLegacy();
			super.set(mask);
			setLegacy();
		}
		
		@Override
		public synchronized void unset(MaskValue<E> mask) {
			getLegacy();
			super.unset(mask);
			setLegacy();
		}
		
		@Override
		public synchronized void toggle(MaskValue<E> mask) {
			getLegacy();
			super.toggle(mask);
			setLegacy();
		}
		
		@Override
        public synchronized void setValue(MaskValue<E> val) {
            super.setValue(val);
            setLegacy();
        }

	}
	
	/**
	 * Long mask that mirrors only the low 32 bits into the int field; the upper bits live in val
	 * alone.
	 */
	private static final class MaskValueLegacy64<E extends Enum<E>> extends MaskValueLong<E> {
		private final Object legacyObject;
		private final Field legacyField;
		
		private MaskValueLegacy64(Object legacyObject, Field legacyField, Class<E> type, int len) {
			super(type, len);
			if(legacyField.getType() != int.class) throw new IllegalArgumentException("Only int fields can be used.");
			
			try {
				this.legacyObject = legacyObject;
				this.legacyField = legacyField;
				// Masking with 0xffffffffL stops sign extension: a field holding -1 loads as
				// 0x00000000FFFFFFFF, leaving the upper flags clear.
				this.val = 0xffffffffL & legacyField.getInt(legacyObject);
			}
			catch (Exception e) {
				throw new IllegalArgumentException("Can not access " + legacyField + " in " + legacyObject, e);
			}
		}
		
		private void getLegacy() {
			try { 
				int v = legacyField.getInt(legacyObject); 
				// Only the low halves are compared, since the field cannot hold the upper bits.
				if((int) val != v) {
					Shell.warning("External changes to " + legacyObject + " made via " + legacyField + " this is deprecated.");
					// Keeps the upper 32 bits and replaces the lower ones: with val 0x100000003
					// and field 5, val becomes 0x100000005.
					val = val & 0xffffffff00000000L | v & 0x00000000ffffffffL;
				}
			}
			catch (Exception e) { throw new RuntimeException("Can not access " + legacyField + " in " + legacyObject, e); }
		}
		
		private void setLegacy() {
			// The cast drops the upper 32 bits, which remain only in val.
			try { legacyField.setInt(legacyObject, (int) val); }
			catch (Exception e) { throw new RuntimeException("Can not access " + legacyField + " in " + legacyObject, e); }
		}
		
		@Override
		public synchronized boolean equals(Object o) {
			getLegacy();
			return super.equals(o);
		}
		
		@Override
		public synchronized int hashCode() {
			getLegacy();
			return super.hashCode();
		}

		@Override
		public synchronized boolean isSet(E ord) {
			getLegacy();
			return super.isSet(ord);
		}
		
		@Override
		public synchronized boolean isSet(MaskValue<E> mask) {
			getLegacy();
			return super.isSet(mask);
		}	
		
		@Override
		public synchronized void setAll() {
			super.setAll();
			setLegacy();
		}
		 
		@Override
		public synchronized void setNone() {
			super.setNone();
			setLegacy();
		}
		
		@Override
		public synchronized void set(E ord) {
			// Same read, change, write order as the int form, so the upper 32 bits in val are kept
			// while the lower ones follow the field.
			getLegacy();
			super.set(ord);
			setLegacy();
		}
		
		@Override
		public synchronized void unset(E ord) {
			getLegacy();
			super.unset(ord);
			setLegacy();
		}
		
		@Override
		public synchronized void toggle(E ord) {
			getLegacy();
			super.toggle(ord);
			setLegacy();
		}
		
		@Override
		public synchronized void set(MaskValue<E> mask) {
			getLegacy();
			super.set(mask);
			setLegacy();
		}
		
		@Override
		public synchronized void unset(MaskValue<E> mask) {
			getLegacy();
			super.unset(mask);
			setLegacy();
		}
		
		@Override
		public synchronized void toggle(MaskValue<E> mask) {
			getLegacy();
			super.toggle(mask);
			setLegacy();
		}
		
		@Override
        public synchronized void setValue(MaskValue<E> val) {
		    super.setValue(val);
            setLegacy();
        }
	}

	
	
}
