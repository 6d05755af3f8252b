package nxm.sys.intr;

import java.lang.reflect.Array;

import nxm.sys.lib.Convert;
import nxm.sys.lib.KeyObject;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Util;

/**
 * Create a new object, and optionally load it
 * with a method of KeyObject.
 */
public class New extends Invoke
{
    public int process()
    {
        String name = MA.getCS("NAME");  // Full name of class
        String label= MA.getU("LABEL");  // Label for results
        String inits = null;             // Initialiser for arrays

        Object value;

        // A trailing ']' marks an array request, and TABLE is then read as a raw initialiser
        // string rather than a table.
        if (name.endsWith("]"))
        {
            inits = MA.getS("TABLE");

            value = newArray(name,inits);
        }
        else
        {
            nxm.sys.lib.Table table = MA.getTable("TABLE");
            String construct;

    		int i = name.indexOf('(');
    		if (i > 0)
		    {
	    		// Inserts the constructor marker before the argument list, so "a.B(1,2)" becomes
	    		// "a.B.<init>(1,2)". The check is i > 0, so a '(' at index 0 gets no marker.
	    		construct = name.substring(0,i)+ ".<init>" + name.substring(i);
	    	}
	    	else
	    	{
                construct = name + ".<init>()";  // Default constructor.
		    }

            value = doInvoke(construct,true);

            if (table != null)
            {
                // The table keys are applied after construction, so they set properties on the
                // object the constructor just built.
                KeyObject.setKeys(value,table,args,0);
            }
    	}

        MR.put(label,value,args);
        return 9;
    }

    /**
     * Creates an array of the specified classname type.
	 * Type can be a basic or complex type. The name is an array
     * specification where [] brackets follow a class name.
     * A name ending in "[]" requires an "inits" list of the form {a,b,...};
     * otherwise the sizes in the brackets give the dimensions and
     * "inits" must be null or empty.
     *
     * @param classname &lt;class&gt;[] OR &lt;class&gt;[&lt;size&gt;]...
     * @param inits initialiser element values OR null
     * @return object array or primitive array
     * @throws MidasException on error
     */
    private Object newArray(String classname, String inits)
    {
        Class baseType;

        try
        {
            baseType = Util.getClass(classname.substring(0,classname.indexOf('[')));
        }
        catch (ClassNotFoundException ex)
        {
            throw new MidasException("Could not find base class for '" + classname + "'",ex);
        }

        Object result;
        int i;
        
		// Empty brackets: expect a list of initial values.

        if (classname.endsWith("[]"))    // Expect a list of values
        {
            if (inits == null)
            {
                throw new MidasException("No initial value given for array without dimensions");
            }
            else if (!inits.startsWith("{"))
            {
                throw new MidasException("Illegal syntax for initial value. Must start with '{'");
            }
            else if (!inits.endsWith("}"))
            {
                throw new MidasException("Illegal syntax for initial value. Must end with '}'");
            }

            // The braces are removed and the remaining text is split into elements; "{1,2,3}"
            // gives three entries.
            Parser parser = new Parser(inits.substring(1, inits.length() - 1) );

            i = parser.elements();
            result = Array.newInstance(baseType,i);

            for (int a=0; a < i; ++a)
            {
                String value = parser.get(a+1);

                Object entry;

				// Each primitive element type needs its own converter so that Array.set gets a
				// matching wrapper. The converter names follow the library's type letters, so int
				// uses o2l and long uses o2x.
				if (baseType == byte.class)
	                entry = Convert.o2b(value,this);
	            else if (baseType == short.class)
	                entry = Convert.o2i(value,this);
            	else if (baseType == int.class)
    	            entry = Convert.o2l(value,this);
	            else if (baseType == long.class)
		            entry = Convert.o2x(value,this);
	            else if (baseType == float.class)
    	            entry = Convert.o2f(value,this);
	            else if (baseType == double.class)
    	            entry = Convert.o2d(value,this);
	            else if (baseType == boolean.class)
	                entry = Convert.o2z(value,this);
	            else if (baseType == char.class)
	                entry = Character.valueOf(Convert.o2s(value,this).charAt(0));
	            else
	                entry = Convert.o2o(value,this);

                Array.set(result,a,entry);
            }
        }
        
		// Sizes in the brackets: expect an integer dimension list

        else    // Expect Integer dimensions list
        {
            if (inits != null && inits.length() > 0)
            {
                throw new MidasException("Cannot include both array size and an initial value");
            }

            // A fixed scratch buffer holds the dimensions; each bracket pair adds one, so
            // "double[3][4]" gives {3,4}.
            int dims[] = new int[32768];
            int len = 0;
            int l   = 0;

            // The search begins after the previous ']', and each step moves to the next bracket
            // pair until none are left.
            while ((i = classname.indexOf('[',l)) > 0)
            {
                l = classname.indexOf(']',i);
                String size = classname.substring(i + 1, l);

                dims[len++] = Convert.s2l(size,this);
            }

            int[] jdims = new int[len];

            // Array.newInstance treats the length of the dimension array as the array's rank, so
            // the array must be trimmed to exactly the number of bracket pairs found.
            System.arraycopy( dims, 0, jdims, 0, len );

            result = Array.newInstance(baseType,jdims);
        }

        return result;
    }
}
