/*
 * Builds a new Operator object from either an integer opcode or a text name, and returns null when
 * nothing matches. Both get methods test the input against a fixed chain of comparisons and stop
 * at the first match. No state is kept between calls, and every successful call creates a fresh
 * object that belongs to the caller. The opcode form always uses no-argument constructors. The
 * name form can also pass flags or a unit scale from Constants, so one class such as Phase can be
 * returned with different output units depending on the name.
 */
package nxm.sys.libm;

import nxm.sys.inc.Constants;

//===============================================================================
/**
 * Retrieve the supported set of operators.
 */
public class Operators implements OpId, Constants

{
// ========================================================================== --


/** Retrieve an {@code Operator} instance. For a describe of supported operator,
    see {@link OpId}. Unsupported opcode will return {@code null}.

    @param opcode   opcode.
    @return         operator instance.
*/
//-------------------------------------------------------------------------------
static public Operator get( int opcode )

{
    // Starting with null is what makes unmatched codes return null. Any opcode outside 1 to 68,
    // whether negative or 69 and above, falls through every branch unchanged. For example, get(69)
    // and get(-1) both return null, so callers must check the result before calling validate or
    // process on it.
    Operator op = null;

    // Opcode 0 is tested explicitly but gives the same null as an unknown code. The codes from 1
    // to 68 are checked in ascending order, and each builds its class with the no-argument
    // constructor. That means an opcode can never select flags or a unit scale. For example,
    // opcode 35 gives a Phase with whatever scale its default constructor sets, never a degree
    // scale. Some codes build the same class with the same arguments: 10 and 11 give Minimum, 12
    // and 13 give Maximum, and 23, 24 and 25 give Modulo.
    if (opcode == 0)
        op = null;

    else if (opcode == 1)
        op = new Noop();

    else if (opcode == 2)
        op = new Fill();

    else if (opcode == 3)
        op = new Scale();

    else if (opcode == 4)
        op = new Add();

    else if (opcode == 5)
        op = new Subtract();

    else if (opcode == 6)
        op = new Multiply();

    else if (opcode == 7)
        op = new Divide();

    else if (opcode == 8)
        op = new Summation();

    else if (opcode == 9)
        op = new Power();

    else if (opcode == 10)
        op = new Minimum();

    else if (opcode == 11)
        op = new Minimum();

    else if (opcode == 12)
        op = new Maximum();

    else if (opcode == 13)
        op = new Maximum();

    else if (opcode == 14)
        op = new Clip();

    else if (opcode == 15)
        op = new Mux();

    else if (opcode == 16)
        op = new VMux();

    else if (opcode == 17)
        op = new Demux();

    else if (opcode == 18)
        op = new VDemux();

    else if (opcode == 19)
        op = new Real();

    else if (opcode == 20)
        op = new Imag();

    else if (opcode == 21)
        op = new Cmplx();

    else if (opcode == 22)
        op = new Conjugate();

    else if (opcode == 23)
        op = new Modulo();

    else if (opcode == 24)
        op = new Modulo();

    else if (opcode == 25)
        op = new Modulo();

    else if (opcode == 26)
        op = new ModuloFloor();

    else if (opcode == 27)
        op = new ModuloEuclid();

    else if (opcode == 28)
        op = new DotProduct();

    else if (opcode == 29)
        op = new Round();

    else if (opcode == 30)
        op = new Ceil();

    else if (opcode == 31)
        op = new Floor();

    else if (opcode == 32)
        op = new Fix();

    else if (opcode == 33)
        op = new Magnitude();

    else if (opcode == 34)
        op = new MagSquared();

    else if (opcode == 35)
        op = new Phase();

    else if (opcode == 36)
        op = new Wrap();

    else if (opcode == 37)
        op = new Polar();

    else if (opcode == 38)
        op = new Rectangular();

    else if (opcode == 39)
        op = new Logarithm();

    else if (opcode == 40)
        op = new LogarithmBounded();

    else if (opcode == 41)
        op = new Exponent();

    else if (opcode == 42)
        op = new Square();

    else if (opcode == 43)
        op = new SquareRoot();

    else if (opcode == 44)
        op = new Sine();

    else if (opcode == 45)
        op = new Cosine();

    else if (opcode == 46)
        op = new Tangent();

    else if (opcode == 47)
        op = new ArcSine();

    else if (opcode == 48)
        op = new ArcCosine();

    else if (opcode == 49)
        op = new ArcTan();

    else if (opcode == 50)
        op = new ArcTan2();

    else if (opcode == 51)
        op = new BitOr();

    else if (opcode == 52)
        op = new BitXOr();

    else if (opcode == 53)
        op = new BitAnd();

    else if (opcode == 54)
        op = new BitNot();

    else if (opcode == 55)
        op = new BitReverse();

    else if (opcode == 56)
        op = new CompareLT();

    else if (opcode == 57)
        op = new CompareGT();

    else if (opcode == 58)
        op = new CompareLE();

    else if (opcode == 59)
        op = new CompareGE();

    else if (opcode == 60)
        op = new CompareEQ();

    else if (opcode == 61)
        op = new Select();

    else if (opcode == 62)
        op = new Power2GE();

    else if (opcode == 63)
        op = new Fft();

    else if (opcode == 64)
        op = new Random();

    else if (opcode == 65)
        op = new RandomPseudo();

    else if (opcode == 66)
        op = new RandomSecure();

    else if (opcode == 67)
        op = new Dbf();

    else if (opcode == 68)
        op = new Factorial();

    // Returns either the newly constructed operator or null. Because each match uses new, two
    // calls with the same opcode never share an instance. Changing one returned operator therefore
    // cannot affect another.
    return (op);
}


/** Retrieve an {@code Operator} instance. For a describe of supported operator,
    see {@link OpId}. Unsupported operator string will return {@code null}.

    @param operator string.
    @return         operator instance.
*/
//-------------------------------------------------------------------------------
static public Operator get( String operator )

{
    // As in the opcode form, op stays null for any name that matches no branch. Matching uses
    // String.equals, so it is exact and case-sensitive and does no trimming. For example, "ADD"
    // returns an Add, while "add" or " ADD" returns null.
    Operator op = null;

    // Null and empty names are rejected first, so none of the equals calls below ever runs on a
    // null receiver. Many names have aliases that build the same object, such as "+" for "ADD",
    // "**" for "POW", "?:" for "SEL", and "MOD/F" for "MODULOF". The "C"-suffixed arithmetic names
    // and their "~" symbols pass flags 128. For example, "~*" builds Multiply(128), while "*"
    // builds Multiply(). A trailing D or C on trigonometric, phase, polar and rectangular names
    // picks a conversion constant. Names whose results are angles pass RAD2DEG or RAD2CYC, for
    // example "ASIND". Names that take angles as input pass DEG2RAD or CYC2RAD, for example "SIND"
    // and "RECTC".
    if ((operator == null) || (operator.length() == 0))
        op = null;

    else if (operator.equals("NOOP"))
        op = new Noop();

    else if (operator.equals("ADD") || operator.equals("+"))
        op = new Add();

    else if (operator.equals("SUB") || operator.equals("-"))
        op = new Subtract();

    else if (operator.equals("MUL") || operator.equals("*"))
        op = new Multiply();

    else if (operator.equals("DIV") || operator.equals("/"))
        op = new Divide();

    else if (operator.equals("ADDC") || operator.equals("~+"))
        op = new Add(128);

    else if (operator.equals("SUBC") || operator.equals("~-"))
        op = new Subtract(128);

    else if (operator.equals("MULC") || operator.equals("~*"))
        op = new Multiply(128);

    else if (operator.equals("DIVC") || operator.equals("~/"))
        op = new Divide(128);

    else if (operator.equals("POW") || operator.equals("**"))
        op = new Power();

    else if (operator.equals("MIN"))
        op = new Minimum();

    else if (operator.equals("MINIMUM"))
        op = new Minimum();

    else if (operator.equals("MAX"))
        op = new Maximum();

    else if (operator.equals("MAXIMUM"))
        op = new Maximum();

    else if (operator.equals("CLIP"))
        op = new Clip();

    else if (operator.equals("MUX"))
        op = new Mux();

    else if (operator.equals("VMUX"))
        op = new VMux();

    else if (operator.equals("DEMUX"))
        op = new Demux();

    else if (operator.equals("VDEMUX"))
        op = new VDemux();

    else if (operator.equals("REAL"))
        op = new Real();

    else if (operator.equals("IMAG"))
        op = new Imag();

    else if (operator.equals("CMPLX"))
        op = new Cmplx();

    else if (operator.equals("CONJ") || operator.equals("~"))
        op = new Conjugate();

    else if (operator.equals("MOD"))
        op = new Modulo();

    else if (operator.equals("MODULO"))
        op = new Modulo();

    else if (operator.equals("MODULOT"))
        op = new Modulo();

    else if (operator.equals("MOD/T"))
        op = new Modulo();

    else if (operator.equals("MODULOF"))
        op = new ModuloFloor();

    else if (operator.equals("MOD/F"))
        op = new ModuloFloor();

    else if (operator.equals("MODULOE"))
        op = new ModuloEuclid();

    else if (operator.equals("MOD/E"))
        op = new ModuloEuclid();

    else if (operator.equals("DOT"))
        op = new DotProduct();

    else if (operator.equals("ROUND"))
        op = new Round();

    else if (operator.equals("CEIL"))
        op = new Ceil();

    else if (operator.equals("FLOOR"))
        op = new Floor();

    else if (operator.equals("FIX"))
        op = new Fix();

    else if (operator.equals("MAG"))
        op = new Magnitude();

    else if (operator.equals("ABS"))
        op = new Magnitude();

    else if (operator.equals("MAG2"))
        op = new MagSquared();

    else if (operator.equals("PHASE"))
        op = new Phase();

    else if (operator.equals("PHASED"))
        op = new Phase(0, RAD2DEG);

    else if (operator.equals("PHASEC"))
        op = new Phase(0, RAD2CYC);

    else if (operator.equals("WRAP"))
        op = new Wrap();

    else if (operator.equals("UNWRAP"))
        op = new Wrap(1, PI);

    else if (operator.equals("UNWRAPD"))
        op = new Wrap(1, 180.0);

    else if (operator.equals("UNWRAPC"))
        op = new Wrap(1, 0.5);

    else if (operator.equals("POLAR"))
        op = new Polar();

    else if (operator.equals("POLARD"))
        op = new Polar(0, RAD2DEG);

    else if (operator.equals("POLARC"))
        op = new Polar(0, RAD2CYC);

    else if (operator.equals("RECT"))
        op = new Rectangular();

    else if (operator.equals("RECTD"))
        op = new Rectangular(0, DEG2RAD);

    else if (operator.equals("RECTC"))
        op = new Rectangular(0, CYC2RAD);

    else if (operator.equals("LN"))
        op = new Logarithm();

    else if (operator.equals("LOG"))
        op = new Logarithm(0, LN2LOG);

    else if (operator.equals("DB"))
        op = new Logarithm(0, LN2DB);

    else if (operator.equals("LNB"))
        op = new LogarithmBounded();

    else if (operator.equals("LN/B"))
        op = new LogarithmBounded();

    else if (operator.equals("LOG/B"))
        op = new LogarithmBounded(0, LN2LOG);

    else if (operator.equals("DB/B"))
        op = new LogarithmBounded(0, LN2DB);

    else if (operator.equals("EXP"))
        op = new Exponent();

    else if (operator.equals("SQUARE"))
        op = new Square();

    else if (operator.equals("SQRT"))
        op = new SquareRoot();

    else if (operator.equals("SIN"))
        op = new Sine();

    else if (operator.equals("SIND"))
        op = new Sine(0, DEG2RAD);

    else if (operator.equals("SINC"))
        op = new Sine(0, CYC2RAD);

    else if (operator.equals("COS"))
        op = new Cosine();

    else if (operator.equals("COSD"))
        op = new Cosine(0, DEG2RAD);

    else if (operator.equals("COSC"))
        op = new Cosine(0, CYC2RAD);

    else if (operator.equals("TAN"))
        op = new Tangent();

    else if (operator.equals("TAND"))
        op = new Tangent(0, DEG2RAD);

    else if (operator.equals("TANC"))
        op = new Tangent(0, CYC2RAD);

    else if (operator.equals("ASIN"))
        op = new ArcSine();

    else if (operator.equals("ASIND"))
        op = new ArcSine(0, RAD2DEG);

    else if (operator.equals("ASINC"))
        op = new ArcSine(0, RAD2CYC);

    else if (operator.equals("ACOS"))
        op = new ArcCosine();

    else if (operator.equals("ACOSD"))
        op = new ArcCosine(0, RAD2DEG);

    else if (operator.equals("ACOSC"))
        op = new ArcCosine(0, RAD2CYC);

    else if (operator.equals("ATAN"))
        op = new ArcTan();

    else if (operator.equals("ATAND"))
        op = new ArcTan(0, RAD2DEG);

    else if (operator.equals("ATANC"))
        op = new ArcTan(0, RAD2CYC);

    else if (operator.equals("ATAN2"))
        op = new ArcTan2();

    else if (operator.equals("ATAN2D"))
        op = new ArcTan2(0, RAD2DEG);

    else if (operator.equals("ATAN2C"))
        op = new ArcTan2(0, RAD2CYC);

    else if (operator.equals("BOR"))
        op = new BitOr();

    else if (operator.equals("BXOR"))
        op = new BitXOr();

    else if (operator.equals("BAND"))
        op = new BitAnd();

    else if (operator.equals("BNOT"))
        op = new BitNot();

    else if (operator.equals("BREV"))
        op = new BitReverse();

    else if (operator.equals("LT"))
        op = new CompareLT();

    else if (operator.equals("GT"))
        op = new CompareGT();

    else if (operator.equals("LE"))
        op = new CompareLE();

    else if (operator.equals("GE"))
        op = new CompareGE();

    else if (operator.equals("EQ"))
        op = new CompareEQ();

    else if (operator.equals("SEL") || operator.equals("?:"))
        op = new Select();

    else if (operator.equals("POWER2"))
        op = new Power2GE();

    else if (operator.equals("FFT"))
        op = new Fft();

    else if (operator.equals("RANDOM"))
        op = new Random();

    else if (operator.equals("RANDOMP"))
        op = new RandomPseudo();

    else if (operator.equals("RANDOM/P"))
        op = new RandomPseudo();

    else if (operator.equals("RANDOMS"))
        op = new RandomSecure();

    else if (operator.equals("RANDOM/S"))
        op = new RandomSecure();

    else if (operator.equals("DBF"))
        op = new Dbf();

    else if (operator.equals("FACTORIAL"))
        op = new Factorial();

    else if (operator.equals("N!"))
        op = new Factorial();

    // Returns the new operator, or null when no name matched. "LOG" and "DB" reuse Logarithm with
    // the LN2LOG and LN2DB scales, and the "/B" names apply the same scales to LogarithmBounded.
    // The "UNWRAP" names build Wrap with flags 1 and a literal scale of PI, 180.0 or 0.5 instead
    // of a constant from Constants. Coverage differs between the two get methods. Fill, Scale and
    // Summation can only be reached by opcodes 2, 3 and 8, because no name builds them. Every
    // flagged or scaled variant can only be reached by name.
    return (op);
}


//===============================================================================
}
