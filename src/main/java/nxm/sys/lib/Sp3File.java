/*
 * Reads an SP3 orbit text file into memory when it is opened for input, and serves it as a
 * read-only table with one row per epoch for one selected vehicle. open() calls readFile(), which
 * checks the fixed 22-line header and fills the scalar fields and the vehicle ID array. It then
 * parses each epoch's position lines, and velocity lines when present, into SP3Entry objects
 * grouped by vehicle ID. getDataTable(), listElements() and the size methods index those lists by
 * epoch number, using the selected ID or else the first header ID. The record definitions follow
 * the type letter, and the mutating overrides throw a read-only error.
 */
package nxm.sys.lib;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nxm.sys.inc.ListFile;
import nxm.sys.inc.MidasReference;
import nxm.sys.inc.Tablizable;

//    Sp3File.java:  NXM class for SP3 orbit file resources (read only).
//    Positions are stored in meters, velocities in meters/sec.
public final class Sp3File
    extends BaseFile implements ListFile
{
    /**
     * Version letter from column 1 of the first header line; readFile only accepts lines starting
     * "#a", so a parsed file always holds 'a' here.
     */
    private char version;
    /**
     * Type letter from column 2 of the first header line: 'P' means positions only and 'V' adds
     * velocities. It controls velocity parsing, SP3Entry velocity allocation and the record
     * definitions.
     */
    private char type;
    private Time startTime;
    private int numEpochs;
    private String dataUsed;
    private String coordSys;
    private String orbitType;
    private String agency;
    private int gpsWeek;
    private double gpsSoW;
    private double epochInt;
    private double mjd;
    private String[] satID;
    /**
     * Per-vehicle accuracy in meters, parallel to satID.
     */
    private double[] satAccuracy;
    private String[] comments;

    /**
     * Vehicle ID to that vehicle's entries in epoch order, so list index n is epoch n.
     * LinkedHashMap keeps the header order of the vehicles.
     */
    private final Map<String, List<SP3Entry>> entries=new LinkedHashMap<>();

    /**
     * Null means the first header vehicle is used.
     */
    private String selected;
    //
    //   CONSTRUCTOR:
    //
    public Sp3File()
    {
    }
    public Sp3File(MidasReference ref, Object io)
    {
        super(ref,io);
    }
    @Deprecated
    public Sp3File(Object ref, Object io)
    {
        super(ref,io);
    }
    //
    //   HIGH-LEVEL INTERFACE:
    //
    public String getMimeType()
    {
        return "text/plain";
    }
    public boolean open()
    {
        // The file is parsed only when super.open() succeeds and only in input mode; setInternals
        // runs after a successful open in either mode.
        if (super.open()) {
            if (isInput) {
                readFile();
            }
            setInternals();
        }
        return isOpen;
    }
    public String toString()
    {
        return "Sp3File "+(io != null ? io.getTypeString() : "")+" Resource";
    }
    //
    //   THE ListFile INTERFACE:
    //
    public String listHeader()
    {
        StringBuilder buffer=new StringBuilder();
        // The continuation indent is 18 spaces, the width of "Comment         : ", so comments
        // after the first line align under the first one.
        String comment=StringUtil.join(getComments(),"\n                  ");
        String typeInfo="";
        // Type letters other than 'P' and 'V' print with no suffix.
        switch (getType()) {
          case 'P':
            typeInfo=" (POS)";
            break;
          case 'V':
            typeInfo=" (POS+VEL)";
            break;
        }
        buffer.append("Sp3File         : ").append(getURL()).append('\n');
        buffer.append("Version         : ").append(getVersion()).append('\n');
        buffer.append("Type            : ").append(getType()).append(typeInfo).append('\n');
        buffer.append("Start Time      : ").append(getStartTime()).append('\n');
        buffer.append("Number Epochs   : ").append(getNumEpochs()).append('\n');
        buffer.append("Data Used       : ").append(getDataUsed()).append('\n');
        buffer.append("Coord. System   : ").append(getCoordSys()).append('\n');
        buffer.append("Orbit Type      : ").append(getOrbitType()).append('\n');
        buffer.append("Agency          : ").append(getAgency()).append('\n');
        buffer.append("GPS Week        : ").append(getGpsWeek()).append('\n');
        buffer.append("GPS Sec-of-Week : ").append(getGpsSoW()).append('\n');
        buffer.append("Epoch Interval  : ").append(getEpochInt()).append(" sec\n");
        buffer.append("Mod Julian Day  : ").append(getMJD()).append('\n');
        buffer.append("Vehicle Count   : ").append(getVehicleCount()).append('\n');
        buffer.append("Comment         : ").append(comment).append('\n');
        return buffer.toString();
    }
    public String listElements(double start, int sigDigits, String width, int columns)
    {
        // Returning null once start reaches the epoch count ends the listing; each earlier call
        // lists the one epoch row for the selected vehicle.
        if (start >= getNumEpochs()) {
            return null;
        }
        return ""+getDataTable(start)+'\n';
    }
    public int listElementsPerLine(int sigDigits, String width, int columns)
    {
        return 1;
    }
    //
    //   MEDIUM LEVEL INTERFACE:
    //
    public char getVersion()
    {
        return version;
    }
    public char getType()
    {
        return type;
    }
    public Time getStartTime()
    {
        return startTime;
    }
    public int getNumEpochs()
    {
        return numEpochs;
    }
    public String getDataUsed()
    {
        return dataUsed;
    }
    public String getCoordSys()
    {
        return coordSys;
    }
    public String getOrbitType()
    {
        return orbitType;
    }
    public String getAgency()
    {
        return agency;
    }
    public int getGpsWeek()
    {
        return gpsWeek;
    }
    public double getGpsSoW()
    {
        return gpsSoW;
    }
    public double getEpochInt()
    {
        return epochInt;
    }
    public double getMJD()
    {
        return mjd;
    }
    public int getVehicleCount()
    {
        return satID.length;
    }
    public String[] getVehicleIDs()
    {
        return satID.clone();
    }
    public String[] getComments()
    {
        return comments.clone();
    }
    public String getComment()
    {
        return StringUtil.join(getComments(),"\n");
    }
    public String getSelected()
    {
        // Works only after readFile has filled satID.
        return selected != null ? selected : satID[0];
    }
    public void setSelected(String vehicleID)
    {
        selected=vehicleID;
    }
    public Table getDataTable(double pos)
    {
        // The fractional row position is cast to int, truncating toward zero, so 2.7 selects epoch
        // 2.
        int p=(int)pos;
        String id=getSelected();
        // The selected ID must be one of the header vehicle IDs and p must fall in 0..numEpochs-1.
        return entries.get(id).get(p).toTable();
    }
    /**
     * 'P' files define POS, TIME and CLKR (3 records); 'V' files also define VEL and CROC (5
     * records).
     */
    public int getRecordDefCount()
    {
        int ret;
        switch (type) {
        case 'P':
            ret=3;
            break;
        case 'V':
            ret=5;
            break;
        default:
            ret=0;
            break;
        }
        return ret;
    }
    public Table getRecordDefs()
    {
        Table recDefs=new Table();
        // Each definition is keyed by its NAME field, so getRecordDefs maps POS, TIME and so on to
        // their definitions.
        for (int i=0; i < getRecordDefCount(); i++) {
            Table rec=getRecordDef(i);
            recDefs.put(rec.getS("NAME"),rec);
        }
        return recDefs;
    }
    public Table getRecordDef(int index)
    {
        Table rd;
        // The type char and the index are summed as ints, so 'P' (80) gives 80..82 and 'V' (86)
        // gives 86..90. For example, 'V' with index 1 gives 87, which is VEL. Out-of-range indexes
        // return null.
        switch (type+index) {
        case 80:
        case 86:
            rd=FileUtil.recDef("POS","VD",null,"CARTESIAN","DISTANCE_M");
            break;
        case 87:
            rd=FileUtil.recDef("VEL","VD",null,"CARTESIAN","SPEED_M_S");
            break;
        case 81:
        case 88:
            rd=FileUtil.recDef("TIME","SD",null,"SCALAR","TIME_S");
            break;
        case 82:
        case 89:
            rd=FileUtil.recDef("CLKR","SD",null,"SCALAR","TIME_S");
            break;
        case 90:
            rd=FileUtil.recDef("CROC","SD",null,"SCALAR","DIMENSIONLESS");
            break;
        default:
            rd=null;
            break;
        }
        return rd;
    }
    public double getSize()
    {
        return getNumEpochs();
    }
    public double getOffset()
    {
        // The offset and seek position are both reported as the end of the data.
        return getSize();
    }
    public double seek()
    {
        return getSize();
    }
    public double avail()
    {
        return 0;
    }
    public boolean isReady(double point)
    {
        return false;
    }    //override
    public double getNumberOfRows()
    {
        return getNumEpochs();
    }    //override

    // Protected methods.
    public boolean getProtected()
    {
        return true;
    }

    // Update methods. Exception is thrown.
    public int setData(double point, Table row)
    {
        // readonly() returns the exception and each caller throws it, so every mutator fails with
        // the same message.
        throw readonly();
    }
    public void setData(double point, String key, Object value)
    {
        throw readonly();
    }
    public void insertData(double start, Object input)
    {
        throw readonly();
    }
    public void removeData(double start)
    {
        throw readonly();
    }
    public void removeData(double start, long length)
    {
        throw readonly();
    }
    public void setRecordDefs(Table recordDefs)
    {
        throw readonly();
    }
    public void update()
    {
        throw readonly();
    }
    //
    //   INTERNALS:
    //
    private MidasException readonly()
    {
        return new MidasException("Sp3File "+getName()+" is read only.");
    }
    private MidasException error(int lineNum, String msg)
    {
        // Messages carry the 1-based line counter kept by readFile.
        return new MidasException("Error on line "+lineNum+" of "+getName()+": "+msg);
    }
    private void readFile ()
    {
        int lineNum=0;
        if (isOpen) {
            try {
                BufferedReader reader=new BufferedReader(new InputStreamReader(io.getInputStream()));
                while (lineNum < 22) {
                    lineNum++;
                    String line=reader.readLine();
                    if (line == null) {
                        throw error(lineNum,"Missing header information.");
                    } else if (lineNum == 1) {
                        if (!line.startsWith("#a")) {
                            throw error(lineNum,"Invalid file format or version.");
                        } else if (line.length() != 60) {
                            throw error(lineNum,"Invalid line length.");
                        } else {
                            String year=line.substring(3,7);
                            // Blanks inside each fixed-width time field are replaced by zeros, so
                            // a day field of " 5" becomes "05" before the pieces are joined into a
                            // "yyyy:mm:dd::hh:mm:ss" string for Time.
                            String month=line.substring(8,10).replace(' ','0');
                            String day=line.substring(11,13).replace(' ','0');
                            String hour=line.substring(14,16).replace(' ','0');
                            String minute=line.substring(17,19).replace(' ','0');
                            String second=line.substring(20,31).replace(' ','0');
                            String t=year+":"+month+":"+day+"::"+hour+":"+minute+":"+second;
                            version=line.charAt(1);
                            type=line.charAt(2);
                            startTime=new Time(t);
                            // The epoch count in columns 32-38 sets the length of the epoch loop
                            // below.
                            numEpochs=Integer.parseInt(line.substring(32,39).trim());
                            dataUsed=line.substring(40,45).trim();
                            coordSys=line.substring(46,51).trim();
                            orbitType=line.substring(52,55).trim();
                            agency=line.substring(56,60).trim();
                        }
                    } else if (lineNum == 2) {
                        if (!line.startsWith("##")) {
                            throw error(lineNum,"Invalid syntax.");
                        } else if (line.length() != 60) {
                            throw error(lineNum,"Invalid line length.");
                        } else {
                            gpsWeek=Integer.parseInt(line.substring(3,7).trim());
                            gpsSoW=Double.parseDouble(line.substring(8,23).trim());
                            epochInt=Double.parseDouble(line.substring(24,38).trim());
                            mjd=Integer.parseInt(line.substring(39,44).trim())+
                                Double.parseDouble(line.substring(45,60).trim());
                        }
                    } else if (lineNum <= 7) {
                        if (!line.startsWith("+ ")) {
                            throw error(lineNum,"Invalid syntax.");
                        } else if (line.length() != 60) {
                            throw error(lineNum,"Invalid line length.");
                        } else {
                            if (lineNum == 3) {
                                int satCount=Integer.parseInt(line.substring(4,6).trim());
                                satID=new String[satCount];
                                satAccuracy=new double[satCount];
                            }
                            int j=(lineNum-3)*17;
                            for (int k=9; k < 60 && j < satID.length; k+=3) {
                                satID[j++]=line.substring(k,k+3).trim();
                            }
                        }
                    } else if (lineNum <= 12) {
                        if (!line.startsWith("++")) {
                            throw error(lineNum,"Invalid syntax.");
                        } else if (line.length() != 60) {
                            throw error(lineNum,"Invalid line length.");
                        } else {
                            int j=(lineNum-3)*17;
                            for (int k=9; k < 60 && j < satID.length; k+=3) {
                                int exp=Integer.parseInt(line.substring(k,k+3).trim());
                                // Each accuracy is stored as 2 to the power of the exponent,
                                // scaled by 1e-3; an exponent of 7 gives 128 x 0.001 = 0.128.
                                satAccuracy[j++]=Math.pow(2,exp)*1.0E-3;
                            }
                        }
                    } else if (lineNum <= 14) {
                        if (!line.startsWith("%c")) {
                            throw error(lineNum,"Invalid syntax.");
                        } else if (line.length() != 60) {
                            throw error(lineNum,"Invalid line length.");
                        }
                    } else if (lineNum <= 16) {
                        if (!line.startsWith("%f")) {
                            throw error(lineNum,"Invalid syntax.");
                        } else if (line.length() != 60) {
                            throw error(lineNum,"Invalid line length.");
                        }
                    } else if (lineNum <= 18) {
                        if (!line.startsWith("%i")) {
                            throw error(lineNum,"Invalid syntax.");
                        } else if (line.length() != 60) {
                            throw error(lineNum,"Invalid line length.");
                        }
                    } else if (lineNum <= 22) {
                        // Comment lines have no length check; the text from column 3 onward is
                        // trimmed and stored, one of four slots.
                        if (!line.startsWith("/*")) {
                            throw error(lineNum,"Invalid syntax.");
                        }
                        if (lineNum == 19) {
                            comments=new String[4];
                        }
                        comments[lineNum-19]=line.substring(3).trim();
                    }
                }
                // Each header vehicle gets a list presized to the epoch count before the epoch
                // records are read.
                for (String satelliteId: satID) {
                    entries.put(satelliteId,new ArrayList<SP3Entry>(numEpochs));
                }
                for (int j=0; j < numEpochs; j++) {
                    lineNum++;
                    String line=reader.readLine();
                    if (line == null || !line.startsWith("* ")) {
                        throw error(lineNum,"Missing epoch.");
                    }
                    String year=line.substring(3,7);
                    String month=line.substring(8,10).replace(' ','0');
                    String day=line.substring(11,13).replace(' ','0');
                    String hour=line.substring(14,16).replace(' ','0');
                    String minute=line.substring(17,19).replace(' ','0');
                    String second=line.substring(20,31).replace(' ','0');
                    String t=year+":"+month+":"+day+"::"+hour+":"+minute+":"+second;
                    Time time=new Time(t);

                    for (int k=0; k < satID.length; k++) {
                        lineNum++;
                        line=reader.readLine();
                        if (line == null || !line.startsWith("P ")) {
                            throw error(lineNum,"Missing position.");
                        }
                        // Each P line carries its own vehicle ID, so entries are filed by that ID,
                        // not by their order within the epoch.
                        String id=line.substring(2,4).trim();
                        SP3Entry entry=new SP3Entry(id,time);
                        // Positions are read in kilometers and converted to meters. The clock
                        // field is passed unscaled and is converted inside initPos.
                        entry.initPos(Double.parseDouble(line.substring(4,18).trim())*1.0e3,
                            Double.parseDouble(line.substring(18,32).trim())*1.0e3,
                            Double.parseDouble(line.substring(32,46).trim())*1.0e3,
                            Double.parseDouble(line.substring(46,60).trim()));
                        // In 'V' files each P line must be followed directly by a V line for the
                        // same vehicle.
                        if (type == 'V') {
                            lineNum++;
                            line=reader.readLine();
                            if (line == null || !line.startsWith("V ")) {
                                throw error(lineNum,"Missing velocity.");
                            }
                            if (!id.equals(line.substring(2,4).trim())) {
                                throw error(lineNum,"Missing velocity for '"+id+"'.");
                            }
                            // Velocities are scaled by 0.1 to give meters per second, as the class
                            // comment states, and the clock rate is passed unscaled.
                            entry.initVel(Double.parseDouble(line.substring(4,18).trim())*1.0e-1,
                                Double.parseDouble(line.substring(18,32).trim())*1.0e-1,
                                Double.parseDouble(line.substring(32,46).trim())*1.0e-1,
                                Double.parseDouble(line.substring(46,60).trim()));
                        }
                        entries.get(id).add(entry);
                    }
                }
            }

            catch (MidasException e) {
                throw e;
            }

            catch (Exception e) {
                // Parse, index and I/O failures, such as a short line or a non-numeric field, are
                // reported with the line counter reached so far.
                throw new MidasException(
                    "Error on line "+lineNum+" of "+getName()+": "+e.getMessage(),e);
            }
        }
    }

    /**
     * An inner (non-static) class, so each entry can read the enclosing file's type letter when
     * deciding whether to allocate velocity storage.
     */
    private final class SP3Entry
        implements Tablizable
    {
        private final String id;
        private final Time epoch;
        private final double[] pos;
        private final double[] vel;
        /**
         * Null means the file marked the value as absent, and toTable then omits its key.
         */
        private Double clock;
        private Double rate;

        SP3Entry(String id, Time epoch)
        {
            this.id=id;
            this.epoch=epoch;
            pos=new double[3];
            // Velocity storage exists only for 'V' files, and initVel is only called for them.
            vel=Sp3File.this.type == 'V' ? new double[3] : null;
        }
        void initPos(double x, double y, double z, double cl)
        {
            pos[0]=x;
            pos[1]=y;
            pos[2]=z;
            // A clock value whose integer part is 999999 is treated as absent; any other value is
            // scaled by 1e-6, so 12.5 becomes 1.25e-5 for CLKR.
            clock=(int)cl == 999999 ? null : Double.valueOf(cl*1.0e-6);
        }
        void initVel(double x, double y, double z, double cr)
        {
            vel[0]=x;
            vel[1]=y;
            vel[2]=z;
            // The same absent-value rule applies to the clock rate, which fills CROC; it is scaled
            // by 1e-10.
            rate=(int)cr == 999999 ? null : Double.valueOf(cr*1.0e-10);
        }
        public String toString()
        {
            return "SP3 Entry: "+toTable();
        }
        /**
         * The row always holds ID, TIME and POS; VEL, CLKR and CROC appear only when present, so
         * the keys in 'P' and 'V' rows differ.
         */
        public Table toTable()
        {
            Table table=new Table();
            table.put("ID",id);
            table.put("TIME",epoch);
            table.put("POS",new Data(pos));
            if (vel != null) {
                table.put("VEL",new Data(vel));
            }
            if (clock != null) {
                table.put("CLKR",clock);
            }
            if (rate != null) {
                table.put("CROC",rate);
            }
            return table;
        }
    }
}
