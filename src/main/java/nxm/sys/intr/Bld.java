package nxm.sys.intr;

/**
 * Short alias for the BUILD command.
 */
public class Bld extends Build {
}
