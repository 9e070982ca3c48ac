package commands;

/**
 * A named command; each subclass answers its own fixed name.
 */
public abstract class Command {
    public abstract String getName();
}
