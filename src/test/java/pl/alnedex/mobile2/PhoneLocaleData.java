package pl.alnedex.mobile2;

import java.text.DecimalFormatSymbols;
import java.text.spi.DecimalFormatSymbolsProvider;
import java.util.Currency;
import java.util.Locale;

/**
 * Locale data of the tests' and the start's JVM (surefire's argLine names SPI first in
 * java.locale.providers): the French number symbols, grouped with a space that the JVM's regex
 * {@code \s} matches. The app strips the grouping of amounts it formats with {@code replaceAll("\\s", "")};
 * on a phone Android's regex (ICU) counts every Unicode space as {@code \s}, the JVM only the ASCII
 * ones, so the JDK's own separator (U+202F) would stay in and the amount would not parse.
 * Otherwise the JDK's French symbols.
 */
public class PhoneLocaleData extends DecimalFormatSymbolsProvider {

    @Override
    public Locale[] getAvailableLocales() {
        return new Locale[]{Locale.FRANCE};
    }

    @Override
    public DecimalFormatSymbols getInstance(Locale locale) {
        // the language's symbols, which this provider does not give
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.FRENCH);
        symbols.setCurrency(Currency.getInstance(locale));
        symbols.setGroupingSeparator(' ');
        symbols.setMonetaryGroupingSeparator(' ');
        return symbols;
    }
}
