package app.transform;

/**
 * Declares no members; all behaviour comes from its superclass.
 */
public class FabRevealHolder extends c.c.a.a.p.b_2
{
}
