package app.activity;

import android.text.InputFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * Input filters for the game's text field.
 */
public final class InputUtils {

    private InputUtils() {
    }

    /**
     * A length limit when maxLength is positive, and an upper-case first symbol when asked.
     */
    public static InputFilter[] createInputFilters(int maxLength, boolean capitalizeFirstSymbol) {
        List<InputFilter> filters = new ArrayList<>();
        // Zero or a negative maxLength adds no length limit.
        if (maxLength > 0) {
            filters.add(new InputFilter.LengthFilter(maxLength));
        }
        if (capitalizeFirstSymbol) {
            filters.add((source, start, end, dest, dstart, dend) -> {
                // Only non-empty text inserted at the start of the field is changed. Null keeps
                // the input as typed.
                if (dstart != 0 || start >= end) {
                    return null;
                }
                String text = source.subSequence(start, end).toString();
                // Replaces the inserted text, so "ab" typed into an empty field becomes "Ab".
                return text.substring(0, 1).toUpperCase() + text.substring(1);
            });
        }
        return filters.toArray(new InputFilter[0]);
    }
}
