/*
 * Collects a new account's details, checks them in form order on submit, and hands a User plus a
 * JSON registration body to the hosting activity. onCreateView finds the fields and gives
 * BodyMeasuresForm the shared profile, into which it writes height, weight and units. submit()
 * reads the fields and shows the first error in a warning dialog. If every check passes, it sets
 * gender and birthday, builds the User, extends the sign-in body from HttpRequestUtil with the
 * names and profile, and calls the host. The profile lives as long as the fragment, so values
 * chosen before submit are kept.
 */
package com.briratec.app.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.briratec.app.android.R;
import com.briratec.app.android.agreements.AgreementsActivity;
import com.briratec.app.android.dialogs.BriratecInfoDialog;
import com.briratec.app.model.Profile;
import com.briratec.app.model.User;
import com.briratec.app.util.HttpRequestUtil;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-up form for a new email account: name, email, password, gender, birthday and the body
 * measures. The hosting activity must implement OnRegistrationEntryCompleteListener; it gets the
 * new user and the registration request body once every field passes its check.
 */
public class RegistrationFragment extends Fragment {

    private static final String TAG = "RegistrationFragment";

    /** Same rule as a changed password in the user settings. */
    private static final int MIN_PASSWORD_LENGTH = 6;

    /**
     * Birthdays later than this many years before now are rejected in submit().
     */
    private static final int MIN_AGE = 13;

    /**
     * Host callback: submit() casts getActivity() to it, so a host that does not implement it
     * fails with a ClassCastException on a valid submit.
     */
    public interface OnRegistrationEntryCompleteListener {
        void onRegistrationEntryComplete(User completedUser, String requestBody);
    }

    /** Units, height and weight as chosen so far; birthday and gender are set on submit. */
    private final Profile profile = new Profile();

