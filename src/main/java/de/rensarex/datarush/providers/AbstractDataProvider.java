/*
 * Base for the scraping providers: it downloads a page with Jsoup, keeps one lazily created model
 * per provider that subclasses fill and reuse across calls, and splits HTML into lines at break
 * tags. fetchDocument loads getUrl() through getFromUrl, which logs any failure and returns null,
 * so callers check the Document before parsing.
 */
package de.rensarex.datarush.providers;

import android.util.Base64;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.jsoup.Connection;
import org.jsoup.HttpStatusException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import de.rensarex.datarush.model.DataRushModel;
import de.rensarex.datarush.util.ErrorLogger;
import de.rensarex.datarush.util.UserAgents;

public abstract  class AbstractDataProvider implements DataProvider {

    private DataRushModel model = null;

    public void setModel(DataRushModel model) {
        this.model = model;
    }

    /**
     * Newlines are dropped, then the text is split on only the first break spelling present, tried
     * as <br>, <br /> and <br/>. For example "a<br>b\nc" gives ["a", "bc"], and text without a
     * break comes back as one element.
     */
    public String[] splitLines(String data) {
        String lines[] = {};
        data     = data.replaceAll("\\r|\\n", "");

        if(data.contains("<br>")) {
            lines       = data.split("<br>");
        } else if (data.contains("<br />")) {
            lines       = data.split("<br />");
        } else {
            lines       = data.split("<br/>");
        }

        return lines;
    }

    public Document fetchDocument()
    {
        return getFromUrl(this.getUrl());
    }

    /**
     * Created once and then reused, so earlier values stay until a parser overwrites them.
     */
    public DataRushModel getModel() {
        if(model == null) {
            model = new DataRushModel();
        }
        return model;
    }

    /**
     * With ignoreHttpErrors an error status page is still returned as a Document. After a 20000 ms
     * timeout or any network failure the exception is logged and null is returned, and only the
     * catch-all branch also reports it.
     */
    public Document getFromUrl(String url)
    {
        Document doc = null;

        ErrorLogger.logTagged("Start Jsoup.Call", "DataRushProviderAbstract::getFromUrl");

        try {
            Connection jsoupCon = Jsoup.connect(url);
            doc = jsoupCon
                    .header("User-Agent", UserAgents.pickRandom())
                    .followRedirects(true)
                    .ignoreHttpErrors(true)
                    .timeout(20000)
                    .get();
            ErrorLogger.logDebug("Html-String: "+ Base64.encodeToString(doc.toString().getBytes(), Base64.DEFAULT));
        }
        catch(UnknownHostException e){
            ErrorLogger.logException(e, "DataRushProviderAbstract::getFromUrl::UnknownHostException");
        }
        catch(SocketTimeoutException e){
            ErrorLogger.logException(e, "DataRushProviderAbstract::getFromUrl::SocketTimeoutException");
        }catch(java.net.ConnectException e){
            ErrorLogger.logException(e, "DataRushProviderAbstract::getFromUrl::ConnectException");
        }
        catch(java.net.SocketException e){
            ErrorLogger.logException(e, "DataRushProviderAbstract::getFromUrl::SocketException");
        }
        catch (HttpStatusException e){
            ErrorLogger.logException(e, "DataRushProviderAbstract::getFromUrl::HttpStatusException");
        } catch (Exception e) {
            ErrorLogger.logException(e, "DataRushProviderAbstract::getFromUrl::Exception");

            ErrorLogger.reportException(e);
        }
        return doc;
    }

}
