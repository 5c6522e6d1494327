/*
 * Builds the account settings screen as a list of clickable rows. When a user is signed in, it
 * adds rows for name, email, password, gender, height, weight, stride and units, then a sign-out
 * row, and for one named build flavor some app rows. Each row comes from the parent's entry
 * template, and its click opens a dialog. Confirming the dialog writes the value into the current
 * user's profile, sends a message to the background service through the main activity, and
 * rewrites the row text. The height, weight and stride rows share listener and view fields, so a
 * change of units or height can redraw the other rows. Password change and sign-out take two
 * steps: a message goes to the background service, and a later call to the public
 * userSettingsPushed or finishSignOut completes the flow.
 */
package com.briratec.app.android.features.settings;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.rest.IntentParams;
import com.rest.StriivRestService;
import com.briratec.app.android.BuildConfig;
import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.dialogs.BriratecInfoDialog;
import com.briratec.app.android.dialogs.BriratecInputAdditionalDialog;
import com.briratec.app.android.dialogs.BriratecInputDialog;
import com.briratec.app.android.dialogs.BriratecProgressDialog;
import com.briratec.app.android.fragments.UserAvatarFragment;
import com.briratec.app.android.listeners.HeightClickListener;
import com.briratec.app.android.listeners.StrideClickListener;
import com.briratec.app.android.listeners.WeightClickListener;
import com.briratec.app.android.receivers.ExtendedResultReceiver;
import com.briratec.app.rootUrl.RootUrl;
import com.briratec.app.util.HttpRequestUtil;
import com.briratec.app.util.WeightsAndMeasuresUtil;

import java.util.List;

/**
 * Relies on the parent for makeEntryTemplate, setEntryTitle, setEntryValue, setEntryIcon, makeGap,
 * addView, getCurrentUser and pushChangesToServer. The fields below carry state from the moment a
 * row is built to its later dialog and server callbacks.
 */
public class UserSettingsFragment extends SettingsFragment {

    /**
     * Also serves as the log tag when the server rejects a password change.
     */
    public static final String FRAGMENT_TAG = "fragment_USER_SETTINGS";

    /**
     * The three listener fields stay null until populateList builds the measurement rows, which
     * happens only when a current user exists. The units dialog and the height callback call
     * update on them after creation, so they are kept beyond the method that makes them.
     */
    private WeightClickListener weightClickListener;
    private StrideClickListener strideClickListener;
    private HeightClickListener heightClickListener;

    /**
     * The three measurement row views are kept so that the callbacks of other rows can rewrite
     * their value text. strideView is assigned after the height listener is built, but it is read
     * only at click time, when it is already set.
     */
    private View heightView;
    private View weightView;
    private View strideView;
    /**
     * A progress dialog shared by the password flow and the sign-out flow. Each flow replaces it,
     * and userSettingsPushed or finishSignOut dismisses it.
     */
    private BriratecProgressDialog mDialog;

    /**
     * The password inputs are held between the dialog's confirm press and userSettingsPushed,
     * because the server request is sent only after the background service reports back. Each new
     * confirm overwrites them.
     */
    private String oldPw;
    private String newPw;
    private String newPwConfirmation;

    /**
     * The password input dialog is held here so that it can be closed only after the server
     * answers 200. On any other outcome it stays open and the user can correct the input and
     * retry.
     */
    private Dialog changePasswordDialog;

