package bratato;

import billing.Host;

/**
 * Extension for Host interface
 */
public interface ExtendedHost extends Host {
}
