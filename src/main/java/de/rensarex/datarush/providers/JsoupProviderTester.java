package de.rensarex.datarush.providers;

/**
 * Tries the page fetch with Telekom's page and parsing. It is not offered to users.
 */
public class JsoupProviderTester extends TelekomProvider {

    @Override
    public Boolean isAvailable()
    {
        return false;
    }

    @Override
    public String getName(){
        return "JsoupProviderTester";
    }
}
