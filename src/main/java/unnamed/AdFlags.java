/*
 * Holds a single private static switch, enabled, which starts as true.
 */
package unnamed;

public final class AdFlags
{
    private static boolean enabled = true;
}
