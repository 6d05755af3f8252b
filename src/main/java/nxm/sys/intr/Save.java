/*
 * Declares an empty class with no fields or methods.
 */
package nxm.sys.intr;

public class Save
{
}
