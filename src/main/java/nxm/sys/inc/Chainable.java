package nxm.sys.inc;

/** Defines a simple object structural interface contract which allows instances
 *  of classes to be linked together with only previous and next pointers.
 */
public interface Chainable
  {
  /**
   * Either link may be null at the ends of a chain; implementers keep both directions consistent.
   */
  abstract public Object getNextLink();
  abstract public Object getPrevLink();
  };
