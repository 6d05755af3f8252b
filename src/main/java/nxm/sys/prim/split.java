package nxm.sys.prim;

import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Primitive;

/** Split all the subrecords into separate SB files. */
public class split extends Primitive {
    /** The input file. */
    private DataFile hi;

    /** The input data. */
    private Data data_in;

    /** The output files. */
    private DataFile[] ho;

    /** The output data. */
    private Data[] data_out;

    /** The formats. */
    private String[] formats;

    /** The subrecord names. */
    private String[] names;

    /** The subrecord lengths. */
    private int[] lengths;

    /** The subrecord offsets. */
    private int[] offsets;

    /** The output types. */
    private int[] out_types;

    private String root;

    private int num_subrec;
    private int elts;
    private int recLength;
    private int last;
    private double dp_elts;

    /** Tell the parse to call the open method. */
    @Override
    public int open() {
        int i;

        root = MA.getS("ROOT");

        hi = MA.getDataFile("IN");
        hi.open();
        recLength = hi.getRecLength();

        /* determine number of output files and setup arrays. */
        num_subrec = hi.getSubSize();
        ho = new DataFile[num_subrec];
        data_out = new Data[num_subrec];
        formats = new String[num_subrec];
        names = new String[num_subrec];
        lengths = new int[num_subrec];
        offsets = new int[num_subrec];
        out_types = new int[num_subrec];

        /* initialize the output files for subrecords */
        for (i = 0; i < num_subrec; i++) {
            /* get records used to create output file */
            formats[i] = hi.getRecFormat(i);
            names[i] = hi.getRecName(i);
            offsets[i] = hi.getRecOffset(i);
            if (i + 1 < num_subrec)
                lengths[i] = hi.getRecOffset(i + 1) - offsets[i];
            else
                lengths[i] = recLength - offsets[i];

            // Integer division happens first because lengths[i] and getBPA return ints, so a
            // 6-byte subrecord of 4-byte atoms gives 1, not 1.5, and the fractional check below
            // cannot fire.
            dp_elts = lengths[i] / Data.getBPA(formats[i]);
            elts = (int) Math.rint(dp_elts);
            if (Math.abs(elts - dp_elts) > 1.0E-06)
                M.warning("Invalid length for subrecord " + i);
            // A subrecord holding one element becomes a 1000 file; anything wider becomes a 2000
            // file with one frame per input record.
            if (elts == 1)
                out_types[i] = 1000;
            else
                out_types[i] = 2000;

            /* open the output file */
            ho[i] = new DataFile();
            // The output name uses only the subrecord name up to its first space, appended to ROOT
            // and lowercased.
            last = names[i].indexOf(" ");
            if (last < 0)
                last = names[i].length();
            String s = root + names[i].substring(0, last);
            ho[i].init(M, s.toLowerCase());
            ho[i].setType(1000);
            ho[i].setFormat("SB");
            ho[i].setXStart(0.0);
            ho[i].setXDelta(1.0);
            // Each output is first written as raw SB bytes; its real type, format and size are set
            // in close once the byte count is known.
            ho[i].open(2);

            /* set up our working data buffer */
            data_out[i] = new Data("SB", lengths[i]);
        }

        /* set up a working buffer */
        data_in = new Data("SB", recLength);

        /* dummy off the input file */
        double size = hi.size;
        // The input is re-described as a flat byte stream so each read returns one whole record of
        // recLength bytes regardless of its subrecord layout.
        hi.setFormat("SB");
        hi.setType(1000);
        hi.setFS(0);
        // Size changes from records to bytes, e.g. 10 records of 24 bytes become 240 SB elements;
        // it is captured before the format change.
        hi.setSize(size * recLength);
        return 0;
    }

    /* split each input record into its subrecord files */
    @Override
    public int process() {
        int i, j, read;
        int offset;

        // A zero return ends the primitive; a negative one is treated as an error.
        read = hi.read(data_in, recLength);
        if (read == 0)
            return -1;
        else if (read < 0)
            return 9;
        else {
            int buf_ofs = 0;

            /* for each output subrecord */
            for (i = 0; i < num_subrec; i++) {
                // Bytes are copied from the subrecord's offset within the record into the start of
                // its own buffer.
                offset = offsets[i];

                /* copy the data */
                for (j = 0; j < lengths[i]; j++)
                    data_out[i].buf[j] = data_in.buf[j + offset];

                ho[i].write(data_out[i], lengths[i]);
            }
        }
        return 0;
    }

    /* update the output headers and close the files */
    @Override
    public int close() {
        int i;
        double eout;

        hi.close();

        /* close the output files */
        for (i = 0; i < num_subrec; i++) {
            // The byte position before closing equals the total bytes written, since each output
            // was opened as SB.
            double seek = ho[i].seek();
            ho[i].close();
            // Dividing by the subrecord byte length gives the element count, e.g. 960 bytes of
            // 24-byte frames gives 40.
            eout = seek / lengths[i];

            /* update header info */
            ho[i].open(3);
            ho[i].setType(out_types[i]);
            if (out_types[i] == 2000)
                ho[i].setSubSize(lengths[i] / Data.getBPA(formats[i]));
            ho[i].setFormat(formats[i]);
            ho[i].setSize(eout);
            ho[i].update();
            ho[i].close();
        }
        return 0;
    }
}
