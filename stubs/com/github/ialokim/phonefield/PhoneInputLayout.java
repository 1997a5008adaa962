// Stand-in for PhoneField's PhoneInputLayout (com.github.ialokim:phonefield, not served): a country
// picker beside a number field; the served libphonenumber formats the number as it is typed,
// validates it for the picked country and gives its E.164 form.
package com.github.ialokim.phonefield;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class PhoneInputLayout extends LinearLayout {
    private final PhoneNumberUtil util = PhoneNumberUtil.getInstance();
    private final List<String> regions = new ArrayList<>(util.getSupportedRegions());
    private final Spinner countrySpinner;
    private final EditText editText;
    private String region;
    private boolean formatting;

    public PhoneInputLayout(Context context) {
        this(context, null);
    }

    public PhoneInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        Collections.sort(regions, (a, b) -> regionName(a).compareTo(regionName(b)));
        final List<String> labels = new ArrayList<>();
        for (String r : regions) {
            labels.add(regionName(r) + " +" + util.getCountryCodeForRegion(r));
        }
        // The spinner rows are plain text, a country name with its calling code, unlike the
        // library's spinner, which shows country flags.
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countrySpinner = new Spinner(context);
        countrySpinner.setAdapter(adapter);
        // The number goes in a plain EditText, and setError puts its message on that field's own
        // error popup, unlike the library's PhoneInputLayout, which wraps its field in a Material
        // TextInputLayout.
        editText = new EditText(context);
        editText.setId(android.R.id.edit);
        editText.setInputType(InputType.TYPE_CLASS_PHONE);
        editText.setSingleLine(true);
        addView(countrySpinner, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        region = defaultRegion(context);
        countrySpinner.setSelection(regions.indexOf(region));
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                region = regions.get(position);
                reformat(editText.getText());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                reformat(s);
            }
        });
    }

    private static String regionName(String region) {
        return new Locale("", region).getDisplayCountry();
    }

    /** The SIM's or network's country, else the locale's, else US. */
    private String defaultRegion(Context context) {
        final List<String> candidates = new ArrayList<>();
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            candidates.add(tm.getSimCountryIso());
            candidates.add(tm.getNetworkCountryIso());
        }
        candidates.add(Locale.getDefault().getCountry());
        for (String c : candidates) {
            if (c != null && regions.contains(c.toUpperCase(Locale.ROOT))) {
                return c.toUpperCase(Locale.ROOT);
            }
        }
        return "US";
    }

    /** Groups the typed digits the way the picked country (or a typed +code) writes them. */
    private void reformat(Editable s) {
        if (formatting) {
            return;
        }
        final AsYouTypeFormatter formatter = util.getAsYouTypeFormatter(region);
        String formatted = "";
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            if (Character.isDigit(c) || (c == '+' && formatted.isEmpty())) {
                formatted = formatter.inputDigit(c);
            }
        }
        if (!formatted.contentEquals(s)) {
            formatting = true;
            s.replace(0, s.length(), formatted);
            formatting = false;
        }
        editText.setError(null);
    }

    private Phonenumber.PhoneNumber parse() throws NumberParseException {
        return util.parse(editText.getText().toString(), region);
    }

    public boolean isValid() {
        try {
            return util.isValidNumber(parse());
        } catch (NumberParseException e) {
            return false;
        }
    }

    /** The number in E.164 form ("+" and digits), or null when it can't be read as a number. */
    public String getPhoneNumberE164() {
        try {
            return util.format(parse(), PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
            return null;
        }
    }

    public void setError(String error) {
        editText.setError(error);
        if (error != null) {
            editText.requestFocus();
        }
    }
}
