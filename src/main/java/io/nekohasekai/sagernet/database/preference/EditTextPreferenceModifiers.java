/*
 * Supplies shared, stateless listeners that set up the EditText of a preference dialog each time
 * it is bound. Each variant first sets its input rules and then puts the caret after the existing
 * text. Hosts only turns on horizontal scrolling and leaves the input type alone. Number, Port and
 * SignedNumber each force a single-line numeric field: Port adds a length cap, and SignedNumber
 * also accepts a sign.
 */
package io.nekohasekai.sagernet.database.preference;

import android.text.Editable;
import android.text.InputFilter;
import android.text.InputFilter.LengthFilter;
import android.widget.EditText;

import androidx.preference.EditTextPreference.OnBindEditTextListener;

public final class EditTextPreferenceModifiers {
   public static final EditTextPreferenceModifiers INSTANCE = new EditTextPreferenceModifiers();

   private EditTextPreferenceModifiers() {
   }

   public static final class Hosts implements OnBindEditTextListener {
      public static final EditTextPreferenceModifiers.Hosts INSTANCE = new EditTextPreferenceModifiers.Hosts();

      private Hosts() {
      }

      public void onBindEditText(EditText editText) {
         // Long entries scroll sideways instead of wrapping, but the field is not limited to a
         // single line.
         editText.setHorizontallyScrolling(true);
         Editable text = editText.getText();
         // The selection index equals the text length, so the caret lands after the last character
         // and typing appends.
         editText.setSelection(text.length());
      }
   }

   public static final class Number implements OnBindEditTextListener {
      public static final EditTextPreferenceModifiers.Number INSTANCE = new EditTextPreferenceModifiers.Number();

      private Number() {
      }

      public void onBindEditText(EditText editText) {
         // TYPE_CLASS_NUMBER
         editText.setInputType(2);
         editText.setSingleLine();
         Editable text = editText.getText();
         editText.setSelection(text.length());
      }
   }

   public static final class Port implements OnBindEditTextListener {
      public static final EditTextPreferenceModifiers.Port INSTANCE = new EditTextPreferenceModifiers.Port();
      /**
       * Five characters are enough for the highest port, 65535. The filter limits length, not
       * numeric range.
       */
      private static final LengthFilter[] portLengthFilter = new LengthFilter[]{new LengthFilter(5)};

      private Port() {
      }

      public void onBindEditText(EditText editText) {
         // TYPE_CLASS_NUMBER
         editText.setInputType(2);
         // setFilters replaces any filters already on the field instead of adding to them.
         editText.setFilters((InputFilter[]) portLengthFilter);
         editText.setSingleLine();
         Editable text = editText.getText();
         editText.setSelection(text.length());
      }
   }

   public static final class SignedNumber implements OnBindEditTextListener {
      public static final EditTextPreferenceModifiers.SignedNumber INSTANCE = new EditTextPreferenceModifiers.SignedNumber();

      private SignedNumber() {
      }

      public void onBindEditText(EditText editText) {
         // TYPE_CLASS_NUMBER | TYPE_NUMBER_FLAG_SIGNED
         editText.setInputType(4098);
         editText.setSingleLine();
         Editable text = editText.getText();
         editText.setSelection(text.length());
      }
   }
}
