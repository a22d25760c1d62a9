/*
 * Fetches the pass status page and fills the provider's cached model. createModel clears the
 * earlier error and unlimited flag once a page arrives, then routes by markup. An error or
 * overload block sets only the error, a page without a pass-instance wrapper goes to
 * parsePassStatus, and one with it goes to parsePassInstance. Any exception while parsing is
 * logged and reported, and the partly filled model is still stored and returned.
 */
package de.rensarex.datarush.providers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;

import de.rensarex.datarush.model.DataRushModel;
import de.rensarex.datarush.util.DateFormatter;
import de.rensarex.datarush.util.ErrorLogger;

public class TelekomProvider extends AbstractDataProvider {

    @Override
    public Boolean isAvailable(){
        return true;
    }

    @Override
    public DataRushModel createModel() {
        DataRushModel model = this.getModel();

        Document doc = fetchDocument();

        Element status          = null;

        // getFromUrl gives null on failure and instanceof is false for null, so then nothing is
        // cleared or parsed and the earlier values are returned.
        if(doc instanceof  Document) {
            // A page has come: an error or unlimited flag from an earlier page no longer holds.
            model.setError(null);
            model.setUnlimited(false);
            try {
                // error detection
                if (doc.select("div#page_error, div#page_overload").first() != null) {
                    // The error text comes from the first .emphasized element; without one the
                    // error stays null.
                    if ((status = doc.select(".emphasized").first()) != null) {
                        model.setError(status.text());
                    }
                }
                // check for pass instance
                else if (doc.select("div.pass-instance-wrapper").first() == null) {
                    model = this.parsePassStatus(doc, model);
                } else {
                    model = this.parsePassInstance(doc, model);
                }
            }

            catch (Exception e) {
                ErrorLogger.logException(e,  "DataRushProviderTelekom::createModel");
                ErrorLogger.reportException(e);
            }
        }

        // Both parsers return the model they were given, so this keeps the same object cached.
        setModel(model);

        return model;
    }

