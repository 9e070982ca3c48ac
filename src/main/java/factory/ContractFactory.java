/*
 * Factory whose create method builds a new DistributionStartSession on every call.
 */
package factory;

import base.BaseFactory;

import distribution.DistributionStartSession;

public class ContractFactory extends BaseFactory {

    @Override
    public DistributionStartSession create() {
        return new DistributionStartSession();
    }

}
