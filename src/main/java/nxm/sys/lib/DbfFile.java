/*
 * Reads a table file laid out as a fixed header, a block of field descriptors, and then fixed-size
 * records, and exposes the records through the ListFile interface. open reads the header and
 * descriptors, and it must run before any record access, because it sets recordSize, numFields and
 * fields. Record access seeks to a record, reads recordSize bytes, and slices each field out of
 * those bytes by its start and length. Only reading is supported: every data-modifying method just
 * warns.
 */
package nxm.sys.lib;

import java.util.ArrayList;

import nxm.sys.inc.ListFile;
import nxm.sys.inc.MidasReference;

public class DbfFile extends BaseFile implements ListFile {
	public static final int BUFSZ = 32;

    /* GHB */
	private int fileCode;
	private int fileLength;
	private int fileOffset;
	private int recordSize;
	private int numFields;
	private int maxWidth;
	/**
	 * Scratch buffer for both the header and each field descriptor; Field.readFrom reuses it.
	 */
	protected byte[] ghb = new byte[1024];

	private Field[] fields;

	public DbfFile(){
	}

	@Deprecated
	public DbfFile(Object obj, Object mode) {
		if (obj instanceof MidasReference)
			init((MidasReference)obj,mode);
		else
			init(Convert.ref2Midas(obj),mode);
	}

	public  DbfFile(MidasReference ref, Object mode) {
		init(ref,mode);
	}

	@Override
	public String toString () {
		String typestr="DbfFile ";
		if (io != null)
			typestr += io.getTypeString();
    	return (typestr + " Resource");
	}

	@Override
	public String listHeader(){
		String attrs="DbfFile   :  "+getURL()+"\n"+
					 "Code        :  "+fileCode+"\n"+
					 "Records     :  "+fileLength+"\n"+
					 "RecSize     :  "+recordSize+"\n"+
					 "DataOff     :  "+fileOffset+"\n"+
					 "Size        :  "+getSize()+"\n"+
					 "Comment     :  "+getComment()+"\n"+
					 "Fields      :  "+numFields+"\n"
					 ;
		for(int i=0;i<numFields;i++){
			attrs+=fields[i].toString()+"\n";
		}
		return attrs;
	}

	@Override
	public int seek(double pos){
		// Record n begins at fileOffset + n*recordSize, and the extra byte is skipped. A following
		// read of recordSize bytes therefore puts the first field at index 0 and ends where the
		// next record's skip byte begins, so consecutive reads stay aligned.
		return super.seek(fileOffset+pos*recordSize+1.);
	}
	@Override
	public String listElements(double n, int m, String elemList, int width){
		String ret=null;
		byte[] bytes = new byte[recordSize];
		seek(n);
		if( read(bytes,0,recordSize) > 0){
			ret = "Record index: "+n+"\n";
			for(int i=0;i<numFields;i++){
				Field f = fields[i];
				ret += "    "+f.name+" = " +
					Convert.unpackS(bytes,f.start,f.length) + "\n";
			}
		}
		return ret;
	}
	@Override
	public int listElementsPerLine(int m, String elemList, int width){
		return -numFields;
	}

    // Reads one field's values for a range of records
    public String[] getElementArray(String field){
    	return getElementArray(field,0,fileLength-1);
    }
    /**
     * Returns the raw string values of one field for records start through end, inclusive. Returns
     * null when end is less than start or the field name is not found. With zero records, the
     * one-argument form passes end = -1 and so gets null.
     */
    public String[] getElementArray(String field, int start, int end){
    	Field f = null;
        byte[] bytes = new byte[recordSize];
        if( end < start ) return null;
    	String[] result = new String[end-start+1];
        // traverse to record start
    	seek(start);
    	int fIdx=-1;
        // find fld number
    	for(int i=0;i<numFields;i++) {
    		 f=fields[i];
    		if(f.name.equals(field)) {
    			fIdx=i;
    			break;
    		}
    	}
    	if( fIdx < 0 ) return null;		// Field not found
    	// do sequential block read
        for (int i = start; i<=end; i++) {
        	read(bytes,0,recordSize);
        	result[i-start] = Convert.unpackS(bytes,f.start,f.length);
        }
        return result;
    }

    public String getTypeString() {
    	return "unknown";
    }

	@Override
	public boolean open(){
		boolean ok = super.open();
	    if( !ok ) return ok;
	    byte[] ghb_t=ghb;
	    // The header is the first BUFSZ bytes: the code is byte 0, the record count starts at byte
	    // 4, the data offset at byte 8 and the record size at byte 10.
	    read(ghb_t,0,BUFSZ);
	    fileCode = ghb_t[0];
	    fileLength = Convert.unpackL(ghb_t,4,(byte)69);
	    fileOffset = Convert.unpackI(ghb_t,8,(byte)69);
	    recordSize = Convert.unpackI(ghb_t,10,(byte)69);
	    if (fileLength < 0) fileLength = 0;
	    if (recordSize < 0) recordSize = 0;

	    // Each field has one BUFSZ-byte descriptor between the header and the data, plus one extra
	    // byte. For example, a data offset of 97 gives (97-32-1)/32 = 2 fields.
	    numFields = Math.max(0, (fileOffset-BUFSZ-1)/BUFSZ);
	    fields = getFields();
	    return ok;
	}
	/**
	 * Descriptors are read in order from the current file position. maxWidth is reset and then
	 * accumulates each field's length, so each field's start is the sum of the lengths before it.
	 */
	public Field[] getFields(){
		Field[] farray = new Field[numFields];
		maxWidth=0;
		for (int i=0;i<numFields;i++){
			farray[i]=new Field();
			maxWidth+=farray[i].readFrom(this);
		}
		return farray;
	}
	@Override
	public double getNumberOfRows() {
		return fileLength;
	}
	@Override
	public boolean getProtected() {
		return true;
	}

