/*
 * Reuses the parent provider's page fetching and parsing, changing only its display name.
 */
package de.rensarex.datarush.providers;

public class CongstarProvider extends TelekomProvider {

    @Override
    public Boolean isAvailable()
    {
        return true;
    }

    @Override
    public String getName(){
        return "Congstar";
    }
}
