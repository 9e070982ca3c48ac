package base;

import commands.Command;

/**
 * Makes a command (factory.ContractFactory makes the distribution's start-session command).
 */
public abstract class BaseFactory {
    public abstract Command create();
}
