/*
 * A runtime exception that carries an optional details string beside the message and cause; every
 * constructor passes through the three-argument form. toString adds the details and the cause in
 * parentheses. Example: message "bad", details "x", cause c gives "nxm.sys.lib.MidasException: bad
 * (x) (" followed by c.toString() and ")".
 */
package nxm.sys.lib;

/**
 * Simple class extending RuntimeException for generic use.
 * 
 */
public class MidasException extends RuntimeException
{
   private final static long serialVersionUID = -3244543265220722377L;
   
   private final String details;
   
   public MidasException()
   {
      this(null, null, null);
   }
   
   public MidasException(final String msg)
   {
      this(msg, null, null);
   }
   
   public MidasException(final String msg, final String details)
   {
      this(msg, details, null);
   }
   
   public MidasException(final Throwable t)
   {
      this(null, null, t);
   }
   
   public MidasException(final String msg, final Throwable t)
   {
      this(msg, null, t);
   }
   
   public MidasException(final String msg, final String details, final Throwable t)
   {
      super(msg, t);
      this.details = details;
   }
   
   /**
    * Returns only the immediate cause, not the deepest one in a chain.
    */
   public final Throwable getRootCause()
   {
      return super.getCause();
   }
   
   public final String getDetails()
   {
      return details;
   }
   
   @Override
   public String toString()
   {
      String ret = super.toString();
      if ((getDetails() != null)) ret += " (" + getDetails() + ")";
      if (getRootCause() != null)
      {
         ret += " (" + getRootCause() + ')';
      }
      return ret;
   }
}
