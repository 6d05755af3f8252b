package nxm.sys.intr;

import java.util.Arrays;

import nxm.sys.lib.Convert;
import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.KeyObject;
import nxm.sys.lib.Parser;

/**
 * The INVOKE command calls a method on an object found in the results registry, or on a
 * class loaded by name, and stores the result under a label.
 *
 * <pre><code>
 * INVOKE   "REFERENCE.method(ARGUMENT[,...])"   [LABEL]
 * </code></pre>
 */
public class Invoke extends Intrinsic {
	protected boolean moreVerbose=false;
	protected boolean debug=false;

	/**
	 * Reads the /VERBOSE and /DEBUG switches.
	 *
	 * {@inheritDoc}
	 */
	@Override
	public int open() {
		if (verbose) moreVerbose=MA.getState("/VERBOSE");
		debug=MA.getState("/DEBUG");
		return 0;
	}


	/**
	 * Invokes either a single function stored under the given label, or the function of
	 * each argument stored under that argument's key.
	 */
	@Override
	public int process() {
		String cmd,arg,label;
		
		label=MA.getU("LABEL");
		arg  =MA.getQ("FUNC");
		cmd  =MA.getKey(1);
		
		// The single-call form applies when both LABEL and FUNC are given, or when there are
		// exactly two arguments and the first is keyed LABEL or P1. Argument 1 is then the label
		// and argument 2 is the function.
		if ((!isEmpty(label)&&!isEmpty(arg))||(MA.getNArgs()==2&&(cmd.equals("LABEL")||cmd.equals("P1")))) {
			outputResults(MA.getU(1),doInvoke(MA.getCS(2),false));
			return 9;
		}

		int i=0;
		while (i<MA.getNArgs()) {
			// Argument indices start at 1, hence the pre-increment. Each argument's key becomes
			// the label its result is stored under.
			cmd=MA.getKey(++i);
			outputResults(cmd,doInvoke(MA.getCS(cmd),false));
		}
		
		return 9;
	}

	private boolean isEmpty(String s) {
		return s==null||s.length()==0;
	}

	private void outputResults(String label,Object result) {
		// With an empty label nothing is stored, and the result is only printed as ANSWER when
		// verbose.
		if (!isEmpty(label)) MR.put(label,result);

		if (verbose) if (isEmpty(label))
				M.terminal.writeln("Invoke: ANSWER = "+result);
			else if (moreVerbose) M.terminal.writeln("Invoke: "+label+" = "+result);
	}
	
	/**
	 * Separate an <code>"Object.method(args)"</code> reference into its parts, call that
	 * reference and return its result.
	 *
	 * @param function
	 *            The <code>"Object.method(args)"</code>.
	 * @param isStatic
	 *            Whether the object part is loaded as a class instead of looked up in the registry.
	 * @return
	 *         The result of the referenced method call.
	 */
	protected Object doInvoke(String function,boolean isStatic) {
		// The object part ends at the last dot before the opening parenthesis
		int	flen= function.length(),
				k =function.indexOf('('),
				i;
		// Without '(' the whole string is the reference. Otherwise the last ')' must be the final
		// character.
		if (k<0) k=flen;
		else if (function.lastIndexOf(')')<flen-1) M.error("Missing closing right parenthesis ')' or extra character(s) after it.");
		i=function.substring(0,k).lastIndexOf('.');
		// A dot at index 0 or no dot at all leaves an empty object part. For "A.b(1)", k=3 and
		// i=1, so the object is "A".
		if (i<=0) M.error("Malformed function string: '"+function+"'");
		String tmp;
		Object	tmpObj;
		Object[]	r;
		String fld=function.substring(0,i);
		tmpObj=null;
		// The object is looked up by its upper-case name, then under "REG." plus that name, and
		// only if both are missing is it loaded as a class.
		if (!isStatic) if (!fld.equals("")&&(tmpObj=MR.get(fld.toUpperCase()))==null) if ((tmpObj=MR.get("REG."+fld.toUpperCase()))==null) isStatic=true;
		if (isStatic) try {
			ClassLoader	cl=this.getClass().getClassLoader();
			if (debug) M.info("Loading "+fld+" using ClassLoader="+cl);
			// A failed class load is ignored here; the null check below then reports the object as
			// not found.
			tmpObj=cl.loadClass(fld);
		}
		catch (Exception x) {}

		if (tmpObj!=null) ;
		else
			M.error("Could not find Object named: "+fld);
		if (k<flen) {
			// This takes the text between the parentheses. For "A.b(1,2)" the arguments are "1,2"
			// and the method is "b".
			tmp		=function.substring(k+1,function.length()-1);
			r		=parseArgs(tmp);
			fld		=function.substring(i+1,k);
		}
		else {
			r=null;
			fld=function.substring(i+1);
		}
			if (moreVerbose) M.type("doInvoke() calling KeyObject.getKey() root="+tmpObj+" func="+fld+" args[]="+Arrays.toString(r));
		return KeyObject.getKey(tmpObj,fld,r,this);
	}

	/**
	 * Separate the arguments from the <code>Object.method(args)</code> string, into a vector.
	 */
	private Object[] parseArgs(String tmp) {
		Parser p=new Parser(tmp);
		p.clean(false);
		int		i;
		Object	r[]=new Object[p.elements()];
		// Parser elements are numbered from 1.
		for (i=0;i<r.length;i++) r[i]=Convert.s2o(p.get(i+1),'_',this);
		return r;
	}
}
