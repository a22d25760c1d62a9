/*
 * Runs each carrier provider's fetch end to end and checks the DataRushModel it fills, then checks
 * parsers on hand-written fragments and the provider list. fetch() selects the provider by name
 * and hands serve() key/value pairs that use the same keys as Carrier's account state (page, used,
 * total, end, name, speed, error). It then calls FetchTask.fetch() directly, so the model comes
 * back on the test thread. The expected numbers match Carrier's arithmetic: percent is floored
 * from used over total in 1024-based units, and the amount left is printed with up to two decimals
 * and a comma.
 */
package de.rensarex.datarush.providers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;

import org.jsoup.Jsoup;
import org.junit.Test;

import de.rensarex.datarush.RobolectricBase;
import de.rensarex.datarush.callback.DataResult;
import de.rensarex.datarush.callback.TaskCallback;
import de.rensarex.datarush.model.DataRushModel;
import de.rensarex.datarush.task.FetchTask;
import de.rensarex.datarush.util.DateFormatter;

/** Each provider's fetch through the carrier page stand-in, reached as the usage screen reaches it. */
public class ProvidersTest extends RobolectricBase {

    /**
     * Ten days ahead, so every page that counts days left shows 10; END_TEXT is that date as
     * dd.MM.yyyy, the form the Vodafone pages print.
     */
    private static final LocalDate END = LocalDate.now().plusDays(10);
    private static final String END_TEXT = END.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));

    /**
     * The callback only supplies the application context; its start and finish hooks do nothing
     * because fetch() returns the model itself.
     */
    private DataRushModel fetch(String providerName, String... state) throws Exception {
        provider(providerName);
        serve(state);
        return new FetchTask(new TaskCallback() {
            public Context getContext() { return app; }
            public void onFetchStart() { }
            public void onTaskFinished(DataResult result) { }
        }).fetch();
    }

    private static void assertJustNow(Date update) {
        assertTrue(update + " is not the fetch time", Math.abs(update.getTime() - System.currentTimeMillis()) < 120_000);
    }

    /**
     * 3,5 GB of 5 GB is 70%, leaving 5 × 0.3 = 1,5 GB; with END ten days off, the page reads "noch
     * 10 Tage".
     */
    @Test
    public void telekomClassicStatus() throws Exception {
        DataRushModel m = fetch("Telekom", "used", "3,5 GB", "total", "5 GB", "end", END.toString(), "name", "Datenpass M",
                "speed", "64 kbit/s");

        assertTrue(m.isValid());
        assertEquals(70, (int) m.getProgress());
        assertEquals("noch 1,5 GB verfügbar", m.getInfo());
        assertEquals("3,5 GB", m.getUsed());
        assertEquals("5 GB", m.getTotal());
        assertEquals("noch 10 Tage", m.getRemainingTime());
        assertEquals("Datenpass M", m.getSubtitle());
        assertEquals("64 kbit/s", m.getReducedSpeed());
        assertJustNow(m.getUpdateInfo());
        // The HH:mm text must come from the same Date as getUpdateInfo, so both are read from the
        // model rather than from the clock.
        assertEquals(new SimpleDateFormat("HH:mm", Locale.GERMANY).format(m.getUpdateInfo()), m.getUpdateTime());
    }

    @Test
    public void telekomPassInstance() throws Exception {
        DataRushModel m = fetch("Telekom", "page", "telekom-pass", "used", "3,5 GB", "total", "5 GB", "end", END.toString());

        assertTrue(m.isValid());
        assertEquals(70, (int) m.getPercentUsed());
        // the parser's reading of the pass block: used holds the whole volume, info the used amount
        assertEquals("5 GB", m.getUsed());
        assertEquals("3,50 GB", m.getInfo());
        assertEquals("10 Tage", m.getRemainingTime());
        // No name is served here, and the subtitle is expected to be the current month and year in
        // German (MMMM yyyy).
        assertEquals(new SimpleDateFormat("MMMM yyyy", Locale.GERMANY).format(new Date()), m.getSubtitle());
    }

    /**
     * The same provider is fetched twice. The first served state carries only an error, so the
     * model is invalid and holds that text; the second has data again and gives 1 of 5 GB = 20%.
     */
    @Test
    public void congstarReadsTheSamePageGivesItsErrorTextAndRecoversOnTheNextPage() throws Exception {
        DataRushModel m = fetch("Congstar", "error", "Der Dienst ist derzeit nicht erreichbar.");

        assertFalse(m.isValid());
        assertEquals("Der Dienst ist derzeit nicht erreichbar.", m.getError());

        m = fetch("Congstar", "used", "1 GB", "total", "5 GB");
        assertTrue(m.isValid());
        assertEquals(20, (int) m.getProgress());
    }

    @Test
    public void vodafoneContentBlock() throws Exception {
        DataRushModel m = fetch("Vodafone (Experimentell)", "page", "vodafone-content", "used", "3,5 GB", "total", "5 GB",
                "end", END.toString());

        assertTrue(m.isValid());
        assertEquals(70, (int) m.getProgress());
        assertEquals("noch 1,5 GB verfügbar", m.getInfo());
        assertEquals("3,5 GB von 5 GB", m.getTotalInfo());
        assertEquals("noch 10 Tage (bis " + END_TEXT + ")", m.getRemainingTime());
        assertJustNow(m.getUpdateInfo());
    }

    /**
     * 750 MB of 1 GB is 750/1024 = 0.732..., floored to 73%; what is left is 0.268 × 1 GB, printed
     * as "0,27 GB".
     */
    @Test
    public void vodafoneHandsetBlock() throws Exception {
        DataRushModel m = fetch("Vodafone (Experimentell)", "page", "vodafone-handset", "used", "750 MB", "total", "1 GB",
                "end", END.toString());

        assertTrue(m.isValid());
        assertEquals(73, (int) m.getProgress());
        assertEquals("noch 0,27 GB verfügbar", m.getInfo());
        assertEquals("750 MB von 1 GB", m.getUsed());
        assertEquals("bis " + END_TEXT + " (noch 10 Tage)", m.getRemainingTime());
    }

    /**
     * Served with the vodafone-fallback page, which in Carrier answers the first address with no
     * data and the second with the content block; 1 GB of 4 GB gives 25%.
     */
    @Test
    public void vodafoneFallsBackToTheSecondAddressWhenTheFirstPageHasNoData() throws Exception {
        DataRushModel m = fetch("Vodafone (Experimentell)", "page", "vodafone-fallback", "used", "1 GB", "total", "4 GB");

        assertTrue(m.isValid());
        assertEquals(25, (int) m.getProgress());
        assertEquals("1 GB von 4 GB", m.getUsed());
    }

    /**
     * The page gives only the next billing date, END plus one day. The model's period is expected
     * to end at END 23:59:59 and to start at midnight on the billing date one month earlier.
     */
    @Test
    public void oneAndOneUsageBlockGivesThePeriodFromTheBillingDay() throws Exception {
        DataRushModel m = fetch("1&1 (Experimentell)", "page", "oneandone", "used", "3,5 GB", "total", "5 GB",
                "end", END.toString());

        assertTrue(m.isValid());
        assertEquals(70, (int) m.getProgress());
        assertEquals("noch 1,5 GB verfügbar", m.getInfo().trim());
        assertEquals("3,5 GB von 5 GB", m.getUsed().trim());
        ZoneId zone = ZoneId.systemDefault();
        Date end = Date.from(END.atTime(23, 59, 59).atZone(zone).toInstant());
        assertEquals(end, m.getEndDate());
        assertEquals(Date.from(END.plusDays(1).minusMonths(1).atStartOfDay(zone).toInstant()), m.getStartDate());
        assertEquals(DateFormatter.formatRelative(end), m.getRemainingTime());
    }

    @Test
    public void oneAndOneAlertIsTheError() throws Exception {
        DataRushModel m = fetch("1&1 (Experimentell)", "page", "oneandone", "error", "Ihr Zugang ist gesperrt.");

        assertFalse(m.isValid());
        assertEquals("Ihr Zugang ist gesperrt.", m.getError());
    }

    /**
     * Parses fragments directly with parseModel. For "noch 12 Tage, danach monatlich" the expected
     * remaining text is what precedes the comma, while "unbegrenzt" stays whole. A Vodafone
     * handset block holding only the alert still yields 40% and leaves used null.
     */
    @Test
    public void pagesMissingAnExpectedPartGiveWhatTheyHold() {
        String anzeige = "<div id=\"anzeige\">Status: aktiv<br>Verbraucht: 2 GB von 5 GB<br>Laufzeit: %s</div>";
        OneAndOneProvider oneAndOne = new OneAndOneProvider();
        assertEquals("noch 12 Tage", oneAndOne.parseModel(Jsoup.parse(anzeige.formatted("noch 12 Tage, danach monatlich"))).getRemaining());
        assertEquals("unbegrenzt", oneAndOne.parseModel(Jsoup.parse(anzeige.formatted("unbegrenzt"))).getRemaining());

        DataRushModel handset = new VodafoneProvider().parseModel(Jsoup.parse(
                "<div class=\"divArticleBasic\"><div class=\"alertMessageContent\">40 % verbraucht</div></div>"));
        assertEquals(40, (int) handset.getPercent());
        assertNull(handset.getUsed());
    }

    /**
     * The names come back in the order the settings dialog lists them; a stored name not among
     * them makes getActiveProvider return null.
     */
    @Test
    public void onlyTheFourCarriersAreOfferedAndAnUnknownStoredNameGivesNoProvider() {
        ProviderManager manager = ProviderManager.getInstance(app);
        assertArrayEquals(new String[] {"Congstar", "Telekom", "Vodafone (Experimentell)", "1&1 (Experimentell)"},
                manager.getProviderNames());

        provider("JsoupProviderTester");
        assertNull(manager.getActiveProvider());
        provider("O2");
        assertNull(manager.getActiveProvider());
    }
}
