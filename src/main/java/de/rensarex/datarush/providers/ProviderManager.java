/*
 * Holds one fixed list of provider instances and picks the active one by display name.
 * setActiveProvider stores a name through PreferenceStore. getActiveProvider reads it back and
 * returns the first available provider with exactly that name, or null when nothing is stored or
 * nothing matches.
 */
package de.rensarex.datarush.providers;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import de.rensarex.datarush.preferences.PreferenceStore;

/**
 * manages different types of DataProvider
 * and chooses the correct one
 * This is the base of the strategy pattern
 */

public class ProviderManager {

    /**
     * Static, so every manager shares these instances and each provider's cached model lasts as
     * long as the class.
     */
    private static DataProvider[] providers = {
            new CongstarProvider(),
            new TelekomProvider(),
            new VodafoneProvider(),
            new OneAndOneProvider(),
            new JsoupProviderTester()
    };
    private static ProviderManager instance = null;
    protected Context context ;

    public ProviderManager(Context c) {
        this.context = c;
    }

    /**
     * Only the first context is kept; later calls get the same manager whatever context they pass.
     */
    public static ProviderManager getInstance(Context c) {
        if (instance == null) {
            instance =  new ProviderManager(c);
        }

        return instance;
    }

    /**
     * Lists available providers in array order, which are the names getActiveProvider can match.
     */
    public String[] getProviderNames()
    {
        List<String> values = new ArrayList<String>();
        for (DataProvider provider : getProviders()) {
            if(provider instanceof DataProvider && provider.isAvailable()) {
                values.add(provider.getName());
            }
        }

        return values.toArray(new String[values.size()]);
    }

    public  DataProvider[] getProviders()
    {
        return providers;
    }

    public Context getContext(){
        return this.context;
    }

    public DataProvider getActiveProvider()
    {
        PreferenceStore store  = PreferenceStore.getInstance(getContext());
        String selectedProvider = store.getString("DataRushProviderManager::ActiveProvider");

        if(selectedProvider == null)  {
            return null;
        }

        for (DataProvider provider : getProviders()) {
            if(provider instanceof DataProvider && true == provider.isAvailable()) {
                if(selectedProvider.equals(provider.getName())){
                    return provider;
                }
            }
        }
        return null;
    }

    public void setActiveProvider(String name)
    {
        PreferenceStore store  = PreferenceStore.getInstance(getContext());
        store.putString("DataRushProviderManager::ActiveProvider", name);
    }
}
