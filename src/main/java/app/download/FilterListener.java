/*
 * Receives parsed filter entries, split into network hosts, network filters and cosmetic
 * selectors, plus a total count.
 */
package app.download;

import java.io.IOException;

public interface FilterListener {
    void processNetworkHost(String schemelessUrl) throws IOException;

    void processNetworkFilter(String schemedUrl) throws IOException;

    void processCosmeticFilter(String selector) throws IOException;

    void totalCount(int totalCount);
}