    private EditText firstNameField;
    private EditText lastNameField;
    private EditText emailField;
    private EditText passwordField;
    private RadioGroup genderGroup;
    private DatePicker birthdayPicker;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.registration, container, false);

        firstNameField = (EditText) v.findViewById(R.id.firstName);
        lastNameField = (EditText) v.findViewById(R.id.lastName);
        emailField = (EditText) v.findViewById(R.id.email);
        passwordField = (EditText) v.findViewById(R.id.password);
        genderGroup = (RadioGroup) v.findViewById(R.id.genderRadioGroup);
        birthdayPicker = (DatePicker) v.findViewById(R.id.datePicker);
        // Future birthdays can't be picked, so the age check only has to catch recent ones.
        birthdayPicker.setMaxDate(System.currentTimeMillis());

        // The form object isn't kept; it is given the shared profile, whose height and weight
        // submit() later checks and sends.
        new BodyMeasuresForm(v, profile);

        setAgreementLink(v, R.id.terms_of_service, AgreementsActivity.PAGE_TERMS_OF_SERVICE);
        setAgreementLink(v, R.id.privacy_policy, AgreementsActivity.PAGE_PRIVACY_POLICY);

        v.findViewById(R.id.submit_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });

        return v;
    }

    /** Opens the page in the agreements screen, which then only shows it. */
    private void setAgreementLink(View v, int linkId, final String page) {
        v.findViewById(linkId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), AgreementsActivity.class);
                intent.putExtra(AgreementsActivity.STRING_SHOW_PAGE, page);
                startActivity(intent);
            }
        });
    }

    private void submit() {
        String firstName = firstNameField.getText().toString().trim();
        String lastName = lastNameField.getText().toString().trim();
        String email = emailField.getText().toString().trim();
        // Not trimmed, unlike the other fields, so leading and trailing spaces count toward the
        // six characters and go into the account.
        String password = passwordField.getText().toString();
        int genderId = genderGroup.getCheckedRadioButtonId();

        Calendar birthday = Calendar.getInstance();
        // clear() zeroes the time fields, so the birthday is midnight of the picked day when
        // compared with the current moment.
        birthday.clear();
        birthday.set(birthdayPicker.getYear(), birthdayPicker.getMonth(), birthdayPicker.getDayOfMonth());
        Calendar latestAllowedBirthday = Calendar.getInstance();
        // Now minus 13 years, with the time of day kept: a birthday exactly 13 years ago today
        // falls at midnight, before this moment, and passes; a birthday one day later falls after
        // it and fails.
        latestAllowedBirthday.add(Calendar.YEAR, -MIN_AGE);

        // The first failing field, in the order the form shows them, is the one reported.
        int error = 0;
        if (firstName.isEmpty()) {
            error = R.string.LOGIN_ERROR_FIRSTNAME_MISSED;
        } else if (lastName.isEmpty()) {
            error = R.string.LOGIN_ERROR_LASTNAME_MISSED;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            // An empty address also fails this pattern.
            error = R.string.LOGIN_ERROR_EMAIL_INVALID;
        } else if (password.length() < MIN_PASSWORD_LENGTH) {
            error = R.string.LOGIN_ERROR_PASSWORD_INVALID;
        } else if (genderId == -1) {
            // RadioGroup reports -1 when no gender button is checked.
            error = R.string.LOGIN_ERROR_SELECT_GENDER;
        } else if (birthday.after(latestAllowedBirthday)) {
            error = R.string.LOGIN_ERROR_BELOW_13_AGES;
        } else if (profile.getHeight() <= 0 || profile.getWeight() <= 0) {
            // Height and weight come only from the body measures form; zero or less in either is
            // rejected.
            error = R.string.LOGIN_ERROR_INVALID_DATA;
        }
        // Resource ids are never 0, so 0 means every check passed.
        if (error != 0) {
            BriratecInfoDialog dialog = new BriratecInfoDialog(getActivity());
            dialog.setWarningMode();
            dialog.setMessage(error);
            dialog.show();
            // Nothing is sent and the fields keep their input, so the user can correct the
            // reported field and submit again.
            return;
        }

        // The female button gives 1 and any other checked button gives 2.
        profile.setGender(genderId == R.id.radioFemale ? 1 : 2);
        // DatePicker months start at 0, hence the +1; Locale.US keeps the digits ASCII, so month 0
        // and day 5 become "-01-05" after the four-digit year.
        profile.setBirthday(String.format(Locale.US, "%04d-%02d-%02d", birthdayPicker.getYear(),
                birthdayPicker.getMonth() + 1, birthdayPicker.getDayOfMonth()));

        User user = new User();
        user.setUsername(email);
        user.setPassword(password);
        user.setFirstName(firstName);
        user.setLastName(lastName);
        user.setProfile(profile);

        // The sign-in body (account name, password and the app and phone fields) with the names and
        // profile of the new account added.
        String requestBody = HttpRequestUtil.constructUser(email, password, getActivity());
        // If parsing or a put fails, the error is logged and the unchanged sign-in body from
        // constructUser is passed on.
        try {
            JSONObject body = new JSONObject(requestBody);
            // The sign-in body must hold a "user" object; the names and a new "profile" object are
            // added into it.
            JSONObject userJson = body.getJSONObject("user");
            userJson.put("firstName", firstName);
            userJson.put("lastName", lastName);
            JSONObject profileJson = new JSONObject();
            profileJson.put("birthday", profile.getBirthday());
            profileJson.put("gender", profile.getGender());
            profileJson.put("height", profile.getHeight());
            profileJson.put("weight", profile.getWeight());
            profileJson.put("strideLength", profile.getStrideLength());
            profileJson.put("units", profile.getUnits());
            userJson.put("profile", profileJson);
            requestBody = body.toString();
        } catch (JSONException e) {
            Log.e(TAG, "problem building registration body", e);
        }

        ((OnRegistrationEntryCompleteListener) getActivity()).onRegistrationEntryComplete(user, requestBody);
    }
}