    /**
     * Reads the status-table layout. A remaining-time cell means a monthly volume whose period is
     * the whole current calendar month. Failing that, an expiry-time cell marks the pass as time
     * based, with a period ending on the expiry day. Status, used amount, last update, bandwidth,
     * total volume and percentage each come from their own element and are skipped when it is
     * absent.
     */
    private DataRushModel parsePassStatus(Document doc, DataRushModel model) {
        Element elem = null;

        if((elem = doc.select("td.infoValue.billingPeriod").first()) != null) {
            model.setBillingPeriod(elem.text());
        }

        Element dataElement;


        if((dataElement = doc.select("td.infoValue.remainingTime").first()) != null) {
            model.setRemaining(dataElement.text());

            Calendar c = Calendar.getInstance();
            // MONTH is 0-based, hence the +1, and getActualMaximum gives the month's length. For
            // example, month 6 yields "01.6.<year> 00:00:00" to "30.6.<year> 23:59:59".
            String startDateStr = "01." + (c.get(Calendar.MONTH)+1) + "." + c.get(Calendar.YEAR) + " 00:00:00";
            String endDateStr   = c.getActualMaximum(Calendar.DAY_OF_MONTH) + "." + (c.get(Calendar.MONTH)+1) + "." + c.get(Calendar.YEAR) + " 23:59:59";

            Date startDate  = DateFormatter.parseDate(startDateStr, "dd.MM.yyyy HH:mm:ss");
            Date endDate    = DateFormatter.parseDate(endDateStr,"dd.MM.yyyy HH:mm:ss");

            model.setStartDate(startDate);
            model.setEndDate(endDate);
        } else if((dataElement = doc.select("td.infoValue.expiryTime").first()) != null) {
            model.setTimeBased(true);

            model.setRemaining(dataElement.text());


            if (!dataElement.text().isEmpty()) {
                // Pattern "dd. MMMM yyyy"
                Date endDate = DateFormatter.parseDate(dataElement.text(), "dd. MMMM yyyy");
                // The end moves to the expiry day's last second and the start to midnight one
                // calendar month earlier. For example, expiry 15.3 gives 15.2 00:00:00 to 15.3
                // 23:59:59.
                if (endDate != null) {
                    Calendar c = Calendar.getInstance();
                    c.setTime(endDate);
                    c.set(Calendar.HOUR_OF_DAY, 23);
                    c.set(Calendar.MINUTE, 59);
                    c.set(Calendar.SECOND, 59);

                    endDate = c.getTime();
                    model.setEndDate(endDate);

                    c.setTime(endDate);
                    c.add(Calendar.MONTH, -1);
                    c.set(Calendar.HOUR_OF_DAY, 0);
                    c.set(Calendar.MINUTE, 0);
                    c.set(Calendar.SECOND, 0);

                    model.setStartDate(c.getTime());
                }
            }
        }

        Element coloredElem = doc.select("div.barTextBelow.color_default .colored").first();
        if(coloredElem != null) {
            model.setStatus(coloredElem.text());
        }

        Element barTextElem = doc.select("div.barTextBelow.color_default").first();
        // without a highlighted value the pass has no volume limit
        if(coloredElem == null) {
            model.setUnlimited(true);
            if(barTextElem != null) {
                model.setStatus(barTextElem.text());
            }
        } else if(barTextElem != null) {
            // Removing the highlighted part changes the parsed document itself. What is left, with
            // "von", "mit voller Geschwindigkeit" and "verbraucht" deleted, is stored as the used
            // amount.
            barTextElem.select(".colored").remove();
            model.setUsed(barTextElem.text().replaceAll("von", "").replaceAll("mit voller Geschwindigkeit", "").replaceAll("verbraucht", "").trim());
        }

        Node infoNode;
        if((infoNode = doc.select("div.exhaustionInfo + p").first()) == null) {
            infoNode = doc.select("div.passStatus + p").first();
        }

        if(infoNode != null) {
            String[] lines = {};
            if(infoNode.toString().contains("<br>")) {
                lines  = infoNode.toString().split("<br>");
            } else if(infoNode.toString().contains("<br />")) {
                lines  = infoNode.toString().split("<br />");
            } else {
                lines = infoNode.toString().split("<br/>");
            }

            // The last break-separated piece holds the update time. The text after its first colon
            // is kept, everything but digits, periods, colons and whitespace is dropped, and
            // whitespace runs collapse before parsing as dd.MM.yyyy HH:mm.
            String lastUpdateStr = Jsoup.parse(lines[lines.length-1]).text();
            Date lastUpdate = DateFormatter.parseDate(lastUpdateStr.substring(lastUpdateStr.indexOf(":") + 1, lastUpdateStr.length()).replaceAll("[^0-9.:\\s]", "").trim().replaceAll("\\s+", " "), "dd.MM.yyyy HH:mm");

            model.setLastUpdate(lastUpdate);
        }

        Element maxBandwidth    = doc.select("td.infoValue.maxBandwidth").first();

        if(maxBandwidth != null) {
            model.setMaxBandwidth(maxBandwidth.text());
        }

        Element totalVolume = doc.select("td.infoValue.totalVolume").first();

        if(totalVolume != null) {
            model.setTotalVolume(totalVolume.text());
        }

        // default indicator width
        Node widthNode = doc.select("div.progressBar div.indicator").first();

        // Percent resets to 0, then the style's width entry sets it, so "width:37%" gives 37.
        // Without a width entry it stays 0.
        if(widthNode != null) {
            model.setPercent(0);

            for(String style : widthNode.attr("style").split(";")) {
                if(style.contains("width")){
                    model.setPercent(Integer.parseInt(style.replace("width:","").replace("%","")));
                }
            }
        }

        // without a percentage the pass status text is shown as error
        Element div = null;
        if((div = doc.select("div#content div.passStatus").first()) != null ) {
            if(model.getPercent() <= 0) {
                model.setError(div.text().trim());
            }
        }

        return model;
    }