    /**
     * Building the list here means the activity, the resources and the child fragment manager are
     * all available to the row builders.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        populateList();
    }

    /**
     * The order of the addView calls sets the order of the rows on screen. With no current user,
     * only the sign-out row and the flavor rows are added, and none of the listener or view fields
     * are set.
     */
    private void populateList() {
        if (getCurrentUser() != null) {
            // The named flavor gets a section header, an avatar and separate first-name and
            // last-name rows. Every other flavor gets a single combined name row.
            switch (BuildConfig.FLAVOR) {
                case "acer":
                    addView(super.makeGap(getResources().getString(R.string.SLIDEOUT_USER_SETTINGS)));
                    addView(makeProfilePictureView());
                    addView(makeFirstNameEntry());
                    addView(makeLastNameEntry());
                    break;
                default:
                    addView(makeNameEntry());
            }
            addView(makeEmailEntry());
            addView(makeChangePasswordEntry());
            addView(makeGenderEntry());
            // The assignment inside addView stores each measurement row view so that later
            // callbacks can update its text.
            addView(heightView = makeHeightEntry());
            addView(weightView = makeWeightEntry());
            addView(strideView = makeStrideEntry());
            addView(makeUnitsEntry());
        }
        addView(makeSignOutEntry());
        // The app-level section, with its header, version row and rate row, appears only for the
        // named flavor, after sign-out.
        if ("acer".equals(BuildConfig.FLAVOR)) {
            addView(super.makeGap(getResources().getString(R.string.SLIDEOUT_APP_SETTINGS)));
            addView(makeVersionEntry());
            addView(makeRateEntry());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        // Every child fragment receives the same request code and data, so each child must ignore
        // codes that it did not start.
        super.onActivityResult(requestCode, resultCode, data);
        List<Fragment> fragments = getChildFragmentManager().getFragments();

        // forward the result to the child fragments
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Shows the first and last name joined by the whole_name_concatenation format, first name then
     * last name. The dialog edits both names in two fields.
     */
    private View makeNameEntry() {
        final RelativeLayout entry = makeEntryTemplate();

        setEntryTitle(entry, getString(R.string.SETTINGS_NAME));
        String name = String.format(getString(R.string.whole_name_concatenation),
                getCurrentUser().getFirstName(), getCurrentUser().getLastName());
        setEntryValue(entry, name, getString(R.string.name_detail_cont_desc));

        entry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getActivity() != null || isAdded()) {
                    final BriratecInputDialog dialog = new BriratecInputDialog(getActivity());
                    dialog.setTitle(R.string.SETTINGS_NAME);
                    final EditText firstNameBox = dialog.getNewEditTextField(0, 0);
                    firstNameBox.setText(getCurrentUser().getFirstName());
                    firstNameBox.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                            | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                    // Moves the cursor to the end of the prefilled text so that typing appends to
                    // it.
                    firstNameBox.setSelection(firstNameBox.getText().length());
                    firstNameBox.setContentDescription(getString(R.string.first_name_cont_desc));
                    final EditText lastNameBox = dialog.getNewEditTextField(0, 0);
                    lastNameBox.setText(getCurrentUser().getLastName());
                    lastNameBox.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                            | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                    lastNameBox.setSelection(lastNameBox.getText().length());
                    lastNameBox.setContentDescription(getString(R.string.last_name_cont_desc));
                    dialog.setPositiveButton(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (getActivity() != null || isAdded()) {
                                String firstName = firstNameBox.getText().toString();
                                String lastName = lastNameBox.getText().toString();

                                // Only an exactly empty string counts as blank, so a name made of
                                // spaces is saved. If either name is empty, nothing is saved, the
                                // input dialog closes and a warning is shown; the user must open
                                // the row again.
                                if (firstName.equals("") || lastName.equals("")) {
                                    dialog.dismiss();
                                    displayBlankNameDialog(R.string.blank_name);
                                } else {
                                    // The model is updated first, then the row text, then the
                                    // service. The name message always carries both parts.
                                    getCurrentUser().setFirstName(firstName);
                                    getCurrentUser().setLastName(lastName);
                                    setEntryValue(entry, String.format(getString(
                                                    R.string.whole_name_concatenation),
                                            firstName, lastName),
                                            getString(R.string.name_detail_cont_desc));
                                    setBackgroundServiceName(firstName, lastName);
                                    dialog.dismiss();
                                }
                            }
                        }
                    });
                    dialog.show();
                }
            }
        });

        return entry;
    }

    /**
     * The avatar fragment is added to the child manager in profileAvatar; the transaction runs
     * after the returned layout has been added to the list.
     */
    private View makeProfilePictureView() {
        // Inflating with getView() as the root and attachToRoot false gives the layout its
        // parameters without attaching it. The later addView call attaches it.
        LinearLayout profilePictureView = (LinearLayout) getLayoutInflater(null).inflate(R.layout
                .profile_picture_layout, getView(), false);
        UserAvatarFragment userAvatarFragment = new UserAvatarFragment();
        // commit only schedules the transaction, so setPhotoForId runs on the avatar fragment
        // before that fragment is attached.
        getChildFragmentManager().beginTransaction().add(R.id.profileAvatar, userAvatarFragment).commit();
        userAvatarFragment.setPhotoForId(getCurrentUser().getBriratecUserId());
        return profilePictureView;
    }

    /**
     * A row for the first name alone, used by the named flavor. The last name stays unchanged but
     * is still sent to the service.
     */
    private View makeFirstNameEntry() {
        final RelativeLayout entry = makeEntryTemplate();

        setEntryTitle(entry, getString(R.string.LOGIN_FIRSTNAME));
        setEntryValue(entry, getCurrentUser().getFirstName(),
                getString(R.string.first_name_detail_cont_desc));

        entry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                final BriratecInputDialog dialog = new BriratecInputDialog(getActivity());
                dialog.setTitle(R.string.LOGIN_FIRSTNAME);
                final EditText firstNameBox = dialog.getNewEditTextField(0, 0);
                firstNameBox.setText(getCurrentUser().getFirstName());
                firstNameBox.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                        | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                firstNameBox.setSelection(firstNameBox.getText().length());
                firstNameBox.setContentDescription(getString(R.string.first_name_cont_desc));
                dialog.setPositiveButton(new View.OnClickListener() {
                    @Override
                    public void onClick(View v){
                        String firstName = firstNameBox.getText().toString();
                        // An empty first name is rejected: the dialog closes, a warning is shown
                        // and the stored name is kept.
                        if (firstName.equals("")){
                            dialog.dismiss();
                            displayBlankNameDialog(R.string.blank_name);
                        } else {
                            getCurrentUser().setFirstName(firstName);
                            setEntryValue(entry, firstName,
                                    getString(R.string.first_name_detail_cont_desc));
                            // The name message needs both parts, so the unchanged last name is
                            // read back from the user.
                            setBackgroundServiceName(firstName, getCurrentUser().getLastName());
                            dialog.dismiss();
                        }
                    }
                });
                dialog.show();
            }
        });

        setEntryIcon(entry, R.drawable.ic_settings_name);

        return entry;
    }

    /**
     * Mirrors makeFirstNameEntry for the last name. Unlike the first-name row, it sets no icon.
     */
    private View makeLastNameEntry() {
        final RelativeLayout entry = makeEntryTemplate();

        setEntryTitle(entry, getString(R.string.LOGIN_LASTNAME));
        setEntryValue(entry, getCurrentUser().getLastName(),
                getString(R.string.last_name_detail_cont_desc));

        entry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                final BriratecInputDialog dialog = new BriratecInputDialog(getActivity());
                dialog.setTitle(R.string.LOGIN_LASTNAME);
                final EditText lastNameBox = dialog.getNewEditTextField(0, 0);
                lastNameBox.setText(getCurrentUser().getLastName());
                lastNameBox.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                        | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                lastNameBox.setSelection(lastNameBox.getText().length());
                lastNameBox.setContentDescription(getString(R.string.last_name_cont_desc));
                dialog.setPositiveButton(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String lastName = lastNameBox.getText().toString();
                        if( lastName.equals("")){
                            dialog.dismiss();
                            displayBlankNameDialog(R.string.blank_name);
                        } else {
                            getCurrentUser().setLastName(lastName);
                            setEntryValue(entry, lastName,
                                    getString(R.string.last_name_detail_cont_desc));
                            // The first name is read from the user so that the message carries
                            // both parts.
                            setBackgroundServiceName(getCurrentUser().getFirstName(), lastName);
                            dialog.dismiss();
                        }
                    }
                });
                dialog.show();
            }
        });
        return entry;
    }

    /**
     * Takes a string resource id for the message and shows it as a warning dialog with no button
     * handler of its own.
     */
    private void displayBlankNameDialog(int blankNameString){
        BriratecInfoDialog blankNameDialog = new BriratecInfoDialog(getActivity());
        blankNameDialog.setMessage(blankNameString);
        blankNameDialog.setWarningMode();
        blankNameDialog.show();
    }

    /**
     * A read-only row: the dialog shows the username in a disabled field, and its confirm button
     * only closes it. Nothing is written to the user or the service.
     */
    private View makeEmailEntry() {
        final RelativeLayout entry = makeEntryTemplate();

        setEntryTitle(entry, getString(R.string.USER_SETTINGS_EMAIL));
        setEntryValue(entry, getCurrentUser().getUsername(),
                getString(R.string.email_detail_cont_desc));

        entry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final BriratecInputDialog dialog = new BriratecInputDialog(getActivity());
                dialog.setTitle(R.string.USER_SETTINGS_EMAIL);
                final EditText emailBox = dialog.getNewEditTextField(0, 0);
                emailBox.setText(getCurrentUser().getUsername());
                emailBox.setEnabled(false);
                emailBox.setContentDescription(getString(R.string.email_detail_cont_desc));
                dialog.setNegativeButton(null);
                dialog.setPositiveButton(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });

        if ("acer".equals(BuildConfig.FLAVOR)) {
            setEntryIcon(entry, R.drawable.ic_settings_email);
        }

        return entry;
    }

    /**
     * A row with no value text. Its dialog collects the current password, the new one and its
     * confirmation, and hands them to onPasswordChange. The dialog stays open until the server
     * confirms the change.
     */
    private View makeChangePasswordEntry() {
        final RelativeLayout entry = makeEntryTemplate();

        setEntryTitle(entry, getString(R.string.SETTINGS_PASSWORD));
        entry.setContentDescription(getString(R.string.change_pwd_cont_desc));

        entry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null || isAdded()) {
                    // "change password" dialog
                    final BriratecInputDialog dialog = new BriratecInputDialog(getActivity());
                    dialog.setTitle(R.string.SETTINGS_PASSWORD);
                    final EditText password = dialog.getNewEditTextField(R.string
                            .LOGIN_TEXT_PASSWORD, 0);
                    password.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    password.setContentDescription(getString(R.string.current_pwd_cont_desc));
                    final EditText newPassword = dialog.getNewEditTextField(R.string
                            .USER_SETTINGS_PASSWORD_NEW, 0);
                    newPassword.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    newPassword.setContentDescription(getString(R.string.new_pwd_cont_desc));
                    final EditText confirmNewPassword = dialog.getNewEditTextField(R.string
                            .USER_SETTINGS_PASSWORD_CONFIRM, 0);
                    confirmNewPassword.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                            | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    confirmNewPassword.setContentDescription
                            (getString(R.string.confirm_new_pwd_cont_desc));
                    dialog.setPositiveButton(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (getActivity() != null || isAdded()) {
                                oldPw = password.getText().toString();
                                newPw = newPassword.getText().toString();
                                newPwConfirmation = confirmNewPassword.getText().toString();
                                // Keeps this dialog instance so that the success branch in
                                // submitPasswordChange can close it.
                                changePasswordDialog = dialog;
                                onPasswordChange();
                            }
                        }
                    });
                    // make the keyboard show up as soon as the dialog is shown

                    password.requestFocus();
                    // The soft input mode is set before show so that the keyboard appears together
                    // with the dialog.
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams
                            .SOFT_INPUT_STATE_ALWAYS_VISIBLE);

                    dialog.show();

                }


            }
        });

        if ("acer".equals(BuildConfig.FLAVOR)) {
            setEntryIcon(entry, R.drawable.ic_settings_password);
        }

        return entry;
    }

    /**
     * Gender codes: 1 is female and 2 is male. The left radio button is male and the right one is
     * female.
     */
    private View makeGenderEntry() {
        final RelativeLayout entry = makeEntryTemplate();

        setEntryTitle(entry, getString(R.string.USER_SETTINGS_GENDER));
        // Any value other than 1 is shown as male, including a value such as 0 that is neither
        // code.
        setEntryValue(entry, getCurrentUser().getProfile().getGender() == 1 ? getString(R.string
                        .USER_SETTINGS_GENDER_FEMALE) : getString(R.string.USER_SETTINGS_GENDER_MALE),
                getString(R.string.gender_detail_cont_desc));

        entry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null || isAdded()) {

                    final BriratecInputAdditionalDialog dialog = new BriratecInputAdditionalDialog(
                            getActivity());
                    dialog.setTitle(R.string.USER_SETTINGS_GENDER);

                    final RadioGroup radioGroup = (RadioGroup) View.inflate(getActivity(),
                            R.layout.briratec_radio_group_layout, null);

                    RadioButton button = (RadioButton) radioGroup.findViewById(R.id.radio_left);
                    button.setText(R.string.USER_SETTINGS_GENDER_MALE);
                    button.setContentDescription(getString(R.string.male_cont_desc));
                    // If the stored gender is neither 1 nor 2, neither button starts checked.
                    button.setChecked(getCurrentUser().getProfile().getGender() == 2);

                    button = (RadioButton) radioGroup.findViewById(R.id.radio_right);
                    button.setText(R.string.USER_SETTINGS_GENDER_FEMALE);
                    button.setContentDescription(getString(R.string.female_cont_desc));
                    button.setChecked(getCurrentUser().getProfile().getGender() == 1);

                    dialog.setAdditionalContent(radioGroup);
                    dialog.setPositiveButton(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (getActivity() != null || isAdded()) {
                                int gender;
                                // With no button checked, the default branch applies, so gender
                                // becomes 1 and female is saved.
                                switch (radioGroup.getCheckedRadioButtonId()) {
                                    case R.id.radio_left:
                                        gender = 2;
                                        break;
                                    case R.id.radio_right:
                                    default:
                                        gender = 1;
                                        break;
                                }
                                // The profile is updated first, then the service is told, then the
                                // row shows the new label.
                                getCurrentUser().getProfile().setGender(gender);
                                setBackgroundServiceGender(gender);
                                setEntryValue(entry, gender == 1 ?
                                                getString(R.string.USER_SETTINGS_GENDER_FEMALE)
                                        : getString(R.string.USER_SETTINGS_GENDER_MALE),
                                        getString(R.string.gender_detail_cont_desc));
                                dialog.dismiss();
                            }
                        }
                    });
                    dialog.show();
                }
            }
        });

        if ("acer".equals(BuildConfig.FLAVOR)) {
            setEntryIcon(entry, R.drawable.ic_settings_gender);
        }

        return entry;
    }

    /**
     * The height listener is seeded with the current units and height. Its callback stores the new
     * height and then refreshes the stride as well as the height.
     */
    private View makeHeightEntry() {
        final RelativeLayout entry = makeEntryTemplate();

        setEntryTitle(entry, getString(R.string.USER_SETTINGS_HEIGHT));
        setEntryValue(entry, WeightsAndMeasuresUtil.getHeightString(getActivity(),
                getCurrentUser().getProfile().getUnits(),
                getCurrentUser().getProfile().getHeight()), getString(R.string.height_detail_cont_desc));
        heightClickListener = new HeightClickListener(new HeightClickListener.HeightChangedListener() {
            @Override
            public void onHeightChanged(double height) {
                if (getActivity() != null || isAdded()) {
                    getCurrentUser().getProfile().setHeight(height);
                    setBackgroundServiceHeight(height);
                    // The stride is read from the profile after setHeight, so the service and the
                    // stride row get whatever stride the profile holds at that moment.
                    setBackgroundServiceStride(getCurrentUser().getProfile().getStrideLength());
                    // update displayed height value
                    setEntryValue(entry, WeightsAndMeasuresUtil.getHeightString(getActivity(),
                                    getCurrentUser().getProfile().getUnits(), height),
                            getString(R.string.height_detail_cont_desc));
                    // stride length changes accordingly to height changes
                    setEntryValue(strideView, WeightsAndMeasuresUtil.getStrideString(getActivity(),
                                    getCurrentUser().getProfile().getUnits(),
                                    getCurrentUser().getProfile().getStrideLength()),
                            getString(R.string.stride_detail_cont_desc));
                    // strideClickListener is assigned by makeStrideEntry, which populateList calls
                    // after this method. It is therefore set by the time any height change
                    // arrives.
                    strideClickListener.update(getCurrentUser().getProfile().getUnits(),
                            getCurrentUser().getProfile().getStrideLength());
                }
            }
        });
        // Seeds the listener so that its picker starts at the stored value in the current units.
        // The units dialog calls update again when the units change.
        heightClickListener.update(getCurrentUser().getProfile().getUnits(),
                getCurrentUser().getProfile().getHeight());
        entry.setOnClickListener(heightClickListener);

        if ("acer".equals(BuildConfig.FLAVOR)) {
            setEntryIcon(entry, R.drawable.ic_settings_height);
        }

        return entry;
    }

    /**
     * Works like the height row, except that a weight change affects no other row.
     */
    private View makeWeightEntry() {
        final RelativeLayout entry = makeEntryTemplate();

        setEntryTitle(entry, getString(R.string.USER_SETTINGS_WEIGHT));
        setEntryValue(entry, WeightsAndMeasuresUtil.getWeightString(getActivity(),
                getCurrentUser().getProfile().getUnits(),
                getCurrentUser().getProfile().getWeight()), getString(R.string.weight_detail_cont_desc));

        weightClickListener = new WeightClickListener(new WeightClickListener.WeightChangedListener() {
            @Override
            public void onWeightChanged(double weight) {
                if (getActivity() != null || isAdded()) {
                    getCurrentUser().getProfile().setWeight(weight);
                    setBackgroundServiceWeight(weight);
                    setEntryValue(entry, WeightsAndMeasuresUtil.getWeightString(getActivity(),
                                    getCurrentUser().getProfile().getUnits(), weight),
                            getString(R.string.weight_detail_cont_desc));
                }
            }
        });
        // Seeds the weight picker with the stored weight and units. The units dialog reseeds it
        // after a units change.
        weightClickListener.update(getCurrentUser().getProfile().getUnits(),
                getCurrentUser().getProfile().getWeight());
        entry.setOnClickListener(weightClickListener);

        if ("acer".equals(BuildConfig.FLAVOR)) {
            setEntryIcon(entry, R.drawable.ic_settings_weight);
        }

        return entry;
    }

    /**
     * Sends only the stride on change. It does not touch the height, unlike the height callback,
     * which also resends the stride.
     */
    private View makeStrideEntry() {
        final RelativeLayout entry = makeEntryTemplate();

        setEntryTitle(entry, getString(R.string.USER_SETTINGS_STEP_LENGTH));
        setEntryValue(entry, WeightsAndMeasuresUtil.getStrideString(getActivity(),
                getCurrentUser().getProfile().getUnits(),
                getCurrentUser().getProfile().getStrideLength()), getString(R.string.stride_detail_cont_desc));
        strideClickListener = new StrideClickListener(new StrideClickListener.StrideLengthChangedListener() {
            @Override
            public void onStrideLengthChanged(double stride) {
                if (getActivity() != null || isAdded()) {
                    getCurrentUser().getProfile().setStrideLength(stride);
                    setBackgroundServiceStride(stride);
                    setEntryValue(entry, WeightsAndMeasuresUtil.getStrideString(getActivity(),
                                    getCurrentUser().getProfile().getUnits(), stride),
                            getString(R.string.stride_detail_cont_desc));
                }
            }
        });
        // Seeds the stride picker with the stored stride and units. The height callback and the
        // units dialog both reseed it.
        strideClickListener.update(getCurrentUser().getProfile().getUnits(),
                getCurrentUser().getProfile().getStrideLength());
        entry.setOnClickListener(strideClickListener);

        if ("acer".equals(BuildConfig.FLAVOR)) {
            setEntryIcon(entry, R.drawable.ic_settings_stride_length);
        }

        return entry;
    }

    /**
     * Unit codes: 0 is metric and any other value is shown as US units. In the dialog, the left
     * button is US (1) and the right button is metric (0).
     */
    private View makeUnitsEntry() {
        final RelativeLayout entry = makeEntryTemplate();

        setEntryTitle(entry, getString(R.string.APP_SETTINGS_UNITS));
        int currentUnits = getCurrentUser().getProfile().getUnits();
        setEntryValue(entry, getString(currentUnits == 0 ?
                        R.string.LOGIN_METRIC_UNITS : R.string.LOGIN_US_UNITS),
                getString(R.string.units_detail_cont_desc));

        entry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null || isAdded()) {
                    final BriratecInputAdditionalDialog dialog = new BriratecInputAdditionalDialog(
                            getActivity());
                    dialog.setTitle(R.string.APP_SETTINGS_UNITS);

                    final RadioGroup radioGroup = (RadioGroup) View.inflate(getActivity(),
                            R.layout.briratec_radio_group_layout, null);

                    RadioButton button = (RadioButton) radioGroup.findViewById(R.id.radio_left);
                    button.setText(R.string.LOGIN_US_UNITS);
                    button.setContentDescription(getString(R.string.us_units_cont_desc));
                    button.setChecked(getCurrentUser().getProfile().getUnits() == 1);

                    button = (RadioButton) radioGroup.findViewById(R.id.radio_right);
                    button.setText(R.string.LOGIN_METRIC_UNITS);
                    button.setContentDescription(getString(R.string.metric_units_cont_desc));
                    button.setChecked(getCurrentUser().getProfile().getUnits() == 0);

                    dialog.setAdditionalContent(radioGroup);

                    dialog.setPositiveButton(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(getActivity() != null || isAdded()) {
                                // If no button is checked, units stays 1 and the switch leaves the
                                // row text as it was.
                                int units = 1;
                                switch (radioGroup.getCheckedRadioButtonId()) {
                                    case R.id.radio_right:
                                        units = 0;
                                        setEntryValue(entry,
                                                getString(R.string.LOGIN_METRIC_UNITS),
                                                getString(R.string.units_detail_cont_desc));
                                        break;
                                    case R.id.radio_left:
                                        units = 1;
                                        setEntryValue(entry,
                                                getString(R.string.LOGIN_US_UNITS),
                                                getString(R.string.units_detail_cont_desc));
                                        break;
                                    default:
                                        break;
                                }

                                // update units value
                                getCurrentUser().getProfile().setUnits(units);
                                // Only the units code changes. The stored height, weight and
                                // stride numbers are not converted; the same values are
                                // reformatted in the new units, both in the rows and in the
                                // listeners.
                                setBackgroundServiceUnits(units);

                                // change height display value
                                heightClickListener.update(units,
                                        getCurrentUser().getProfile().getHeight());
                                setEntryValue(heightView,
                                        WeightsAndMeasuresUtil.getHeightString(getActivity(), units,
                                                getCurrentUser().getProfile().getHeight()),
                                        getString(R.string.height_detail_cont_desc));

                                // change weight display value
                                weightClickListener.update(units,
                                        getCurrentUser().getProfile().getWeight());
                                setEntryValue(weightView,
                                        WeightsAndMeasuresUtil.getWeightString(getActivity(), units,
                                                getCurrentUser().getProfile().getWeight()),
                                        getString(R.string.weight_detail_cont_desc));

                                // change stride display value
                                strideClickListener.update(units,
                                        getCurrentUser().getProfile().getStrideLength());
                                setEntryValue(strideView,
                                        WeightsAndMeasuresUtil.getStrideString(getActivity(), units,
                                                getCurrentUser().getProfile().getStrideLength()),
                                        getString(R.string.stride_detail_cont_desc));
                                dialog.dismiss();
                            }
                        }
                    });
                    dialog.show();
                }
            }
        });

        if ("acer".equals(BuildConfig.FLAVOR)) {
            setEntryIcon(entry, R.drawable.ic_settings_units);
        }

        return entry;
    }

    /**
     * Shown whether or not a user is signed in. Confirming calls startSignOut before closing the
     * confirmation dialog.
     */
    private View makeSignOutEntry() {
        final RelativeLayout entry = makeEntryTemplate();

        setEntryTitle(entry, getString(R.string.USER_SETTINGS_LOGOUT));
        entry.setContentDescription(getString(R.string.sign_out_cont_desc));
        entry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null || isAdded()) {
                    final BriratecInfoDialog dialog = new BriratecInfoDialog(getActivity());

                    dialog.setOptionalMode();
                    dialog.setMessage(R.string.confirm_sign_out);

                    dialog.setPositiveButton(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startSignOut();
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            }
        });

        return entry;
    }

    /**
     * Background service message codes: 1030 name, 1031 weight, 1032 height, 1033 gender, 1034
     * units, 1040 stride. Each one casts getActivity() to BriratecMainActivity and so needs an
     * attached activity of that type.
     */
    private void setBackgroundServiceName(String first, String last) {
        // The name goes into a Bundle under the keys "first" and "last", because Message only has
        // int argument fields.
        Message msg = Message.obtain();
        msg.what = 1030;
        Bundle b = new Bundle();
        b.putString("first", first);
        b.putString("last", last);
        msg.setData(b);
        ((BriratecMainActivity) getActivity()).sendMessageToBackgroundService(msg);
    }

    /**
     * The gender code fits in arg1, so no Bundle is needed.
     */
    private void setBackgroundServiceGender(int gender) {
        Message msg = Message.obtain();
        msg.what = 1033;
        msg.arg1 = gender;
        ((BriratecMainActivity) getActivity()).sendMessageToBackgroundService(msg);
    }

    /**
     * The height is a double and cannot fit in the int arg fields, so it goes into a Bundle under
     * the key "height".
     */
    private void setBackgroundServiceHeight(double height) {
        Message msg = Message.obtain();
        msg.what = 1032;
        Bundle b = new Bundle();
        b.putDouble("height", height);
        msg.setData(b);
        ((BriratecMainActivity) getActivity()).sendMessageToBackgroundService(msg);
    }

    /**
     * The weight travels in a Bundle under the key "weight", for the same reason as the height.
     */
    private void setBackgroundServiceWeight(double weight) {
        Message msg = Message.obtain();
        msg.what = 1031;
        Bundle b = new Bundle();
        b.putDouble("weight", weight);
        msg.setData(b);
        ((BriratecMainActivity) getActivity()).sendMessageToBackgroundService(msg);
    }

    /**
     * The stride travels in a Bundle under the key "stride". The height callback also calls this
     * method.
     */
    private void setBackgroundServiceStride(double stride) {
        Message msg = Message.obtain();
        msg.what = 1040;
        Bundle b = new Bundle();
        b.putDouble("stride", stride);
        msg.setData(b);
        ((BriratecMainActivity) getActivity()).sendMessageToBackgroundService(msg);
    }

    /**
     * The units code (0 metric, 1 US) fits in arg1.
     */
    private void setBackgroundServiceUnits(int unitType) {
        Message msg = Message.obtain();
        msg.what = 1034;
        msg.arg1 = unitType;
        ((BriratecMainActivity) getActivity()).sendMessageToBackgroundService(msg);
    }

    /**
     * Checks run in this order: the confirmation must match, then the new password must have at
     * least 6 characters. For example, "abc12" entered twice passes the match check but has length
     * 5, so the length warning is shown. On either warning the input dialog stays open. The
     * current password is not checked here.
     */
    private void onPasswordChange() {

        if (!newPw.equals(newPwConfirmation)) {
            BriratecInfoDialog dialog = new BriratecInfoDialog(getActivity());
            dialog.setWarningMode();
            dialog.setMessage(R.string.error_new_password_mismatch);
            dialog.show();
        } else if (newPw.length() < 6) {
            BriratecInfoDialog dialog = new BriratecInfoDialog(getActivity());
            dialog.setWarningMode();
            dialog.setMessage(R.string.SETTINGS_PASSWORD_LENGTH_INCORRECT);
            dialog.show();
        } else {
            // On success of the checks, a progress dialog is shown and a message is sent to the
            // background service. The flow resumes when userSettingsPushed is called.
            mDialog = new BriratecProgressDialog(getActivity());
            mDialog.setMessage(R.string.saving_changes);
            mDialog.show();
            Message msg = Message.obtain();
            msg.what = 1045;
            msg.arg1 = 1;
            msg.arg2 = 1;
            ((BriratecMainActivity) getActivity()).sendMessageToBackgroundService(msg);
        }

    }

    /**
     * Expects oldPw, newPw and changePasswordDialog to have been set by the password confirm
     * button. On failure, it shows a connection warning and leaves the password dialog open.
     */
    public void userSettingsPushed(boolean success) {
        // The null check covers a call that arrives before any progress dialog was created.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        if (success) {
            submitPasswordChange(oldPw, newPw, changePasswordDialog);
        } else {
            BriratecInfoDialog dialog = new BriratecInfoDialog(getActivity());
            dialog.setWarningMode();
            dialog.setMessage(R.string.INTERNET_CANNOT_CONNECT_SERVER);
            dialog.show();
        }
    }

    /**
     * Sends the password change as a POST through the REST service class and reports the reply
     * through a result receiver.
     */
    private void submitPasswordChange(String currentPassword, final String newPassword, final
    Dialog changePasswordDialog) {

        final BriratecProgressDialog progressDialog = new BriratecProgressDialog(getActivity());
        progressDialog.setMessage(R.string.changing_password);
        // set up the result receiver
        ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(new Handler(),
                getActivity()) {
            @Override
            public void onReceiveValidResult(int resultCode, Bundle responseBundle) {
                Log.i("PASS", "password change reply");
                progressDialog.dismiss();
                BriratecInfoDialog dialog;
                // Only 200 counts as success; it shows a confirmation and closes the input dialog.
                // Any other code, for example 401, shows a warning, logs the code and keeps the
                // input dialog open for a retry.
                switch (resultCode) {
                    case 200:
                        dialog = new BriratecInfoDialog(UserSettingsFragment.this.getActivity());
                        dialog.setMessage(R.string.saved_new_password);
                        changePasswordDialog.dismiss();
                        break;
                    default:
                        dialog = new BriratecInfoDialog(UserSettingsFragment.this.getActivity());
                        dialog.setWarningMode();
                        dialog.setMessage(R.string.error_new_password);
                        Log.e(FRAGMENT_TAG, "failure to change password, http code:"
                                + resultCode);
                }
                dialog.show();
            }
        };

        // The URL is looked up by the key "post_change_pw". The payload is built from the current
        // and new passwords, and the user id, expiry and access token are attached to the intent
        // next.
        IntentParams intentParams = new IntentParams
                .Builder(getActivity(), RootUrl.getInstance().getUrlFromMap("post_change_pw"),
                resultReceiver)
                .payload(HttpRequestUtil.constructPasswordChange(currentPassword, newPassword))
                .cls(StriivRestService.class)
                .build();
        Intent intent = StriivRestService.buildPostIntent(intentParams);
        intent = StriivRestService.addUserFields(intent, getCurrentUser().getBriratecUserId(),
                getCurrentUser().getExpires(), getCurrentUser().getUserAccessToken());
        getActivity().startService(intent);
        // The progress dialog is shown after the service starts; the result receiver dismisses it.
        progressDialog.show();
    }

    /**
     * Shows a progress dialog, pushes pending changes through the parent, then sends a message to
     * the background service. The progress dialog stays up until finishSignOut is called. Nothing
     * happens if the fragment has no activity.
     */
    private void startSignOut() {
        if (getActivity() != null) {
            mDialog = new BriratecProgressDialog(getActivity());
            mDialog.setMessage(R.string.saving_changes);
            mDialog.show();
            pushChangesToServer();
            Message msg = Message.obtain();
            msg.what = 1046;
            ((BriratecMainActivity) getActivity()).sendMessageToBackgroundService(msg);
        }
    }

    /**
     * Sets the inherited isLogout flag and dismisses the sign-out progress dialog if one exists.
     */
    public void finishSignOut() {
        isLogout = true;
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }
}
