package de.rensarex.datarush.providers;

import de.rensarex.datarush.model.DataRushModel;

/**
 * Interface for all types of data providers
 * This is the base of the strategy pattern
 */

public interface DataProvider {
    public String getUrl();

    public DataRushModel createModel();

    /**
     * This name is the stored key for the active provider, so it must stay unique and stable.
     */
    public String getName();

    public Boolean isAvailable();
}