    /**
     * Reads the card layout inside the pass-instance wrapper, whose presence the caller has
     * checked. The volume block gives used amount, a computed percentage and a status. The volume
     * bar's width then replaces that percentage when present, and either the remaining-duration
     * block or the info row sets the remaining text and period.
     */
    private DataRushModel parsePassInstance(Document doc, DataRushModel model)
    {
        Element volume         = null;

        Element passInstance    = doc.select("div.pass-instance-wrapper").first();

        if((volume = passInstance.select("div.volume").first()) != null) {
            // The strong element's amount, with the slash removed, is taken as maxVolume and then
            // removed, so the block's remaining text is consumedVolume.
            String maxVolume = volume.select("strong").first().text().replace("/","").trim();

            volume.select("strong").remove();
            String consumedVolume = volume.text().trim();

            model.setUsed(consumedVolume);

            float consumed = 0.00f;
            float max = 0.00f;

            // German number format: letters are dropped, thousands periods removed and the decimal
            // comma made a period, so "1.024,5 MB" parses as 1024.5.
            consumed = Float.parseFloat(consumedVolume.replaceAll("[^0-9,.\\s]", "").replace(".","").replace(",","."));
            max      = Float.parseFloat(maxVolume.replaceAll("[^0-9,.\\s]", "").replace(".","").replace(",","."));

            String[] values      = consumedVolume.split(" ");
            String[] maxValues   = maxVolume.split(" ");

            // When the units are one step apart, GB against MB or MB against kB, max is divided by
            // 1024 into the unit of consumed. For example, "2 GB" and "512 MB" give max 0.5.
            if (maxValues.length == 2 && values.length == 2
                    // same values ?
                    && (
                    (values[1].toLowerCase().equals("gb") && maxValues[1].toLowerCase().equals("mb"))
                            || (values[1].toLowerCase().equals("mb") && maxValues[1].toLowerCase().equals("kb"))
            )
                    ) {
                max = max/1024;
            }
            // For example, consumed 2 and max 0.5 give 100 - 25 = 75.
            int percent = Math.round((100.0f)-(max*100)/(consumed));
            model.setPercent(percent);

            // Two decimals with a German comma, so 2 - 0.5 gives "1,50". The second word of
            // consumedVolume is appended as the unit when both amounts have two words, or when
            // maxVolume has one and consumedVolume more.
            String remaining = String.format(Locale.GERMANY, "%.2f", consumed - max);

            if(maxValues.length == 2 && values.length == 2) {
                model.setStatus(remaining + " " + values[1]);
            } else if(maxValues.length == 1 && values.length > 1){
                model.setStatus(remaining + " " + values[1]);
            } else {
                model.setStatus(remaining);
            }
        }

        // When the bar exists its width replaces the computed percentage, parsed as in the status
        // layout.
        Node widthNode = passInstance.select("div.volume-bar").first();

        if(widthNode != null) {
            model.setPercent(0);

            for(String style : widthNode.attr("style").split(";")) {
                if(style.contains("width")){
                    model.setPercent(Integer.parseInt(style.replace("width:","").replace("%","")));
                }
            }
        }

        Element remainingDate = passInstance.select("div.remaining-duration").first();

        // A remaining-duration block means a monthly pass. The billing period is the current month
        // name and year in German, and the period spans the whole current calendar month as in
        // parsePassStatus.
        if(remainingDate != null) {
            SimpleDateFormat df = new SimpleDateFormat("MMMM yyyy",Locale.GERMANY);
            df.setLenient(false);

            String currentBillingPeriod = df.format(new Date());
            model.setBillingPeriod(currentBillingPeriod);

            String remainingText = remainingDate.text().replace("Gültig bis:","").replace("Abrechnungsmonat:","").replace("verbleibend für ","").trim();
            model.setRemaining(remainingText);

            Calendar c = Calendar.getInstance();
            String startDateStr = "01." + (c.get(Calendar.MONTH)+1) + "." + c.get(Calendar.YEAR) + " 00:00:00";
            String endDateStr   = c.getActualMaximum(Calendar.DAY_OF_MONTH) + "." + (c.get(Calendar.MONTH)+1) + "." + c.get(Calendar.YEAR) + " 23:59:59";

            Date startDate  = DateFormatter.parseDate(startDateStr, "dd.MM.yyyy HH:mm:ss");
            Date endDate    = DateFormatter.parseDate(endDateStr,"dd.MM.yyyy HH:mm:ss");

            model.setStartDate(startDate);
            model.setEndDate(endDate);
        } else {

            Element infoRow     = passInstance.select("div.info-row").first();

            if(infoRow != null) {
                // Otherwise the info row may hold an expiry day as dd. MMMM yyyy with German month
                // names. Parsing is strict, so only an exact match marks the pass as time based.
                // Its period runs from midnight one month earlier to the expiry day's last second,
                // which is also stored as lastUpdate.
                SimpleDateFormat df = new SimpleDateFormat("dd. MMMM yyyy",Locale.GERMANY);
                df.setLenient(false);

                String remainingText = infoRow.text().replace("Gültig bis:","").replace("Abrechnungsmonat:","").replace("verbleibend für ","").trim();

                model.setRemaining(remainingText);
                Date endDate = null;
                try {
                    endDate = df.parse(remainingText);
                } catch (ParseException e) {}

                if (endDate != null) {
                    model.setTimeBased(true);

                    Calendar c = Calendar.getInstance();

                    c.setTime(endDate);
                    c.set(Calendar.HOUR_OF_DAY, 23);
                    c.set(Calendar.MINUTE, 59);
                    c.set(Calendar.SECOND, 59);

                    endDate = c.getTime();
                    model.setEndDate(endDate);

                    c.setTime(endDate);
                    c.add(Calendar.MONTH, -1);
                    c.set(Calendar.HOUR_OF_DAY, 0);
                    c.set(Calendar.MINUTE, 0);
                    c.set(Calendar.SECOND, 0);

                    model.setStartDate(c.getTime());
                    model.setLastUpdate(endDate);
                }
            }
        }

        return model;
    }

    @Override
    public String getUrl() {
        return "https://datapass.de";
    }

    @Override
    public String getName(){
        return  "Telekom";
    }
}
