/*
 * Scrapes the usage page into the provider's cached model, with a second address as fallback.
 * createModel clears the earlier error once a page arrives and passes it to parseModel, which
 * subclasses override. If the model then has no data and no remaining text, reportException is
 * called with null and the fallback page is parsed the same way. The last-update time is then set
 * to the current time, including when both fetches failed.
 */
package de.rensarex.datarush.providers;

import de.rensarex.datarush.DataRushApplication;

import java.util.Date;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import de.rensarex.datarush.model.DataRushModel;
import de.rensarex.datarush.util.ErrorLogger;

public class VodafoneProvider extends AbstractDataProvider {

    @Override
    public Boolean isAvailable() {
        return true;
    }



    @Override
    public DataRushModel createModel()
    {
        DataRushModel model = this.getModel();

        Document doc = fetchDocument();

        if(doc instanceof  Document)
        {
            // A page has come: an error from an earlier fetch no longer holds.
            model.setError(null);
            // Records under a custom key which address the model is parsed from.
            DataRushApplication.setCustomKey("DataRushModel::createModel::FromUrl", "https://center.vodafone.de/vfcenter/verbrauch.html?browser=web");
            model = this.parseModel(doc);
        }

        // This check also runs when the first fetch returned null. The fallback parses into the
        // same cached model, so first-page values stay unless overwritten.
        if(!model.hasData() && model.getRemaining() == null)
        {
            ErrorLogger.reportException(null);
            doc = this.getFromUrl("http://center.vodafone.de/dr/s/qg!d");

            if(doc instanceof  Document)
            {
                DataRushApplication.setCustomKey("DataRushModel::createModel::FromUrl", "http://center.vodafone.de/dr/s/qg!d");
                model = this.parseModel(doc);

                if(!model.hasData())
                {
                    ErrorLogger.reportException(null);
                }
            }
        }

        model.setLastUpdate(new Date(System.currentTimeMillis()));

        return model;
    }

    /**
     * Handles two layouts: a .content block with a percentage span and fixed break-separated
     * pieces, or an article block with an alert percentage and teaser pieces. Only the fields
     * found are written.
     */
    protected DataRushModel parseModel(Document doc) {
        DataRushModel model = this.getModel();

        Element consumptionDisplay = doc.body().select(".content").first();
        Element consumptionHandsetDisplay = doc.body().select(".divArticleBasic").first();

        if(consumptionDisplay != null) {
            Element percentageElem = consumptionDisplay.getElementsByTag("span").first();

            if(percentageElem != null) {
                String percentage = percentageElem.text().replaceAll("[^0-9]", "").trim();
                if(!percentage.isEmpty()){
                    model.setPercent(Integer.parseInt(percentage));
                }
            }

            consumptionDisplay = removeNestedDivs(consumptionDisplay);

            String[] lines = this.splitLines(consumptionDisplay.toString());

            // Values sit at fixed pieces 2, 5 and 8 for status, used and remaining, so at least
            // nine pieces are needed. With fewer, those fields keep their earlier values.
            if(lines.length >= 9) {

                if(lines[2] != null) {
                    model.setStatus(Jsoup.parse(lines[2]).text().trim());
                }

                if(lines[5] != null) {
                    model.setUsed(Jsoup.parse(lines[5]).text().trim());
                }

                if(lines[8] != null) {
                    model.setRemaining(Jsoup.parse(lines[8]).text().trim());
                }
            }
        } else if(consumptionHandsetDisplay != null) {
            Element alertText = consumptionHandsetDisplay.select(".alertMessageContent").first();

            if(alertText != null) {
                String  percentage =  alertText.text().replaceAll("[^0-9]", "").trim();
                if(!percentage.isEmpty()) {
                    model.setPercent(Integer.parseInt(percentage));
                }
            }

            Element infoElement = consumptionHandsetDisplay.select(".teaserHandsetContent").first();

            // Without the teaser content there are no lines to read.
            String[] lines = infoElement == null ? new String[0] : this.splitLines(infoElement.toString());
            // Pieces map by position. The first gives status and the second used, each the text
            // after its last colon, and the third gives the remaining text with its label removed.
            // Later pieces are ignored.
            for(int i = 0; i < lines.length; i++) {
                if (0 == i) {
                    model.setStatus(lines[i].substring(lines[i].lastIndexOf(":") + 1).trim());
                } else if (1 == i ) {
                    model.setUsed(lines[i].substring(lines[i].lastIndexOf(":") + 1).trim());
                } else if (2 == i) {
                    model.setRemaining(lines[i].replace("Aktueller Abrechnungszeitraum","").trim());
                }
            }
        }

        return model;
    }

    /**
     * Each pass removes the first "div div" match together with its own descendants, at most three
     * times. The element is changed in place and also returned.
     */
    protected Element removeNestedDivs(Element element) {
        for (int i = 0; i < 3; i++) {
            if (element.select("div div").first() != null) {
                element.select("div div").first().remove();
            }
        }
        return element;
    }

    @Override
    public String getUrl() {
        return "https://center.vodafone.de/vfcenter/verbrauch.html?browser=web";
    }

    @Override
    public String getName(){
        return "Vodafone (Experimentell)";
    }
}
