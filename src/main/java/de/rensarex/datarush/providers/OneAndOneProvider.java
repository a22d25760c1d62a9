/*
 * Reads usage from the page that the parent provider's createModel fetches, changing only how that
 * page is parsed. An alert message makes the page an error and ends parsing. Otherwise a
 * highlighted alert gives the percentage, and the non-empty lines of the display block give
 * status, used volume and remaining time in that order. When the remaining-time line holds a due
 * day, the billing period's start and end are derived from it.
 */
package de.rensarex.datarush.providers;

import java.util.Calendar;
import java.util.Date;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;

import de.rensarex.datarush.model.DataRushModel;
import de.rensarex.datarush.util.DateFormatter;

public class OneAndOneProvider extends VodafoneProvider {


    @Override
    public Boolean isAvailable() {
        return true;
    }

    @Override
    protected DataRushModel parseModel(Document doc)
    {
        DataRushModel model = this.getModel();
        Element alertMessage;
        Element spanNode;
        Node anzeigeNode;
        // An alert paragraph holds no figures: its text becomes the error and no other field is
        // read.
        if((alertMessage = doc.select("div.alertMessageContent p").first()) != null) {

            model.setError(alertMessage.text().trim());

        } else {

            if ((spanNode = doc.select("div#alert strong").first()) != null) {
                // Only digits are kept, so "42 %" gives 42.
                String percent = spanNode.text().replaceAll("[^0-9]", "").trim();
                model.setPercent(Integer.parseInt(percent));
            }

            anzeigeNode   = doc.select("div#anzeige").first();

            if(anzeigeNode != null) {

                // Split like splitLines: newlines are dropped, then the text is cut at the first
                // break spelling present.
                String anzeige = anzeigeNode.toString().replaceAll("\\r|\\n", "");

                String[] lines = {};
                if(anzeige.contains("<br>")) {
                    lines  = anzeige.split("<br>");
                } else if(anzeige.contains("<br />")) {
                    lines  = anzeige.split("<br />");
                } else {
                    lines  = anzeige.split("<br/>");
                }

                // Counts only non-empty pieces, so blank pieces between breaks don't shift which
                // piece sets status, used and remaining.
                Integer i = 0;
                for (String line : lines) {
                    if (!line.trim().isEmpty()) {
                        if (0 == i) {
                            String lineValues = Jsoup.parse(line).text();
                            // Keeps what follows the last colon, untrimmed, so "Status: aktiv"
                            // gives " aktiv". Without a colon lastIndexOf gives -1 and the whole
                            // text is kept.
                            model.setStatus(lineValues.substring(lineValues.lastIndexOf(":") + 1));
                        } else if (1 == i) {
                            String lineValues = Jsoup.parse(line).text();
                            model.setUsed(lineValues.substring(lineValues.lastIndexOf(":") + 1));
                        } else if (2 == i) {
                            String lineValues = Jsoup.parse(line).text();
                            String remainingTime = lineValues.substring(lineValues.lastIndexOf(":") + 1);
                            // Text without a period has no due day and takes the fallback below.
                            String dueDay = remainingTime.indexOf(".") > 0 ? remainingTime.trim().substring(0, remainingTime.indexOf(".") - 1) : null;

                            if (dueDay != null) {
                                Calendar nowCal = Calendar.getInstance();

                                Integer dueDayInt = Integer.parseInt(dueDay);
                                String dueDateStr;
                                String untilDueDateStr;

                                // A due day still ahead means the period began last month, which
                                // the start gets by using the 0-based Calendar.MONTH without +1.
                                // For example, on day 10 of month 5 with due day 15 this gives
                                // 15.4 to 14.5 23:59:59, and on day 20 it gives 15.5 to 14.6.
                                if (dueDayInt > nowCal.get(Calendar.DAY_OF_MONTH)) {
                                    dueDateStr      = dueDay + "." + nowCal.get(Calendar.MONTH) + "." + nowCal.get(Calendar.YEAR) + " 00:00:00";
                                    untilDueDateStr = Integer.parseInt(dueDay) - 1 + "." + (nowCal.get(Calendar.MONTH) + 1) + "." + nowCal.get(Calendar.YEAR) + " 23:59:59";
                                } else {
                                    dueDateStr      = dueDay + "." + (nowCal.get(Calendar.MONTH) + 1) + "." + nowCal.get(Calendar.YEAR) + " 00:00:00";
                                    untilDueDateStr = dueDayInt - 1 + "." + (nowCal.get(Calendar.MONTH) + 2) + "." + nowCal.get(Calendar.YEAR) + " 23:59:59";
                                }

                                if (dueDateStr != null && untilDueDateStr != null) {
                                    Date startDate = DateFormatter.parseDate(dueDateStr, "dd.MM.yyyy HH:mm:ss");
                                    Date endDate = DateFormatter.parseDate(untilDueDateStr, "dd.MM.yyyy HH:mm:ss");
                                    model.setStartDate(startDate);
                                    model.setEndDate(endDate);
                                    model.setRemaining(DateFormatter.formatRelative(endDate));
                                }
                            } else {
                                // The text up to its last comma, or all of it when it has none.
                                model.setRemaining(remainingTime.contains(",") ? remainingTime.substring(0, remainingTime.lastIndexOf(",")).trim() : remainingTime.trim());
                            }
                        }
                        i++;
                    }
                }
            }
        }

        return model;
    }

    @Override
    public String getName(){
        return "1&1 (Experimentell)";
    }
}
