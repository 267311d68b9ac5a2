package app.transform;

/**
 * Declares no members; all behaviour comes from its superclass.
 */
public class FabRevealView extends c.c.a.a.p.e.a_2
{
}
