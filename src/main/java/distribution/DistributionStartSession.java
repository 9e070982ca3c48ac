/*
 * A command whose getName returns the fixed name distributionStartSession.
 */
package distribution;

public class DistributionStartSession extends commands.Command {
    @Override
    public String getName() {
        return "distributionStartSession";
    }
}
