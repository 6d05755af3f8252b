package nxm.sys.lib;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Vector;

/** Utilities for converting Fortran STRUCTURE definitions into Java classes
    that wrap a byte buffer, and for generating the byte buffer accessor code
    inside Java source files. */
public final class FortranUtil {
   /** No instances. */
   private FortranUtil() { }

   /** Generates the byte buffer accessor code in the given Java file using
       instance methods (the file is edited in place).
       @param file The Java file to process.
       @throws IOException When there is an IO exception. */
   public static void wrapperByteBuffer(File file) throws IOException {
       wrapperByteBuffer(file, false);
   }

   /** Generates the byte buffer accessor code in the given Java file (the
       file is edited in place).
       @param file     The Java file to process.
       @param isStatic Whether or not the definitions should be expanded
                       as static or instance methods.
       @throws IOException When there is an IO exception. */
   public static void wrapperByteBuffer(File file, boolean isStatic) throws IOException {
       new BBMake(file, isStatic).processFile();
   }

   /** Converts a Fortran structure into a Java byte buffer wrapper class.
       @param inputFile   The input Fortran file.
       @param javaFile    The output Java file.
       @param cFile       The output C file.
       @param structName  The structure name.
       @param description The native structure variable used by the C code
                          (if given, static wrappers and a C file are created).
       @throws IOException When there is an IO exception. */
   public static void wrapFortranStruct(File inputFile, File javaFile, File cFile, String structName,
           String description) throws IOException {
       wrapFortranStruct(inputFile, javaFile, cFile, structName, description, null, null, false);
   }

   /** Converts a Fortran structure into a Java byte buffer wrapper class.
       @param inputFile   The input Fortran file.
       @param javaFile    The output Java file.
       @param cFile       The output C file.
       @param structName  The structure name.
       @param description The native structure variable used by the C code
                          (if given, static wrappers and a C file are created).
       @param classSubs   The substitute for a structure named "Class" (null
                          for the default).
       @param includes    Comma-separated native include files for the C file.
       @param pkgPrivate  Whether or not the class should be package private.
       @throws IOException When there is an IO exception. */
   public static void wrapFortranStruct(File inputFile, File javaFile, File cFile, String structName,
           String description, String classSubs, String includes, boolean pkgPrivate) throws IOException {
       boolean isStatic = description != null && description.trim().length() > 0;
       BBConv conv = new BBConv(classSubs, includes, isStatic, pkgPrivate);
       try {
           conv.process(inputFile, javaFile, cFile, structName, description);
       } catch (Exception e) {
           // Report the input file and line when still reading:
           if (!conv.includeList.empty()) {
               throw new MidasException(conv.includeList.peek() + ": " + e.getMessage(), e);
           }
           throw new MidasException(e.getMessage(), e);
       }
       BBMake.processFile(javaFile, isStatic);
   }

