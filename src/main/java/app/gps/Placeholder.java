/*
 * Final class with only a public no-argument constructor and no other members.
 */
package app.gps;

public final class Placeholder
{        
    public Placeholder() {}
}
