package app.base;

/**
 * Anything that can handle a back press itself, and reports whether it did.
 */
public interface Checkable
{
    boolean handleBackPressed();
}
