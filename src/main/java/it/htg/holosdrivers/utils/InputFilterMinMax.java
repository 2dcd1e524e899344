package it.htg.holosdrivers.utils;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Accetta nel campo solo numeri interi compresi tra min e max (estremi inclusi), o che possono
 * ancora rientrarvi aggiungendo cifre mentre si scrive. Un minimo o un
 * massimo vuoto, null o non numerico vale come limite assente. Il campo è con segno, quindi il
 * testo vuoto e il solo "-" sono ammessi mentre si scrive.
 */
public class InputFilterMinMax implements InputFilter {

    private final Integer min;
    private final Integer max;

    public InputFilterMinMax(String min, String max) {
        this.min = parse(min);
        this.max = parse(max);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // testo come sarà dopo la modifica
        String result = dest.subSequence(0, dstart).toString()
                + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());

        if (result.isEmpty() || result.equals("-")) {
            return null;
        }
        try {
            int value = Integer.parseInt(result);
            // un numero parziale è ammesso se aggiungendo cifre può ancora rientrare nei limiti
            if (isInRange(value) || (value >= 0 ? (max == null || value <= max) : (min == null || value >= min))) {
                return null;
            }
        } catch (NumberFormatException e) {
            // non è un intero: la modifica viene rifiutata
        }
        return "";
    }

    /**
     * Vero se il testo è un intero compreso tra min e max.
     */
    public boolean isInRange(String text) {
        try {
            return isInRange(Integer.parseInt(text));
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private boolean isInRange(int value) {
        return (min == null || value >= min) && (max == null || value <= max);
    }

    private static Integer parse(String value) {
        if (value == null) {
            return null;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