   /** Rewrites a Java source file, generating byte buffer accessor code from
       the definitions between the <code>BBMakeDefs</code> tags. The code is
       inserted in place of the <code>BBMakeGenCode</code> section, or before
       the last closing brace if there is none. Each definition line has the
       form <code>offset, type, getter, setter, "comment"</code>, where an
       offset of <code>~</code> follows the previous definition. Definitions
       are grouped in a <code>&lt;MAIN&gt;</code> record or in named records
       with a <code>size</code> attribute, which become nested classes. */
    private static class BBMake {
        /** L&F: The starting definitions tag. */
        private static final String BBMAKE_DEFS_START = "\\s*//\\s*[<]BBMakeDefs[>].*";
        /** L&F: The ending definitions tag. */
        private static final String BBMAKE_DEFS_END = "\\s*//\\s*[<]/BBMakeDefs[>].*";
        /** L&F: The starting generated code tag. */
        private static final String BBMAKE_GENCODE_START = "\\s*//\\s*[<]BBMakeGenCode[>].*";
        /** L&F: The ending generated code tag. */
        private static final String BBMAKE_GENCODE_END = "\\s*//\\s*[<]/BBMakeGenCode[>].*";
        /** L&F: A tab for the output. */
        private static final String tab = "  ";
        /** The line index (if known). */
        private int insertIndex = -1;
        /** The file data. */
        private Vector<String> fileData = new Vector();
        /** The record definitions. */
        private Vector<RecordDef> records = new Vector();
        /** The record definition maping. */
        private Hashtable<String,RecordDef> recordsMap = new Hashtable();
        /** The dump names. */
        private Vector<String> dumpCode = new Vector();
        /** The offset index. */
        private String index = null;
        /** The file. */
        private File file = null;
        /** The is static flag. */
        private boolean isStatic;
        /** L&F: The set primitive value method. */
        private static final String SET_PRIMITIVE_VALUE = "  /** Sets the $text$.\n"
          + "      @param val The $text$.\n"
          + "   */\n"
          + "  $mods$ void $name$($type$ val) {\n"
          + "    getByteBuffer().$method$($pos$, val);\n"
          + "  }\n";
        /** L&F: The set primitive array value method. */
        private static final String SET_PRIMITIVE_ARRAY = "  /** Sets the $text$.\n"
          + "      @param val The $text$ (must be an array of size $size$).\n"
          + "   */\n"
          + "  $mods$ void $name$($type$[] val) {\n"
          + "    if (val.length != $size$) {\n"
          + "      throw new IllegalArgumentException(\"$name$: expected array of\"\n"
          + "        + \"length $size$, given array of length \"+val.length+\".\");\n"
          + "    }\n"
          + "    for (int i = 0; i < val.length; i++) {\n"
          + "      int off = i * $bytes$;\n"
          + "      getByteBuffer().$method$(($pos$)+off, val[i]);\n"
          + "    }\n"
          + "  }\n"
          + "  /** Sets the $text$ at the specified index.\n"
          + "      @param val The $text$ at the specified index.\n"
          + "      @since 3.1.2\n"
          + "   */\n"
          + "  $mods$ void $name$At(int index, $type$ val) {\n"
          + "    if (index >= $size$) {\n"
          + "      throw new IllegalArgumentException(\"$name$: index [\"+index+\"] is out of range [\"+$size$+\"]\");\n"
          + "    }\n"
          + "    int off = index * $bytes$;\n"
          + "    getByteBuffer().$method$(($pos$)+off, val);\n"
          + "  }\n";
        /** L&F: The set primitive array value method for shorts to bytes. */
        private static final String SET_PRIMITIVE_ARRAY_FROM_SHORT_TO_BYTE = "  /** Sets the $text$ at the specified index"
          + " by an short integer value.\n"
          + "      This is meant for INTERNAL USE ONLY and"
          + " is subject to change/removal.\n"
          + "      @param val The $text$ at the specified index"
          + " (this short integer will be casted to a byte integer).\n"
          + "      @since 3.1.3\n"
          + "   */\n"
          + "  $mods$ final void $name$At(int index, short val) {\n"
          + "    $name$At(index, (byte)val);\n"
          + "  }\n";
        /** L&F: The primitive value getter. */
        private static final String GET_PRIMITIVE_VALUE = "  /** Gets the $text$.\n"
          + "      @return The $text$.\n"
          + "   */\n"
          + "  $mods$ $type$ $name$() {\n"
          + "    return getByteBuffer().$method$($pos$);\n"
          + "  }\n";
        /** L&F: The primitive array value getter. */
        private static final String GET_PRIMITIVE_ARRAY = "  /** gets the $text$.\n"
          + "      @return The $text$ (an array of size $size$).\n"
          + "   */\n"
          + "  $mods$ $type$[] $name$() {\n"
          + "    $type$[] val = new $type$[$size$];\n"
          + "    for (int i = 0; i < val.length; i++) {\n"
          + "      int off = i * $bytes$;\n"
          + "      val[i] = getByteBuffer().$method$(($pos$)+off);\n"
          + "    }\n"
          + "    return val;\n"
          + "  }\n"
          + "  /** Gets the $text$ at the specified index.\n"
          + "      @return The $text$ at the specified index.\n"
          + "      @since 3.1.2\n"
          + "   */\n"
          + "  $mods$ $type$ $name$At(int index) {\n"
          + "    int off = index * $bytes$;\n"
          + "    $type$ val = getByteBuffer().$method$(($pos$)+off);\n"
          + "    return val;\n"
          + "  }";
        /** L&F: The set ASCII character method. */
        private static final String SET_ASCII_CHAR = "  /** Sets the $text$.\n"
          + "      @param val The $text$.\n"
          + "   */\n"
          + "  $mods$ void $name$(char val) {\n"
          + "    if (val > 0x7f) {\n"
          + "      throw new IllegalArgumentException(\"Expected ASCII character given '\"+val+\"'.\");\n"
          + "    }\n"
          + "    getByteBuffer().put($pos$, (byte)val);\n"
          + "  }\n";
        /** L&F: The get ASCII character method. */
        private static final String GET_ASCII_CHAR = "  /** Gets the $text$.\n"
          + "      @return The $text$.\n"
          + "   */\n"
          + "  $mods$ char $name$() {\n"
          + "    return (char)getByteBuffer().get($pos$);\n"
          + "  }\n";
        /** L&F: The set ASCII string method. */
        private static final String SET_ASCII_STRING = "  /** Sets the $text$.\n"
          + "      @param val The $text$.\n"
          + "   */\n"
          + "  $mods$ void $name$(String val) {\n"
          + "    for (int i = 0; i < $size$; i++) {\n"
          + "      if (i < val.length()) {\n"
          + "        char letter = val.charAt(i);\n"
          + "        if (letter > 0x7f) {\n"
          + "          throw new IllegalArgumentException(\"Expected ASCII character given '\"+letter+\"'.\");\n"
          + "        } else {\n"
          + "            getByteBuffer().put(($pos$)+i, (byte)letter);\n"
          + "        }\n"
          + "      } else {\n"
          + "        getByteBuffer().put(($pos$)+i, (byte)' ');\n"
          + "      }\n"
          + "    }\n"
          + "  }\n";
        /** L&F: The set Fortran string method. */
        private static final String SET_FORTRAN_STRING = "  /** Sets the $text$.\n"
          + "      @param val The $text$.\n"
          + "   */\n"
          + "  $mods$ void $name$(String val) {\n"
          + "    for (int i = 0; i < $size$; i++) {\n"
          + "      if (i < val.length()) {\n"
          + "        char letter = val.charAt(i);\n"
          + "        if (letter > 0x7f) {\n"
          + "          throw new IllegalArgumentException(\"Expected ASCII character given '\"+letter+\"'.\");\n"
          + "        } else {\n"
          + "            getByteBuffer().put(($pos$)+i, (byte)letter);\n"
          + "        }\n"
          + "      } else {\n"
          + "        getByteBuffer().put(($pos$)+i, (byte)' ');\n"
          + "      }\n"
          + "    }\n"
          + "  }\n";
        /** L&F: The set C string method. */
        private static final String SET_C_STRING = "  /** Sets the $text$.\n"
          + "      @param val The $text$.\n"
          + "   */\n"
          + "  $mods$ void $name$(String val) {\n"
          + "    final byte NULL = 0;\n"
          + "    for (int i = 0; i < $size$; i++) {\n"
          + "      if (i < val.length()) {\n"
          + "        char letter = val.charAt(i);\n"
          + "        if (letter > 0x7f) {\n"
          + "          throw new IllegalArgumentException(\"Expected ASCII character \"\n"
          + "            + \"given '\"+letter+\"'.\");\n"
          + "        } else {\n"
          + "            getByteBuffer().put(($pos$)+i, (byte)letter);\n"
          + "        }\n"
          + "      } else {\n"
          + "        getByteBuffer().put(($pos$)+i, NULL);\n"
          + "      }\n"
          + "    }\n"
          + "  }\n";
        /** L&F: The get ASCII string method. */
        private static final String GET_ASCII_STRING = "  /** Gets the $text$.\n"
          + "      @return The $text$.\n"
          + "   */\n"
          + "  $mods$ String $name$() {\n"
          + "    StringBuilder str = new StringBuilder();\n"
          + "    \n"
          + "    for (int i = 0; i < $size$; i++) {\n"
          + "      str.append((char)getByteBuffer().get(($pos$)+i));\n"
          + "    }\n"
          + "    return str.toString();\n"
          + "  }\n";
        /** L&F: The get Fortran string method. */
        private static final String GET_FORTRAN_STRING = "  /** Gets the $text$.\n"
          + "      @return The $text$.\n"
          + "   */\n"
          + "  $mods$ String $name$() {\n"
          + "    StringBuilder str = new StringBuilder();\n"
          + "    StringBuilder pad = null; // Trailing spaces\n"
          + "    \n"
          + "    for (int i = 0; i < $size$; i++) {\n"
          + "      char letter = (char)getByteBuffer().get(($pos$)+i);\n"
          + "      \n"
          + "      if (i == 0) {\n"
          + "        str.append(letter);\n"
          + "      } else if (letter == ' ') {\n"
          + "        if (pad == null) {\n"
          + "          pad = new StringBuilder(\" \");\n"
          + "        } else {\n"
          + "          pad.append(letter);\n"
          + "        }\n"
          + "      } else {\n"
          + "        if (pad != null) {\n"
          + "          str.append(pad);\n"
          + "          pad = null;\n"
          + "        }\n"
          + "        str.append(letter);\n"
          + "      }\n"
          + "    }\n"
          + "    return str.toString();\n"
          + "  }\n";
        /** L&F: The get C string method. */
        private static final String GET_C_STRING = "  /** Gets the $text$.\n"
          + "      @return The $text$.\n"
          + "   */\n"
          + "  $mods$ String $name$() {\n"
          + "    final byte NULL = 0;\n"
          + "    StringBuilder str = new StringBuilder();\n"
          + "    \n"
          + "    for (int i = 0; i < $size$; i++) {\n"
          + "      char letter = (char)getByteBuffer().get(($pos$)+i);\n"
          + "      \n"
          + "      if (letter == NULL) {\n"
          + "        break;\n"
          + "      } else {\n"
          + "        str.append(letter);\n"
          + "      }\n"
          + "    }\n"
          + "    return str.toString();\n"
          + "  }\n";
        /** L&F: The set boolean method. */
        private static final String SET_BOOLEAN = "  /** Sets the $text$.\n"
          + "      @param val The $text$.\n"
          + "   */\n"
          + "  $mods$ void $name$(boolean val) {\n"
          + "    byte num = (val)? (byte)1 : 0;\n"
          + "    getByteBuffer().$method$($pos$, num);\n"
          + "  }\n";
        /** L&F: The get boolean method. */
        private static final String GET_BOOLEAN = "  /** Gets the $text$.\n"
          + "      @return The $text$.\n"
          + "   */\n"
          + "  $mods$ boolean $name$() {\n"
          + "    return (getByteBuffer().$method$($pos$) != 0);\n"
          + "  }\n";
        /** L&F: The get record method. */
        private static final String GET_RECORD_VALUE = "  /** Gets the $text$.\n"
          + "      @return The $text$.\n"
          + "   */\n"
          + "  $mods$ $type$ $name$() {\n"
          + "    return new $type$(getByteBuffer(), $pos$);\n"
          + "  }\n";
        /** L&F: The get record array method. */
        private static final String GET_RECORD_ARRAY = "  /** Gets the $text$.\n"
          + "      @return The $text$.\n"
          + "   */\n"
          + "  $mods$ $type$[] $name$() {\n"
          + "    $type$[] val = new $type$[$size$];\n"
          + "    for (int i = 0; i < val.length; i++) {\n"
          + "      int offset = i * $bytes$;\n"
          + "      val[i] = new $type$(getByteBuffer(), ($pos$)+offset);\n"
          + "    }\n"
          + "    return val;\n"
          + "  }\n";
        /** L&F: The class definition start. */
        private static final String CLASS_DEFINITION_START = "  /** Defines the $name$ structure. */\n"
          + "  public static class $name$ {\n"
          + "    /** The byte buffer. */\n"
          + "    private final ByteBuffer byteBuffer;\n"
          + "    \n"
          + "    /** The offset index. */\n"
          + "    private final int offset;\n"
          + "    \n"
          + "    /** Creates a new instance.\n"
          + "        @param byteBuffer The byte buffer.\n"
          + "        @param offset     The offset index.\n"
          + "     */\n"
          + "    private $name$(ByteBuffer byteBuffer, int offset) {\n"
          + "      this.byteBuffer = byteBuffer;\n"
          + "      this.offset     = offset;\n"
          + "    }\n"
          + "    /** Gets the byte buffer.\n"
          + "        @return The byte buffer.\n"
          + "     */\n"
          + "    private ByteBuffer getByteBuffer() {\n"
          + "      return byteBuffer;\n"
          + "    }\n";
        /** L&F: The class definition end. */
        private static final String CLASS_DEFINITION_END = "  }\n";
        /** Creates a new instance.
            @param file The file to process.
            @param isStatic Whether or not the definitions should be expanded
                            as static or instance methods. */
        private BBMake(File file, boolean isStatic) {
            this.file = file;
            this.isStatic = isStatic;
        }
        /** Processes a given file with default settings (instance methods).
            @param file The file to process (this file is edited in place).
            @throws IOException When there is an IO exception. */
        public static void processFile(File file) throws IOException {
            processFile(file, false);
        }
        /** Processes a given file.
            @param file     The file to process (this file is edited in place).
            @param isStatic Whether or not the definitions should be expanded
                            as static or instance methods.
            @throws IOException When there is an IO exception. */
        public static void processFile(File file, boolean isStatic)
          throws IOException {
            new BBMake(file, isStatic).processFile();
        }
        /** Processes the file.
            @throws IOException When there is an IO exception. */
        private void processFile() throws IOException {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            readFile(reader);
            reader.close();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            PrintStream out = new PrintStream(buf);
            writeFile(out);
            out.close();
            FileOutputStream fos = new FileOutputStream(file);
            try {
                buf.writeTo(fos);
            } finally {
                fos.close();
            }
        }
        /** Reads the file data. */
        private void readFile(BufferedReader reader) throws IOException {
            int lastBraceIndex = -1;
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.matches(BBMAKE_DEFS_START)) {
                    RecordDef record = null;
                    fileData.add(line);
                    while ((line = reader.readLine()) != null) {
                        fileData.add(line);
                        if (line.matches(BBMAKE_DEFS_END)) {
                            break;
                        }
                        line = line.trim();
                        // Strip leading comment ('//'):
                        if (line.startsWith("//")) {
                            line = line.substring(2).trim();
                        }
                        // Check for various control tags:
                        if (line.startsWith("#")
                          || (line.length() == 0)) {
                            continue;
                        } else if ((record != null) && line.startsWith("<")) {
                            String text = "</"+record.getName()+">";
                            if (line.equals(text)) {
                                record = null;
                                continue;
                            } else {
                                throw new RuntimeException("Expected '"+text
                                  +"', but found '"+line+"'.");
                            }
                        } else if ((record == null) && line.startsWith("<")) {
                            if (line.equals("<MAIN>")) {
                                record = new RecordDef("MAIN", null);
                            } else {
                                int index = line.indexOf(" size=");
                                if (index < 0) { // Found '<NAME>'
                                    throw new RuntimeException(
                                      "No size specified for record '"+line
                                        +"'.");
                                }
                                String name = line.substring(1, index).trim();
                                String text = line.substring(index+6,
                                  line.length()-1).trim();
                                if (text.startsWith("\"") && text.endsWith("\"")) {
                                    text = text.substring(1, text.length()-1).trim();
                                }
                                if ((text.length() == 0)
                                  || (text.indexOf('\"') > 0)) {
                                    throw new RuntimeException(
                                      "Illegal size specified for record '"+line
                                        +"'.");
                                }
                                record = new RecordDef(name, text);
                            }
                            records.add(record);
                            recordsMap.put(record.getName(), record);
                            continue;
                        } else if (record == null) {
                            throw new RuntimeException(
                              "Definition is not part of a given record '"+line
                                +"'.");
                        }
                        // Add the definition:
                        record.getRecordDefs().add(line);
                    }
                } else if (line.matches(BBMAKE_GENCODE_START)) {
                    insertIndex = fileData.size();
                    while ((line = reader.readLine()) != null) {
                        if (line.matches(BBMAKE_GENCODE_END)) {
                            break;
                        }
                    }
                } else {
                    if (line.trim().equals("}")) {
                        lastBraceIndex = fileData.size();
                    }
                    fileData.add(line);
                }
            }
            if (insertIndex < 0) {
                insertIndex = lastBraceIndex;
            }
            reader.close();
        }
        /** Writes the file data.
            @param out The output stream.
            @throws IOException When there is an IO exception. */
        private void writeFile(PrintStream out)
          throws IOException {
            for (int i = 0; i < fileData.size(); i++) {
                if (i == insertIndex) {
                    writeCode(out);
                }
                out.println(fileData.get(i));
            }
        }
        /** Writes the generated code.
            @param out The output stream. */
        private void writeCode(PrintStream out) throws IOException {
            out.println("  // <BBMakeGenCode>//GEN-BEGIN:BBMakeGenCode");
            out.println("  /* This next section of code generated by BBDEF2JAVA in CONVERT.");
            out.println("     DO NOT EDIT THIS CODE, it will be re-written every time");
            out.println("     BBDEF2JAVA is run and any changes will be lost.");
            out.println("   */");
            out.println("  //   <editor-fold defaultstate=\"collapsed\" desc=\" Generated Code \">");
            RecordDef record = recordsMap.get("MAIN");
            if (record != null) {
                writeCode(out, record, true);
                String text = isStatic? "public static" : "public";
                String padding = "                    ";
                // generate infrastructure for dump routine
                out.println("  /** Dumps the data in the buffer to a String. This method is for");
                out.println("      debugging purposes only its syntax may change in the future");
                out.println("      without notice.");
                out.println("      ");
                out.println("      @return A string listing the current data in the buffer.");
                out.println("   */");
                out.println("  "+text+" String dumpData() {");
                out.println("    StringBuilder sb = new StringBuilder();");
                // assemble dump procedure
                for (String name: dumpCode) {
                    String pad = padding.substring(Math.min(padding.length(), name.length()));
                    out.println("    sb.append(\""+name+pad+" = \").append("+name+"()"+pad+").append('\\n');");
                }
                out.println("    return sb.toString();");
                out.println("  }");
            }
            for (RecordDef def: records) {
                if (!def.getName().equals("MAIN")) {
                    // write class definition
                    out.println(CLASS_DEFINITION_START
                      .replaceAll("[$]name[$]", def.getName()));
                    writeCode(out, def, false);
                    out.println("    /** Summarizes the record.");
                    out.println("        @return A string listing the current data in the record.");
                    out.println("     */");
                    out.println("    public String toString() {");
                    out.println("      StringBuilder sb = new StringBuilder();");
                    out.println("      sb.append(\""+def.getName()+": {\");");
                    for (String name: dumpCode) {
                        out.println("      sb.append(\" "+name+" = \").append("+name+"());  ");
                    }
                    out.println("      sb.append(\" }\");");
                    out.println("      return sb.toString();");
                    out.println("    }");
                    // write end of class definition
                    out.println(CLASS_DEFINITION_END);
                }
            }
            out.println("  //   </editor-fold>");
            out.println("  // </BBMakeGenCode>//GEN-END:BBMakeGenCode");
        }
        /** Write the generated code. */
        private void writeCode(PrintStream out, RecordDef record, boolean forMain)
          throws IOException {
            // Write the code:
            Vector definitions = record.getRecordDefs();
            setIndex("0");
            dumpCode.clear();
            for (Object object : definitions) {
                String def = (String)object;
                writeMethod(out, def, forMain);
            }
        }
        /** Writes a given method.
            @param out        The output stream.
            @param definition The definition.
            @param forMain    Whether or not this is for the [MAIN] code. */
        private void writeMethod(PrintStream out, String definition, boolean forMain)
          throws IOException {
            // Assemble the definitions:
            String[] defs = parseDefs(definition);
            String beg = defs[0];
            String type = defs[1].replaceAll("[ ]", "");
            String nameGet = defs[2];
            String nameSet = defs[3];
            String text = defs[4];
            String size = null;
            String methodGet = null;
            String methodSet = null;
            // Determine the correct offset:
            if (beg.equals("~")) {
                beg = getIndex();
            } else {
                setIndex(beg);
            }
            // Add the base offset:
            if (!forMain) {
                beg = "(this.offset + ("+beg+"))";
            }
            // Strip quotes:
            if (text.startsWith("\"")) {
                text = text.substring(1).trim();
            }
            if (text.endsWith("\"")) {
                text = text.substring(0, text.length()-1).trim();
            }
            if (text.endsWith(".")) {
                text = text.substring(0, text.length()-1).trim();
            }
            if (nameGet.length() == 0) {
                nameGet = "<none>";
            }
            if (nameSet.length() == 0) {
                nameSet = "<none>";
            }
            if (text.length() == 0) {
                text = "unknown";
            }
            // Construct the size array:
            if ((type.indexOf("(") > 0) && type.endsWith(")")) {
                size = (type.substring(
                  type.indexOf("(")+1, type.length()-1)).trim();
                type = type.substring(0, type.indexOf("(")).trim();
            }
            if ((type.indexOf("[") > 0) && type.endsWith("]")) {
                size = (type.substring(
                  type.indexOf("[")+1, type.length()-1)).trim();
                type = type.substring(0, type.indexOf("[")).trim();
            }
            // Determine the text:
            if (BBConv.getPrimitiveLength(type) != null) {
                // A primitive type:
                String bytes = BBConv.getPrimitiveLength(type);
                String sets = null, gets = null;
                // Determine the get/set methods:
                if (type.equals("byte")) {
                    methodGet = "get";
                    methodSet = "put";
                } else {
                    methodGet = "get"+type.substring(0, 1).toUpperCase()
                      +type.substring(1);
                    methodSet = "put"+type.substring(0, 1).toUpperCase()
                      +type.substring(1);
                }
                // Generate the getter:
                if (!nameGet.equals("<none>")) {
                    if (size == null) {
                        gets = GET_PRIMITIVE_VALUE;
                    } else {
                        gets = GET_PRIMITIVE_ARRAY;
                    }
                    gets = useTemplate(gets, text, nameGet, type, methodGet, beg,
                      size, bytes);
                }
                // Generate the setter:
                if (!nameSet.equals("<none>")) {
                    if (size == null) {
                        sets = SET_PRIMITIVE_VALUE;
                    } else {
                        sets = SET_PRIMITIVE_ARRAY;
                    }
                    sets = useTemplate(sets, text, nameSet, type, methodSet, beg,
                      size, bytes);
                    // Add fix for reading AUX (integer data types)
                    if ((size != null) && nameSet.equals("setReadAux") && type.equals("byte")) {
                        sets += useTemplate(SET_PRIMITIVE_ARRAY_FROM_SHORT_TO_BYTE,
                          text, nameSet, type, methodSet, beg, size, bytes);
                    }
                }
                // Add the length:
                addToIndex(BBConv.getPrimitiveLength(type), size);
                // Assemble the generated code:
                methodGet = gets;
                methodSet = sets;
            } else if (type.equals("AsciiChar") && (size == null)) {
                // An ASCII character:
                String gets = null, sets = null;
                // Generate the getter:
                if (!nameGet.equals("<none>")) {
                    gets = GET_ASCII_CHAR;
                    gets = useTemplate(gets, text, nameGet, null, null, beg,
                      null, null);
                }
                // Generate the setter:
                if (!nameSet.equals("<none>")) {
                    sets = SET_ASCII_CHAR;
                    sets = useTemplate(sets, text, nameSet, null, null, beg,
                      null, null);
                }
                // Add the length:
                addToIndex("1");
                // Assemble the generated code:
                methodGet = gets;
                methodSet = sets;
            } else if ((size != null) && type.equals("AsciiString")) {
                // An ASCII string:
                String gets = null, sets = null;
                // Generate the getter:
                if (!nameGet.equals("<none>")) {
                    gets = GET_ASCII_STRING;
                    gets = useTemplate(gets, text, nameGet, null, null, beg,
                      size, null);
                }
                // Generate the setter:
                if (!nameSet.equals("<none>")) {
                    sets = SET_ASCII_STRING;
                    sets = useTemplate(sets, text, nameSet, null, null, beg,
                      size, null);
                }
                // Add the length:
                addToIndex(size);
                // Assemble the generated code:
                methodGet = gets;
                methodSet = sets;
            } else if ((size != null) && type.equals("CString")) {
                // A null-terminated C string:
                String gets = null, sets = null;
                // Generate the getter:
                if (!nameGet.equals("<none>")) {
                    gets = GET_C_STRING;
                    gets = useTemplate(gets, text, nameGet, null, null, beg,
                      size, null);
                }
                // Generate the setter:
                if (!nameSet.equals("<none>")) {
                    sets = SET_C_STRING;
                    sets = useTemplate(sets, text, nameSet, null, null, beg,
                      size, null);
                }
                // Add the length:
                addToIndex(size);
                // Assemble the generated code:
                methodGet = gets;
                methodSet = sets;
            } else if ((size!= null) && type.equals("FortranString")) {
                // A space-padded Fortran string:
                String gets = null, sets = null;
                // Generate the getter:
                if (!nameGet.equals("<none>")) {
                    gets = GET_FORTRAN_STRING;
                    gets = useTemplate(gets, text, nameGet, null, null, beg,
                      size, null);
                }
                // Generate the setter:
                if (!nameSet.equals("<none>")) {
                    sets = SET_FORTRAN_STRING;
                    sets = useTemplate(sets, text, nameSet, null, null, beg,
                      size, null);
                }
                // Add the length:
                addToIndex(size);
                // Assemble the generated code:
                methodGet = gets;
                methodSet = sets;
            } else if (BBConv.getPrimitiveLength(size) != null
              && type.equals("Boolean")) {
                // A boolean stored as a primitive type:
                String sets = null, gets = null;
                // Determine the get/set methods:
                if (size.equals("byte")) {
                    methodGet = "get";
                    methodSet = "put";
                } else {
                    methodGet = "get"+size.substring(0, 1).toUpperCase()
                      +size.substring(1);
                    methodSet = "put"+size.substring(0, 1).toUpperCase()
                      +size.substring(1);
                }
                // Generate the getter:
                if (!nameGet.equals("<none>")) {
                    gets = GET_BOOLEAN;
                    gets = useTemplate(gets, text, nameGet, size, methodGet, beg,
                      null, null);
                }
                // Generate the setter:
                if (!nameSet.equals("<none>")) {
                    sets = SET_BOOLEAN;
                    sets = useTemplate(sets, text, nameSet, size, methodSet, beg,
                      null, null);
                }
                // Add the length:
                addToIndex(BBConv.getPrimitiveLength(size));
                // Assemble the generated code:
                methodGet = gets;
                methodSet = sets;
            } else if (!type.equals("MAIN") && (recordsMap.get(type) != null)) {
                // A structure type (getter only):
                String gets = null;
                String bytes = recordsMap.get(type).getSize();
                // Generate the getter:
                if (!nameGet.equals("<none>")) {
                    if (size == null) {
                        gets = GET_RECORD_VALUE;
                    } else {
                        gets = GET_RECORD_ARRAY;
                    }
                    gets = useTemplate(gets, text, nameGet, type, null, beg,
                      size, bytes);
                }
                // Add the length:
                addToIndex(bytes, size);
                // Assemble the generated code:
                methodGet = gets;
            } else {
                throw new RuntimeException("Invalid type '"+type+"'");
            }
            // Optionally adjust the text:
            if (forMain && isStatic) {
                if (methodGet != null) {
                    methodGet = methodGet.replaceAll("[$]mods[$]", "public static");
                }
                if (methodSet != null) {
                    methodSet = methodSet.replaceAll("[$]mods[$]", "public static");
                }
            } else {
                if (methodGet != null) {
                    methodGet = methodGet.replaceAll("[$]mods[$]", "public");
                }
                if (methodSet != null) {
                    methodSet = methodSet.replaceAll("[$]mods[$]", "public");
                }
                if (!forMain) {
                    if (methodGet != null) {
                        methodGet = tab+methodGet.replaceAll("\n", "\n"+tab);
                    }
                    if (methodSet != null) {
                        methodSet = tab+methodSet.replaceAll("\n", "\n"+tab);
                    }
                }
            }
            // Write the text:
            if (methodGet != null) {
                out.println(methodGet);
            }
            if (methodSet != null) {
                out.println(methodSet);
            }
            if (methodGet != null) {
                dumpCode.add(nameGet);
            }
        }
        /** Parses the definition.
            @param definition The definition.
            @return The array of [offset, type, getter, setter, comment]. */
        private String[] parseDefs(String definition) {
            String[] array = null;
            Parser parser = new Parser(definition);
            parser.clean(false);
            array = parser.getArray(parser.elements());
            return array;
        }
        /** Gets the index.
            @return The index. */
        private String getIndex() {
            if (index == null) {
                index = "0";
            }
            return index;
        }
        /** Sets the index.
            @param index The index. */
        private void setIndex(String index) {
            this.index = index;
        }
        /** Adds to the index.
            @param value The value. */
        private void addToIndex(String value) {
            index = BBConv.add(index, value);
        }
        /** Adds to the index.
            @param value The value.
            @param size  The size. */
        private void addToIndex(String value, String size) {
            addToIndex(BBConv.mul(value, size));
        }
        /** Defines a record definition. */
        private static class RecordDef {
            /** The name. */ private final String name;
            /** The size. */ private final String size;
            /** The list of definitions. */
            private final Vector<String> defs = new Vector();
            /** Creates a new instance.
                @param name The name.
                @param size The size. */
            public RecordDef(String name, String size) {
                this.name = name;
                this.size = size;
            }
            /** Gets the name.
                @return The name. */
            public String getName() {
                return name;
            }
            /** Gets the size.
                @return The size. */
            public String getSize() {
                return size;
            }
            /** Gets the records definitions.
                @return The record definitions. */
            public Vector<String> getRecordDefs() {
                return defs;
            }
        }
        // Use the specified template:
        private String useTemplate(String text, String replacement, String name,
          String type, String method, String pos, String size, String bytes) {
            // Clean the inputs:
            if (replacement == null) {
                replacement = "";
            }
            if (name == null) {
                name = "";
            }
            if (type == null) {
                type = "";
            }
            if (method == null) {
                method = "";
            }
            if (pos == null) {
                pos = "";
            }
            if (size == null) {
                size = "";
            }
            if (bytes == null) {
                bytes = "";
            }
            // Fix the replacement:
            if (replacement.endsWith(".")) {
                replacement = replacement.substring(0, replacement.length()-1);
            }
            // Clean the inputs for replcement:
            replacement = StringUtil.textToReplacement(replacement.replaceAll("[.]",
              "&#46;"));
            name        = StringUtil.textToReplacement(name);
            type        = StringUtil.textToReplacement(type);
            method      = StringUtil.textToReplacement(method);
            pos         = StringUtil.textToReplacement(pos);
            size        = StringUtil.textToReplacement(size);
            bytes       = StringUtil.textToReplacement(bytes);
            // Perform the replcement:
            text = text.replaceAll("[$]text[$]", replacement);
            text = text.replaceAll("[$]name[$]", name);
            text = text.replaceAll("[$]type[$]", type);
            text = text.replaceAll("[$]method[$]", method);
            text = text.replaceAll("[$]pos[$]", pos);
            text = text.replaceAll("[$]size[$]", size);
            text = text.replaceAll("[$]bytes[$]", bytes);
            return text;
        }
    }
    /** BBConv converts Fortran STRUCTURE definitions into a Java byte
        buffer wrapper class containing BBMakeDefs definitions and, for
        static wrappers, a C file with the native byte buffer accessor.
    */
    private static class BBConv {
        /** Whether or not to use Javadoc &lt;BR&gt; tags. */
        static final boolean USE_JAVADOC_BREAK = true;
        /** The structures. */
        private Vector<Struct> structs = new Vector();
        /** The structures map. */
        private Hashtable<String,Struct> structsMap = new Hashtable();
        /** The include list. */
        private java.util.Stack<InputFile> includeList = new java.util.Stack();
        /** The class substitutions. */
        private final String classSubs;
        /** The includes. */
        private final String includes;
        /** Whether or not the native methods should be static. */
        private final boolean isStatic;
        /** Whether or not the class should be package private. */
        private final boolean pkgPrivate;
        /** Creates a mew instance.
            @param classSubs  The name used for a structure called "Class"
                              (if null, "Class_" is used).
            @param includes   The native include files (if null, none
                              are added to the .c file automatically).
            @param isStatic   Whether or not the native methods should be
                              static.
            @param pkgPrivate Whether or not the class should be package
                              private. */
        private BBConv(String classSubs, String includes, boolean isStatic,
          boolean pkgPrivate) {
            this.classSubs = (classSubs == null)? "Class_" : classSubs;
            this.includes = includes;
            this.isStatic = isStatic;
            this.pkgPrivate = pkgPrivate;
        }
        /** Converts the Fortran STRUCTURE definitions in the input file into
            a Java byte buffer wrapper class (and, for static wrappers, a C
            file with the native byte buffer accessor).
            @param inputFile The input Fortran file.
            @param javaFile  The output Java file (e.g. Common.java).
            @param cFile     The output C file (only used for static
                             wrappers).
            @param structName The structure name or null (in which case
                              no structure information will be definied).
            @param description The native structure variable used by the C
                               code or null.
            @throws IOException When there is an IO exception.  */
        private void process(File inputFile, File javaFile,
                             File cFile, String structName, String description)
                                        throws IOException {
            // Setup:
            includeList.push(new InputFile(inputFile));
            PrintStream javaOut  = new PrintStream(new FileOutputStream(javaFile));
            PrintStream cOut = isStatic? new PrintStream(new FileOutputStream(cFile))
              : null;
            java.util.Stack includeStack = new java.util.Stack();
            Vector structVector = null;
            Vector defs      = new  Vector();
            Hashtable defsMap    = new Hashtable();
            // Read the first line:
            String line = getIn().readLine();
            String next = getIn().readLine();
            String structLang = null;
            String offset = "0";
            String max = null;
            // Read and process each line:
            while (!includeList.isEmpty()) {
                // Strip line:
                line = line.replaceAll("[\t]", "    ");
                if (!line.startsWith(" ")) {
                    // Not a statement line (e.g. a comment), skip it.
                } else if ((next != null) && next.startsWith("     &")) {
                    // Join the continuation line:
                    line += next.substring(6);
                    next = getIn().readLine();
                    continue;
                } else {
                    // Strip comment:
                    String comment = null;
                    int index = line.indexOf('!');
                    if (index >= 0) {
                        comment = line.substring(index+1).replaceAll("\t"," ").trim();
                        line = line.substring(0, line.indexOf('!'));
                    } else {
                        comment = "";
                    }
                    // Strip whitespace and upcase:
                    line = line.replaceAll("[ ]", "").toUpperCase();
                    if (line.length() == 0) {
                        // Skip empty line.
                    } else if (line.equals("IMPLICITNONE")) {
                        // Not used for Java.
                    } else if (line.startsWith("EXTERNAL")) {
                        // Not used for Java.
                    } else if (structLang == null
                      && line.startsWith("STRUCTURE/")
                      && line.endsWith("/")) {
                        // Get the name:
                        structLang = line.substring(10, line.length()-1);
                        structVector = new Vector();
                    } else if ((structLang != null)
                      && line.equals("ENDSTRUCTURE")) {
                        // Finish the structure:
                        Struct struct = new Struct(
                          toTitleCase(structLang),
                          max(max, offset),
                          (JavaDef[])structVector.toArray(new JavaDef[0]),
                          comment);
                        structs.add(struct);
                        structsMap.put(struct.getName(), struct);
                        structLang = null;
                        structVector = null;
                        offset = "0";
                        max = null;
                    } else if ((structLang != null) && line.equals("UNION")) {
                        // Push the offset at the start of the union:
                        includeStack.push(offset);
                    } else if (((structLang != null)
                      && line.equals("ENDUNION") && (includeStack.size() > 0))) {
                        includeStack.pop();
                        offset = max;
                    } else if (((structLang != null)
                      && line.equals("MAP") && (includeStack.size() > 0))) {
                        // Nothing to do, each map starts at the union offset.
                    } else if (((structLang != null)
                      && line.equals("ENDMAP") && (includeStack.size() > 0))) {
                        // Track the largest map and reset to the union offset:
                        max = max(max, offset);
                        offset = includeStack.peek().toString();
                    } else if (structLang == null) {
                        // This is for the top level only:
                        if (line.startsWith("PARAMETER(") && line.endsWith(")")
                          && (line.indexOf('=') > 0)) {
                            // Find the variable:
                            String name = line.substring(10, line.indexOf('='));
                            String val = line.substring(line.indexOf('=')+1,
                              line.length()-1);
                            JavaDef def = (JavaDef)defsMap.get(name);
                            if (def == null) {
                                javaOut.close();
                                if (cOut != null) {
                                    cOut.close();
                                }
                                throw new RuntimeException("Can not find '"+name+"' as specified in '"+line+"'.");
                            }
                            // Assign the value:
                            def.setValue(val);
                        } else if (line.startsWith("POINTER(") && line.endsWith(")")) {
                            // Not used (information):
                            Shell.info("Skipping POINTER  definition not used in Java ("+line+").");
                        } else if (line.startsWith("COMMON")) {
                            // Not used (simple typedef):
                            Shell.info("Skipping COMMON   definition not used in Java ("+line+").");
                        } else {
                            // Various:
                            JavaDef[] list = toJavaDef(line, null, comment);
                            for (JavaDef def : list) {
                                // Add to the structues map:
                                defs.add(def);
                                defsMap.put(def.getName(), def);
                            }
                        }
                    } else {
                        // Process the line:
                        JavaDef[] list = toJavaDef(line, offset, comment);
                        for (JavaDef def : list) {
                            offset = add(offset, def.getByteLength());
                            structVector.add(def);
                            // Add group:
                            String type = def.getType();
                            if (def.getSize() != null) {
                                type += "["+def.getSize()+"]";
                            }
                        }
                    }
                }
                // Read next input line:
                String[] array = readNextLines(next);
                line = array[0];
                next = array[1];
                // Roll back to previous input:
                if (line == null) {
                    getIn().close();
                    includeList.pop();
                    line = "";
                    next = "";
                }
            }
            // Write the structure:
            if ((structName == null) || (structName.length() == 0)) {
                structName = null;
            } else {
                // Get the struct defs:
                Struct struct = structsMap.get(toTitleCase(structName));
                if (struct == null) {
                    javaOut.close();
                    if (cOut != null) {
                        cOut.close();
                    }
                    throw new MidasException("Structure '"+toTitleCase(
                      structName)+"' not found.");
                }
                // Figure out if things are used:
                setUsageFlags(struct);
                // Write wrapper:
                javaOut.println("/***********************************/");
                javaOut.println("/* THIS IS AN AUTO-GENERATED CLASS */");
                javaOut.println("/*       !!! DO NOT EDIT !!!       */");
                javaOut.println("/***********************************/");
                javaOut.println("// <BBMakeDefs>");
                for (Struct value : structs) {
                    JavaDef[] array = value.getJavaDefs();
                    // Write only the used struct's:
                    if (value.isUsed()) {
                        // Write the header:
                        if (toTitleCase(structName).equals(value.getName())) {
                            javaOut.println("// <MAIN>");
                        } else {
                            javaOut.println("// <"+value.getName()
                              +" size=\""+value.getBytes()+"\">");
                        }
                        // each element in a structure
                        for (int i = 0; i < array.length; i++) {
                            String name = toTitleCase(array[i].getName());
                            String offset2 = array[i].getOffset();
                            // Use '~' (follows the previous definition) when the
                            // offset directly follows the previous definition:
                            if (i != 0) {
                                String offDef2 = add(array[i-1].getOffset(), array[i-1].getByteLength());
                                String offDef3 = add(array[i-1].getByteLength(), array[i-1].getOffset());
                                if (offset2.equals(offDef2) || offset2.equals(offDef3)) {
                                    offset2 = "~";
                                }
                            }
                            String name2 = "//  "+StringUtil.padLeft(offset2, 4)+", "
                              +array[i].getType();
                            if (array[i].getSize() != null) {
                                name2 += "["+array[i].getSize()+"]";
                            }
                            name2 = StringUtil.padRight(name2, 30);
                            name2 = StringUtil.padRight(name2
                              +", get"+name, 55);
                            name2 = StringUtil.padRight(name2
                              +", set"+name, 80);
                            name2 = name2+", \""+array[i].getComment()+"\"";
                            javaOut.println(name2);
                        }
                        if (toTitleCase(structName).equals(value.getName())) {
                            javaOut.println("// </MAIN>");
                        } else {
                            javaOut.println("// </"+value.getName()+">");
                        }
                    }
                }
                javaOut.println("// </BBMakeDefs>");
            }
            // Write file:
            String fullName = javaFile.getAbsolutePath();
            String name = javaFile.getName();
            String pkg;
            // Determine package name:
            if (fullName.startsWith(Shell.getNmRoot())) {
                pkg = fullName.substring(Shell.getNmRoot().length()).replace(
                  File.separatorChar, '.');
            } else {
                pkg = fullName.replace(File.separatorChar, '.');
            }
            if (name.endsWith(".java")) {
                name = name.substring(0, name.length()-5);
            }
            if (pkg.startsWith(".")) {
                pkg = pkg.substring(1);
            }
            if (pkg.endsWith(name+".java")) {
                pkg = pkg.substring(0, pkg.length()-(name+".java").length()-1);
            }

            javaOut.println("package "+pkg+";");
            javaOut.println();
            javaOut.println("import java.nio.ByteBuffer;");
            javaOut.println("import java.nio.ByteOrder;");
            javaOut.println();
            javaOut.println("import nxm.sys.lib.Shell;");
            javaOut.println();
            javaOut.println();
            javaOut.println("/** A class that wraps the native "+structName+" structure for "
              +description+"; this is an automatically generated class. DO NOT EDIT!!!\n"
              +"    @author Auto-Generated by: CONVERT IN="+inputFile
              +" CONV=FSTRUCT2JAVA OUT="+javaFile+" FORM="+structName+"\n"
              +" */");
            if (pkgPrivate) {
                javaOut.println("class "+name+" {");
            } else {
                javaOut.println("public class "+name+" {");
            }
            if (structName != null) {
                if (isStatic) {
                    javaOut.println("  /** Loads the JNI library. */");
                    javaOut.println("  static {");
                    javaOut.println("    Shell.loadLibrary("+name
                      +".class.getName());");
                    javaOut.println("  }");
                    javaOut.println("  ");
                    javaOut.println("  /** The byte buffer to use. */");
                    javaOut.println("  private static ByteBuffer byteBuffer;");
                    javaOut.println("  ");
                    javaOut.println("  /** Creates a new instance. */");
                    javaOut.println("  private "+name+"() { }");
                    javaOut.println("  ");
                    javaOut.println("  /** Gets the byte buffer.");
                    javaOut.println("      @return The byte buffer.");
                    javaOut.println("   */");
                    javaOut.println("  public static ByteBuffer getByteBuffer() {");
                    javaOut.println("    if (byteBuffer == null) {");
                    javaOut.println("      byteBuffer = getByteBuffer0();");
                    javaOut.println("      byteBuffer.order(ByteOrder.nativeOrder());");
                    javaOut.println("    }");
                    javaOut.println("    return byteBuffer;");
                    javaOut.println("  }");
                    javaOut.println("  ");
                    javaOut.println("  /** Gets the byte buffer. This should only be called by getByteBuffer().<br>");
                    javaOut.println("      <br>");
                    javaOut.println("      WARNING: The byte buffer returned by this method will need to have its");
                    javaOut.println("               byte order set using byteBuffer.order(ByteOrder.nativeOrder())");
                    javaOut.println("               before it can be accessed.");
                    javaOut.println("               ");
                    javaOut.println("      @return The byte buffer.");
                    javaOut.println("   */");
                    javaOut.println("  private static native ByteBuffer getByteBuffer0();");
                    javaOut.println("  ");
                } else {
                    javaOut.println("  /** The byte buffer to use. */");
                    javaOut.println("  private final ByteBuffer byteBuffer;");
                    javaOut.println("  ");
                    javaOut.println("  /** Creates a new instance.");
                    javaOut.println("      @param byteBuffer The byte buffer to use.");
                    javaOut.println("   */");
                    javaOut.println("  public "+name+"(ByteBuffer byteBuffer) {");
                    javaOut.println("    this.byteBuffer = byteBuffer;");
                    javaOut.println("  }");
                    javaOut.println("  ");
                    javaOut.println("  /** Gets the byte buffer.");
                    javaOut.println("      @return The byte buffer.");
                    javaOut.println("   */");
                    javaOut.println("  public ByteBuffer getByteBuffer() {");
                    javaOut.println("    return byteBuffer;");
                    javaOut.println("  }");
                }
            }
            // Write each definition:
            for (Object def1 : defs) {
                JavaDef def = (JavaDef)def1;
                String type = "public static final";
                String valueText = def.getType();
                String value = "";
                String comment = "unknown";
                boolean skip = false;
                // Set the comments:
                if ((def.getComment() != null)
                  && (def.getComment().trim().length() > 0)) {
                    comment = def.getComment();
                }
                // Determin if we use the value:
                if (def.getValue() != null) {
                    value = " = "+def.getValue();
                } else {
                    // Skip it if there is no structure, otherwise make it protected:
                    if (structName == null) {
                        skip = true;
                    }
                    type = "protected";
                }
                // Check for the name of the struct:
                if (structName != null  && toTitleCase(structName).equals(valueText)) {
                    valueText = name;
                    if (value.equals("")) {
                        type = "public static final";
                        value = " = new "+name+"()";
                    }
                } else if (valueText.startsWith("Boolean(")
                  && valueText.endsWith(")")) {
                    valueText = valueText.substring(8, valueText.length()-1);
                } else if ((valueText.indexOf("String(") >= 0)
                  && valueText.endsWith(")")) {
                    valueText = "String";
                    if ((value != null) && value.startsWith(" = '")
                      && value.endsWith("'")) {
                        value = " = \""+value.substring(4, value.length()-1)
                          +"\"";
                    }
                } else {
                    // Convert Fortran exponents (e.g. 1D+5) to Java (1e5):
                    value = value.replaceAll("([0-9]+)([dDeE][+])([0-9]+)",
                      "$1e$3")
                      .replaceAll("([0-9]+)([dDeE][-])([0-9]+)", "$1e-$3");
                    if (valueText.equals("float")) {
                        value = value+"f";
                    }
                    if (valueText.equals("double")) {
                        value = value+"d";
                    }
                }
                // Filter out non-referenced structs:
                if ((structsMap.get(valueText) != null)
                  && !structsMap.get(valueText).isUsed()) {
                    skip = true;
                }
                // Write the text:
                if (!skip) {
                    comment = comment.replaceAll("[.]", "&#46;");
                    javaOut.println("  /** "+comment+" */");
                    javaOut.println("  "+type+" "+valueText +" "+def.getName()
                      +value+";");
                    javaOut.println("  ");
                } else {
                    Shell.info("Skipping VARIABLE definition not used in Java ("+def.getName()+").");
                }
            }
            // Save and quit:
            javaOut.println("}");
            javaOut.println();
            String fileName = pkg.replace('.', '_')+"_"+name;
            if (isStatic) {
                cOut.println("");
                if (includes != null) {
                    if (includes.trim().length() > 0) {
                        String[] array = includes.trim().split("[,]");
                        for (String include : array) {
                            include = include.trim();
                            if (include.length() > 0) {
                                if (include.startsWith("<")
                                  && include.endsWith(">")) {
                                    cOut.println("#include "+include);
                                } else {
                                    cOut.println("#include \""+include+"\"");
                                }
                            }
                        }
                    }
                }
                cOut.println("#include <"+fileName+".h>");
                cOut.println("");
                cOut.println("");
                cOut.println("#ifdef __cplusplus");
                cOut.println("extern \"C\"");
                cOut.println("{");
                cOut.println("#endif");
                cOut.println("");
                cOut.println("");
                cOut.println("JNIEXPORT jobject JNICALL Java_"
                  +fileName+"_getByteBuffer0"
                  +"(JNIEnv * env, jclass obj) {");
                cOut.println("  return (*env)->NewDirectByteBuffer(env, "
                  +description+", "
                  +"sizeof("+structName+"));");
                cOut.println("}");
                cOut.println("");
                cOut.println("#ifdef __cplusplus");
                cOut.println("}");
                cOut.println("#endif");
                // Close c file:
                cOut.close();
            }
            if (!includeList.isEmpty()) {
                getIn().close();
            }
            javaOut.close();
        }
        /** Converts a Fortran declaration to a <code>JavaDef</code>.
            @param line    The line.
            @param offset  The current offset.
            @param comment The comment.
            @return The conversion. */
        private JavaDef[] toJavaDef(String line, String offset, String comment) {
            JavaDef[] array = null;
            JavaDef def = null;
            int star = line.indexOf('*');
            int pare = line.indexOf('(');
            String type = null;
            String name = null;
            String size = null;
            String init = null;
            if (line.startsWith("RECORD/")) {
                // A structure record.
                line = line.substring(7);
                int k = line.indexOf('/');
                // Add the definitions:
                type = line.substring(0, k);
                name = line.substring(k+1);
                if (name.indexOf('(') > 1) {
                    size = name.substring(
                      name.indexOf('(')+1, name.indexOf(')'));
                    name = name.substring(0, name.indexOf('('));
                    size = getArrayLength(size);
                }
                def = new JavaDef(
                  toTitleCase(type), size, name, offset, comment, null, true);
            } else if ((star > 0) && ((pare < 0) || (pare > star))) {
                // A variable definition:
                type = line.substring(0, star);
                String kind;
                if (line.charAt(star+1) == '(') {
                    int k = line.indexOf(')');
                    kind = line.substring(star+2, k);
                    name = line.substring(k+1);
                } else {
                    int k = star+1;
                    while ((k <= line.length()) && Character.isDigit(
                      line.charAt(k))) {
                        k++;
                    }
                    kind = line.substring(star+1, k);
                    name = line.substring(k);
                }
                if (name.indexOf('(') > 1) {
                    size = name.substring(
                      name.indexOf('(')+1, name.indexOf(')'));
                    name = name.substring(0, name.indexOf('('));
                    size = getArrayLength(size);
                }
                if ((size != null) && (size.indexOf(',') > 0)) {
                    init = null;
                    String dim = null;
                    while (size.indexOf(',') > 0) {
                        dim = size.substring(0, size.indexOf(','));
                        size = size.substring(size.indexOf(',')+1);
                        init = mul(init, dim);
                    }
                    size = mul(init, size);
                }
                // The total number of bytes:
                String bytes = mul(kind, size);
                if (type.equals("INTEGER")) {
                    if (kind.equals("1")) {
                        def = new JavaDef(
                          "byte", size, name, offset, comment);
                    } else if (kind.equals("2")) {
                        def = new JavaDef(
                          "short", size, name, offset, comment);
                    } else if (kind.equals("4")) {
                        def = new JavaDef(
                          "int", size, name, offset, comment);
                    } else if (kind.equals("8")) {
                        def = new JavaDef(
                          "long", size, name, offset, comment);
                    } else {
                        throw new RuntimeException(
                          "Unknown type '"+type+"' in '"+line+"'.");
                    }
                } else if (type.equals("FLOAT") || type.equals("REAL")) {
                    if (kind.equals("4")) {
                        def = new JavaDef(
                          "float", size, name, offset, comment);
                    } else if (kind.equals("8")) {
                        def = new JavaDef(
                          "double", size, name, offset, comment);
                    } else {
                        throw new RuntimeException(
                          "Unknown type '"+type+"' in '"+line+"'.");
                    }
                } else if (type.equals("COMPLEX")) {
                    if (kind.equals("8")) {
                        def = new JavaDef(
                          "float[2]", size, name, offset, comment);
                    } else if (kind.equals("16")) {
                        def = new JavaDef(
                          "double[2]", size, name, offset, comment);
                    } else {
                        throw new RuntimeException(
                          "Unknown type '"+type+"' in '"+line+"'.");
                    }
                } else if (type.equals("LOGICAL")) {
                    if (kind.equals("1")) {
                        def = new JavaDef(
                          "Boolean(byte)", size, name, offset, comment);
                    } else if (kind.equals("2")) {
                        def = new JavaDef(
                          "Boolean(short)", size, name, offset, comment);
                    } else if (kind.equals("4")) {
                        def = new JavaDef(
                          "Boolean(int)", size, name, offset, comment);
                    } else if (kind.equals("8")) {
                        def = new JavaDef(
                          "Boolean(long)", size, name, offset, comment);
                    } else {
                        throw new RuntimeException(
                          "Unknown type '"+type+"' in '"+line+"'.");
                    }
                } else if (type.equals("BYTE")) {
                    if (kind.equals("1")) {
                        def = new JavaDef(
                          "byte", size, name, offset, comment);
                    } else {
                        def = new JavaDef(
                          "byte", bytes, name, offset, comment);
                    }
                } else if (type.equals("CHARACTER")) {
                    if (bytes.equals("1")) {
                        def = new JavaDef(
                          "AsciiChar", null, name, offset, comment);
                    } else {
                        def = new JavaDef(
                          "FortranString("+bytes+")", null, name, offset, comment);
                    }
                } else {
                    throw new RuntimeException(
                      "Unknown type '"+type+"' in '"+line+"'.");
                }
            } else if (line.startsWith("BYTE")) {
                array = toJavaDef("BYTE*1"+line.substring(4), offset, comment);
            } else if (line.startsWith("CHARACTER")) {
                array = toJavaDef("CHARACTER*1"+line.substring(9), offset, comment);
            } else {
                throw new RuntimeException(
                  "Unknown type '"+type+"' in '"+line+"'.");
            }
            // Make list:
            if (array == null) {
                if (def.getName().indexOf(',') > 1) {
                    String[] names = def.getName().split("[,]");
                    array = new JavaDef[names.length];
                    for (int i = 0; i < names.length; i++) {
                        array[i] = new JavaDef(
                          def.getType(), def.getSize(), names[i], def.getOffset(),
                          def.getComment());
                    }
                } else {
                    array = new JavaDef[] { def } ;
                }
            }
            return array;
        }
        /** Sets the usage flags.
            @param struct The struct. */
        private void setUsageFlags(Struct struct) {
            struct.setUsed(true);
            JavaDef[] defs = struct.getJavaDefs();
            for (JavaDef def : defs) {
                Struct next = structsMap.get(def.getType());
                if ((next != null) && !next.isUsed()) {
                    setUsageFlags(next);
                }
            }
        }
        /** Gets the length of the array using the given size as an array subscript.
            @param size The array subscript (e.g. <code>1:100</code>).
            @return The size (e.g. <code>100</code>). */
        private static String getArrayLength(String size) {
            String value = null;
            int i = size.indexOf(',');
            int k = size.indexOf(':');
            if (i > 0) {
                // An array:
                value = mul(getArrayLength(size.substring(0, i)),
                  getArrayLength(size.substring(i+1)));
            } else if (k > 0) {
                // A range
                String min = size.substring(0, size.indexOf(':'));
                String max = size.substring(size.indexOf(':')+1);
                if (min.equals("1")) {
                    value = max;
                } else if (min.equals("0")) { // min == "0"
                    value = add(max, "1");
                } else {
                    value = add(max, "1")+"-"+min;
                }
            } else {
                value = size;
            }
            return value;
        }
        /** Defines a Java definition converted from a Fortran declaration. */
        private class JavaDef {
            /** The type. */        private String type;
            /** The size. */        private String size;
            /** The name. */        private String name;
            /** The offset. */      private String offset;
            /** The comment. */     private String comment;
            /** The value. */       private String val;
            /** The is record. */   private boolean rec;
            /** Creates a new instance.
                @param type    The type.
                @param size    The size.
                @param name    The name.
                @param offset  The offset.
                @param comment The comment. */
            public JavaDef(String type, String size, String name,
              String offset, String comment) {
                this(type, size, name, offset, comment, null, false);
            }
            /** Creates a new instance.
                @param type    The type.
                @param size    The size.
                @param name    The name.
                @param offset  The offset.
                @param comment The comment.
                @param val  The value.
                @param rec     Whether or not it is a record. */
            public JavaDef(String type, String size, String name,
              String offset, String comment, String val, boolean rec) {
                this.type    = type;
                this.size    = size;
                this.name    = name;
                this.offset  = offset;
                this.comment = comment;
                this.val  = val;
                this.rec     = rec;
            }
            /** Sets the value.
                @param val The value. */
            private void setValue(String val) {
                this.val = val;
            }
            /** Gets the type.
                @return The type. */
            private String getType() {
                return type;
            }
            /** Gets the size.
                @return The size. */
            private String getSize() {
                return size;
            }
            /** Gets the name.
                @return The name. */
            private String getName() {
                return name;
            }
            /** Gets the value.
                @return The value. */
            private String getValue() {
                return val;
            }
            /** Gets the offset.
                @return The offset. */
            private String getOffset() {
                return offset;
            }
            /** Gets the comment.
                @return The comment. */
            private String getComment() {
                return comment;
            }
            /** Gets whether or not this is a records.
                @return Whether or not it is a record. */
            private boolean isRecord() {
                return rec;
            }
            /** Gets the byte length.
                @return The byte length. */
            private String getByteLength() {
                String length = null;
                if (isRecord()) {
                    Struct struct = structsMap.get(getType());
                    if (struct == null) {
                        throw new RuntimeException("Can not reference '"
                          +getType()+"' before it is defined.");
                    }
                    length = mul(struct.getBytes(), getSize());
                } else {
                    length = mul(getLength(getType()), getSize());
                }
                return length;
            }
        }
        /** Defines a structure. */
        private static class Struct {
            /** The name. */  private String name;
            /** The bytes. */ private String bytes;
            /** The defs. */  private JavaDef[] defs;
            /** The comment. */private String comment;
            /** The flag indicating whether or not it is used. */
            private boolean used = false;
            /** Creates a new instance.
                @param name The name.
                @param bytes The number of bytes.
                @param defs  The definitions.
                @param comment The comment. */
            public Struct(String name, String bytes, JavaDef[] defs, String comment) {
                this.name = name;
                this.bytes = bytes;
                this.defs = defs;
                this.comment = comment;
            }
            /** Gets the name.
                @return The name. */
            private String getName() {
                return name;
            }
            /** Gets the comment.
                @return The comment. */
            private String getComment() {
                return comment;
            }
            /** Gets the bytes.
                @return The bytes. */
            private String getBytes() {
                return bytes;
            }
            /** Gets the Java definitions.
                @return The Java definitions. */
            private JavaDef[] getJavaDefs() {
                return defs;
            }
            /** Gets whether or not this struct is used.
                @return Whether or not this struct is used. */
            private boolean isUsed() {
                return used;
            }
            /** Sets whether or not this struct is used.
                @param used Whether or not this struct is used. */
            private void setUsed(boolean used) {
                this.used = used;
            }
        }
        /** Adds two numbers (each number can be a more complex
            statement, such as <code>max(10 20)+2</code>.
            @param left The number.
            @param right The number.
            @return The sum. */
        static String add(String left, String right) {
            String answer = tryQuickMath(left, right, "0");
            if (answer != null) {
                // Already have an answer.
            } else {
                left = removeParens(left);
                right = removeParens(right);
                int i = left.lastIndexOf('+');
                int k = right.lastIndexOf('+');
                if (StringUtil.isInteger(left) && StringUtil.isInteger(right)) {
                    answer = Integer.toString(
                      Convert.s2l(left)+Convert.s2l(right));
                } else if ((i > 0) && StringUtil.isInteger(left.substring(i+1))) {
                    answer = left.substring(0, i)+"+"+add(
                      left.substring(i+1), right);
                } else if ((k > 0)
                  && StringUtil.isInteger(right.substring(k+1))) {
                    answer = right.substring(0, k)+"+"+add(
                      left, right.substring(k+1));
                } else if (StringUtil.isInteger(left)) {
                    answer = addParens(right)+"+"+addParens(left);
                } else {
                    answer = addParens(left)+"+"+addParens(right);
                }
            }
            return answer;
        }
        /** Multiplies two numbers (each number can be a more complex
            statement, such as <code>max(10 20)+2</code>.
            @param left The number.
            @param right The number.
            @return The product. */
        static String mul(String left, String right) {
            String answer = tryQuickMath(left, right, "1");
            if (answer != null) {
                // Already have an answer.
            } else {
                left = removeParens(left);
                right = removeParens(right);
                if (StringUtil.isInteger(left) && StringUtil.isInteger(right)) {
                    answer = Integer.toString(
                      Convert.s2l(left)*Convert.s2l(right));
                } else {
                    answer = addParens(left)+"*"+addParens(right);
                }
            }
            return answer;
        }
        /** Gets the max of two numbers (each number can be a
            more complex statement, such as <code>max(10 20)+2</code>.
            @param left The number.
            @param right The number.
            @return The max. */
        static String max(String left, String right) {
            String answer = tryQuickMath(left, right, "0");
            if (answer != null) {
                // Already have an answer.
            } else {
                left = removeParens(left);
                right = removeParens(right);
                // Try to simplify
                String leftLeft = null;
                String leftRight = null;
                String rightLeft = null;
                String rightRight = null;
                if (left.startsWith("Math.max") && left.endsWith(")")
                  && right.startsWith("Math.max") && right.endsWith(")")) {
                    leftLeft = left.substring(9, left.indexOf(',')).trim();
                    leftRight = left.substring(left.indexOf(',')+1, left.length()-1).trim();
                    rightLeft = right.substring(9, right.indexOf(',')).trim();
                    rightRight = right.substring(right.indexOf(',')+1, right.length()-1).trim();
                    if (StringUtil.isNumber(leftLeft) && StringUtil.isNumber(rightLeft)) {
                        left = max(leftLeft, rightLeft);
                        right = max(leftRight, rightRight);
                    } else if (StringUtil.isNumber(leftLeft)) {
                        left = leftLeft;
                        right = max(leftRight, right);
                    } else if (StringUtil.isNumber(rightLeft)) {
                        right = max(rightRight, left);
                        left = rightLeft;
                    }
                } else if (left.startsWith("Math.max") && left.endsWith(")")) {
                    leftLeft = left.substring(9, left.indexOf(',')).trim();
                    leftRight = left.substring(left.indexOf(',')+1, left.length()-1).trim();
                    if (StringUtil.isNumber(leftLeft) && StringUtil.isNumber(right)) {
                        left = max(leftLeft, right);
                        right = leftRight;
                    } else if (StringUtil.isNumber(leftLeft)) {
                        left = leftLeft;
                        right = max(leftRight, right);
                    }
                } else if (right.startsWith("Math.max") && right.endsWith(")")) {
                    rightLeft = right.substring(9, right.indexOf(',')).trim();
                    rightRight = right.substring(right.indexOf(',')+1, right.length()-1).trim();
                    if (StringUtil.isNumber(rightLeft) && StringUtil.isNumber(left)) {
                        left = max(rightLeft, left);
                        right = rightRight;
                    } else if (StringUtil.isNumber(rightLeft)) {
                        right = max(rightRight, left);
                        left = rightLeft;
                    }
                }
                if (StringUtil.isInteger(left) && StringUtil.isInteger(right)) {
                    answer = Integer.toString(Math.max(
                      Convert.s2l(left), Convert.s2l(right)));
                } else {
                    if (!left.startsWith("Math.max(") || !left.endsWith(")")) {
                        left = addParens(left);
                    }
                    if (!right.startsWith("Math.max(") || !right.endsWith(")")) {
                        right = addParens(right);
                    }
                    if (StringUtil.isInteger(right)) {
                        answer = "Math.max("+right+", "+left+")";
                    } else {
                        answer = "Math.max("+left+", "+right+")";
                    }
                }
            }
            return answer;
        }
        /** Adds parenthesis to the given number if it is not an integer or does not fit a variable
            naming convetion.
            @param num The number.
            @return The number encased in parenthesis. */
        private static String addParens(String num) {
            if (!num.matches("[0-9A-Za-z_]+")) {
                num = "("+num+")";
            }
            return num;
        }
        /** Removes any outer parenthesis.
            @param num The number.
            @return The number without the outer parenthesis. */
        private static String removeParens(String num) {
            num = num.trim();
            while (num.startsWith("(") && num.endsWith(")")) {
                num = num.substring(1, num.length()-1).trim();
            }
            return num;
        }
        /** Tries to find a quick answer when either number is null or equal
            to the given identity value.
            @param left The number.
            @param right The number.
            @param no The identity value.
            @return The number, or null if there is no quick answer. */
        private static String tryQuickMath(String left, String right, String no) {
            String answer = null;
            if (left == null) {
                answer = right;
            } else if (right == null) {
                answer = left;
            } else if (left.equals(no)) {
                answer = right;
            } else if (right.equals(no)) {
                answer = left;
            }
            return answer;
        }
        /** Gets the length of a primitive data type.
            @param type The type.
            @return The length. */
        static String getPrimitiveLength(String type) {
            String length = null;
            if (type == null) {
                length = null;
            } else {
                if (type.equals("double")) {
                    length = "8";
                }
                if (type.equals("float")) {
                    length = "4";
                }
                if (type.equals("long")) {
                    length = "8";
                }
                if (type.equals("int")) {
                    length = "4";
                }
                if (type.equals("short")) {
                    length = "2";
                }
                if (type.equals("byte")) {
                    length = "1";
                }
                if (type.equals("char")) {
                    length = "2";
                }
            }
            return length;
        }
        /** Gets the length.
            @param type The type.
            @return The length. */
        static String getLength(String type) {
            String dataSize = getPrimitiveLength(type);
            if (dataSize != null) {
                // Done.
            } else if (type.startsWith("Boolean(") && type.endsWith(")")) {
                dataSize = getPrimitiveLength(
                  type.substring(8, type.length()-1).trim());
            } else if (type.endsWith("[2]")) {
                dataSize = mul(getPrimitiveLength(
                  type.substring(0, type.length()-3)), "2");
            } else if (type.equals("AsciiChar")) {
                dataSize = "1";
            } else if (type.startsWith("AsciiString(")) {
                dataSize = type.substring(12, type.length()-1);
            } else if (type.startsWith("FortranString(")) {
                dataSize = type.substring(14, type.length()-1);
            } else if (type.startsWith("CString(")) {
                dataSize = type.substring(8, type.length()-1);
            }
            return dataSize;
        }
        /** Converts a given string to a title string.
            @param text The title string.
            @return The title string. */
        private String toTitleCase(String text) {
            if ((text == null) || (text.length() == 0)) {
                // Done.
            } else if (text.length() == 1) {
                text = String.valueOf(text.toUpperCase());
            } else {
                // Convert to title style:
                text = String.valueOf(Character.toUpperCase(text.charAt(0)))
                  + text.substring(1).toLowerCase();
                int i = 0;
                // Change _? to ?:
                if (text.endsWith("_")) {
                    text = text.substring(0, text.length()-1);
                }
                while ((i = text.indexOf('_')) > 0) {
                    if (text.length() < i+2) {
                        text = text.substring(0, i)
                          + String.valueOf(Character.toUpperCase(
                          text.charAt(i+1)));
                    } else {
                        text = text.substring(0, i) + String.valueOf(
                          Character.toUpperCase(text.charAt(i+1)))
                          + text.substring(i+2);
                    }
                }
            }
            if (text.endsWith("struct")) {
                text = text.subSequence(0, text.length()-6) + "Struct";
            }
            if (text.equals("Class")) {
                text = classSubs;
            }
            return text;
        }
        /** Gets the input reader.
            @return The input reader. */
        private BufferedReader getIn() {
            return includeList.peek().getReader();
        }
        /** Reads the next line, opening include files as needed.
            @param line The next line.
            @return The line array [line, next]. */
        private String[] readNextLines(String line) throws IOException {
            String next;
            // Strip whitespace and upcase:
            String text = (line != null)? line.replaceAll("[ \t]", "").toUpperCase() : "";
            // Strip comment:
            if (text.indexOf('!') >= 0) {
                text = text.substring(0, text.indexOf('!'));
            }
            // Check for an include statement:
            if (text.startsWith("INCLUDE") && text.endsWith("'")) {
                String include = text.substring(8, text.length()-1);
                String url = Shell.getSharedMidasContext().io.findResource(include, -1).getURL();
                if (url.startsWith("file:")) {
                    includeList.push(new InputFile(new File(
                      url.substring("file:".length()))));
                    line = "";
                    next = getIn().readLine();
                } else {
                    throw new MidasException("Can't find include file '"+include+"'");
                }
            } else {
                next = getIn().readLine();
            }
            // Return array:
            return new String[] { line, next };
        }
        /** Defines an input file being read. */
        private static class InputFile {
            /** The file. */
            private final File file;
            /** The line number. */
            private final LineNumberReader lineNum;
            /** The reader. */
            private final BufferedReader in;
            /** Creates a new instance.
                @param file The file.
                @throws IOException When there is a file error. */
            public InputFile(File file) throws IOException {
                this.file = file;
                lineNum = new LineNumberReader(new FileReader(file));
                in = new BufferedReader(lineNum);
            }
            /** Summarizes the input file.
                @return The file name and the current line number.
             */
            @Override
            public String toString() {
                return file.getName()+"("+lineNum.getLineNumber()+")";
            }
            /** Gets the reader.
                @return The reader. */
            private BufferedReader getReader() {
                return in;
            }
        }
    }
}
