/*
 * Stand-in for the forecast.example server, which can't be had here. The app reaches it through
 * the JVM settings http.proxyHost/http.proxyPort, so its URLs stay as they are; a proxied request
 * carries the absolute URL, and only its path and query are read. Every answer is computed from
 * forecasts.txt and rates.txt beside this file, written as MeteoCanvas.parseRows reads it: rows end
 * with '#', fields with '|', Cyrillic text in the Latin form that MeteoCanvas.transliterate turns back
 * (icon codes go as they are: charToIconIndex expects 'b', 'd', 'f', 'g' turned by it).
 *
 * Run from the project's root: java stubs/ForecastServer.java <port>  (0 takes a free port)
 * It prints the port it listens on, on 127.0.0.1, until it is stopped.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class ForecastServer {

    /** The app's transliteration table, read the other way: Cyrillic letter to the character sent. */
    static final String LATIN = "bvgdzijklnmprstufh\"yBVGDZIJLNPRSUFH@$%^&Y*~=\\!?<>{}[]";
    static final String CYRILLIC = "бвгдзийклнмпрстуфхъыБВГДЗИЙЛНПРСУФХЖЦЧШЩЫЭЮЯжцчшщьЬюя";
    /** Letters the table lacks go as their Latin look-alikes. */
    static final String LOOKALIKE_CYRILLIC = "аеоАЕКМОТ";
    static final String LOOKALIKE_LATIN = "aeoAEKMOT";

    /** For each rate column of rates.txt: the digit parseRows turns into the code, and the name. */
    static final String RATE_DIGITS = "1234567890";
    static final String[] RATE_NAMES = {"Доллар США", "Евро", "Фунт стерлингов", "10000 белорусских рублей",
            "10 украинских гривен", "100 японских иен", "Золото", "Серебро", "Платина", "Палладий"};
    static final int[] CURRENCIES = {0, 1, 2, 3, 4, 5};
    static final int[] METALS = {6, 7, 8, 9};
    /** The charts: USD EUR GBP JPY, and the four metals, in the order of drawRateChart's unit lines. */
    static final int[] CURRENCY_CHART = {0, 1, 2, 5};
    static final int CHART_DAYS = 7;
    /** Compact icons of the second provider: conditions 1..9, then their frost variants. */
    static final String COMPACT_ICONS = "1234567890abcdefgo";

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", ForecastServer::handle);
        server.start();
        System.out.println("forecast.example stand-in on 127.0.0.1:" + server.getAddress().getPort());
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        String param = query != null && query.startsWith("param1=") ? query.substring(7) : null;
        String body;
        switch (path) {
            case "/bol/weather1.php": body = forecast(param, 0); break;
            case "/bol/weather2.php": body = forecast(param, 1); break;
            case "/bol/val.php": body = ratesToday(CURRENCIES, 4); break;
            case "/bol/val12.php": body = ratesToday(METALS, 2); break;
            case "/bol/valdin.txt": body = rateDynamics(CURRENCY_CHART, 4); break;
            case "/bol/valdin2.txt": body = rateDynamics(METALS, 2); break;
            default: body = null;
        }
        byte[] bytes = body == null ? "Not found".getBytes(StandardCharsets.ISO_8859_1)
                : body.getBytes(StandardCharsets.ISO_8859_1);
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The city's five days, keyed by its pp2 code (provider 0) or its pp3 param (provider 1). */
    static String forecast(String key, int provider) throws IOException {
        StringBuilder out = new StringBuilder();
        int days = 0;
        for (String[] f : data("forecasts.txt")) {
            if (days == 5 || !f[provider].equals(key)) continue;
            int condition = Integer.parseInt(f[3]);
            int day = Integer.parseInt(f[4]);
            char icon = provider == 0 ? (char) ('0' + condition)
                    : COMPACT_ICONS.charAt(condition - 1 + (day < 0 ? 9 : 0));
            out.append(f[2]).append("|0").append(icon).append('|').append(signed(day)).append('|')
                    .append(signed(Integer.parseInt(f[5]))).append('|').append(f[6]).append('|')
                    .append(f[7]).append('|').append(f[8]).append("|#");
            days++;
        }
        return days == 5 ? out.toString() : null;
    }

    /** Today's rates: the last date, with the absolute and relative change from the date before. */
    static String ratesToday(int[] columns, int scale) throws IOException {
        List<String[]> history = data("rates.txt");
        String[] last = history.get(history.size() - 1), before = history.get(history.size() - 2);
        StringBuilder out = new StringBuilder();
        for (int c : columns) {
            BigDecimal now = new BigDecimal(last[c + 1]), prev = new BigDecimal(before[c + 1]);
            BigDecimal change = now.subtract(prev).setScale(scale, RoundingMode.HALF_UP);
            BigDecimal percent = change.multiply(BigDecimal.valueOf(100)).divide(prev, 2, RoundingMode.HALF_UP);
            // The icon: 1 for a rise, 2 for a fall, 3 for no change.
            out.append(RATE_DIGITS.charAt(c)).append("|0").append(change.signum() > 0 ? '1' : change.signum() < 0 ? '2' : '3')
                    .append('|').append(transliterate(RATE_NAMES[c])).append('|').append(last[0]).append('|')
                    .append(now.setScale(scale, RoundingMode.HALF_UP).toPlainString()).append('|')
                    .append(signed(change)).append('|').append(signed(percent)).append("|#");
        }
        return out.toString();
    }

    /** The last CHART_DAYS values as whole numbers (roubles x 10^scale), then the days of month. */
    static String rateDynamics(int[] columns, int scale) throws IOException {
        List<String[]> history = data("rates.txt");
        List<String[]> days = history.subList(history.size() - CHART_DAYS, history.size());
        StringBuilder out = new StringBuilder();
        for (int c : columns) {
            out.append(RATE_DIGITS.charAt(c)).append('|');
            for (String[] d : days)
                out.append(new BigDecimal(d[c + 1]).movePointRight(scale).intValueExact()).append('|');
            out.append('#');
        }
        out.append(transliterate("Дни")).append('|');
        for (String[] d : days) out.append(Integer.parseInt(d[0].substring(0, 2))).append('|');
        return out.append('#').toString();
    }

    static String signed(int n) {
        return n > 0 ? "+" + n : String.valueOf(n);
    }

    static String signed(BigDecimal n) {
        return (n.signum() > 0 ? "+" : "") + n.toPlainString();
    }

    /** The rows of a data file, split on '|'; blank lines, comments and the column line are left out. */
    static List<String[]> data(String file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get("stubs", file), StandardCharsets.UTF_8))
            if (!line.isEmpty() && !line.startsWith("#") && !line.startsWith("date|")) rows.add(line.split("\\|"));
        return rows;
    }

    static String transliterate(String s) {
        StringBuilder out = new StringBuilder();
        for (char c : s.toCharArray()) {
            int k = CYRILLIC.indexOf(c), l = LOOKALIKE_CYRILLIC.indexOf(c);
            if (k >= 0) out.append(LATIN.charAt(k));
            else if (l >= 0) out.append(LOOKALIKE_LATIN.charAt(l));
            else if (c < 128 && LATIN.indexOf(c) < 0) out.append(c);
            else throw new IllegalArgumentException("no transliteration for '" + c + "' in " + s);
        }
        return out.toString();
    }
}
