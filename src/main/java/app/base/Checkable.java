package app.base;

/**
 * Anything that can report whether it is currently active.
 */
public interface Checkable
{
    boolean isActive();
}