	@Override
	public Table getDataTable(double n){
	    if( n<0 ) return null;
		Table tbl=null;
		byte[] bytes = new byte[recordSize];
	    seek(n);
    	if( read(bytes,0,recordSize) > 0){
			tbl=new Table();
			for(int i=0;i<numFields;i++){
				Field f = fields[i];
				String val = Convert.unpackS(bytes,f.start,f.length);
                Object cval = val;
				char fchar = Character.toUpperCase(f.type);
                // The type letter is upper-cased here, so lower-case types convert the same way.
                // An unknown type keeps the raw string.
                switch(fchar){
                    case 'N':
                        cval = Convert.o2x(val.trim());
                        break;
                    case ('F'):
                        cval = Convert.s2d(val.trim());
                        break;
                    case 'C':
                        cval = val;
                        break;
	                 case ('D'):
		                 val = val.trim();
		    			 // Date text is split after the fourth and sixth characters and joined
		    			 // with colons and a zero time before being parsed to a number. Text
		    			 // shorter than six characters throws.
		    			 cval=Convert.s2d(val.substring(0,4)+":"+val.substring(4,6)+":"+val.substring(6)+"::00:00:00");
		            	 break;
	                 case ('L'):
			                if(StringUtil.isTrue(val.trim().toUpperCase())){
				                cval="TRUE";
			                }else
			                if(StringUtil.isFalse(val.trim().toUpperCase())){
				                cval="FALSE";
			                }else{
				                cval="?";
			                }
		                 break;
                     default:
                        cval = val;
                }
				tbl.setKey(f.name,cval);
			}
        }
		return tbl;
	}
	@Override
	public int setData(double n, Table row){
		Shell.warning("DbfFile: setData(..) not implemented yet.");
		return -1;
	}
	@Override
	public void setData(double n, String key, Object obj){
		Shell.warning("DbfFile: setData(..) not implemented yet.");
	}

	@Override
	public void insertData(double n, Object row){
		Shell.warning("DbfFile: insertData(..) not implemented yet.");
	}

	@Override
	public final void removeData(double n){
		removeData(n,1);
	}

	@Override
	public void removeData(double n, long cnt) {
        Shell.warning("DbfFile: removeData(..) not implemented yet.");
    }

	@Override
	public int getRecordDefCount(){
        return numFields;
    }
    @Override
    public void setRecordDefs(Table def){
        Shell.warning("DbfFile: getRecordDefs(..) not implemented yet.");
    }

    @Override
    public Table getRecordDefs(){
		Table tbl = new Table();
		for(int i=0;i<numFields;i++){
			String fmt="XA";
			tbl.setKey(fields[i].name,getRecordDef(i));
			switch(Character.toUpperCase(fields[i].type)){
			case 'N':
				fmt="SX";
				break;
			case 'D':
				fmt="SD";
				break;
			case 'F':
				fmt="SD";
				break;
			case 'C':
				fmt="XA";
				break;
			case 'L':
				fmt="1A";
				break;
			default:
				fmt="XA";
			}

		}
    	return tbl;
    }

    @Override
    public Table getRecordDef(int i){
		Table tbl = null;
		if(i>=0 && i < numFields){
			tbl = new Table();
			Field f = fields[i];
			tbl.setKey("NAME",f.name);
			tbl.setKey("FORMAT",f.format);
		}
		return tbl;
    }

    // --- Inner classes ---

	public class Field{
		public String name,format;
		public char   type;
		public int    start,length,numdec;

		public int getLength(){return length;}

		/**
		 * Consumes one 32-byte descriptor: a name in bytes 0 to 10, the type letter at 11, the
		 * length at 16 and the decimal count at 17. format stays null for type letters not listed
		 * in the switch.
		 */
		public int readFrom(DbfFile out){
			byte[] buf=out.ghb;
			out.read(buf,0,32);
			name  = Convert.unpackS(buf, 0,11);
			start = maxWidth;
	        type  = Convert.unpackC(buf,11);
	        // Bytes are taken as unsigned, so a stored 200 gives length 200 rather than -56.
	        length= toUnsignedInt(Convert.unpackB(buf,16));
            numdec= toUnsignedInt(Convert.unpackB(buf,17));

		    switch(type) {	// "'D','G','L','M','C'" formatted as CHR
	            case 'D':
	            case 'G':
	            case 'L':
	            case 'M':
	            case 'C':
	            case 'c':
		            format = "XA";
                    break;
	            case 'F':
	            case 'N':
	            case 'f':
	            case 'n':
		            format = "SD";
                    break;
			}
			return getLength();
		}

        private int toUnsignedInt(byte x) {
            return ((int) x) & 0xff;
        }

		@Override
		public String toString(){
			String ret =
			"Field Name="+name+
			" Type="+type+
			" Offset="+start+
			" Length="+length;
			return ret;
		}
	}

	/**
	 * Returns an empty array when recordSize is 0. Each Record is sized from recordSize at
	 * construction.
	 */
	public Record[] getRecords(){
		ArrayList<Record> al = new ArrayList<Record>(1024);
		// Reads fileLength records from the current position, one after another.
		for( int n = 0; recordSize > 0 && n < fileLength; n++ ){
				Record r = new Record();
				r.readFrom(this);
				al.add(r);
		}

		return al.toArray(new Record[al.size()]);
	}

	public class Record{
		public byte[] db;

		public Record(){
			db=new byte[recordSize];
		}

		public int getLength(){return recordSize;}
		public int readFrom(DbfFile out){
			out.read(db,0,db.length);
			return getLength();
		}

	}
}
