/*
 * Collects details for a new registration or a profile edit, then hands a filled User to a parent
 * listener instead of sending it itself. When create is given existing true, onCreateView hides
 * the form behind a progress bar, loads the current user through the async service, fills the
 * fields, locks the username and relabels the button to save. On click, every field is read and
 * checked in a fixed order, and the first failure stops with an error dialog. The values are then
 * copied into the loaded user or a new one before the listener is called, and without a listener
 * the click ends after validation.
 */
package ba.euroexpress.kutak.fragments;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import ba.euroepxress.bizarre.api.model.PhoneNumber;
import ba.euroexpress.kutak.R;
import ba.euroexpress.kutak.client.model.server.User;
import ba.euroexpress.kutak.client.service.ServiceFactory;
import ba.euroexpress.kutak.client.service.UIAsyncServiceAdapter;
import ba.euroexpress.kutak.client.service.impl.AsyncService;

public class RegistrationFragment
        extends Fragment
        implements View.OnClickListener
{
    private final AsyncService service;
    private EditText realName;
    private EditText phoneNumber;
    private EditText email;
    private EditText password;
    private EditText address;
    private EditText username;
    private ProgressBar progress;
    private ViewGroup container;
    /**
     * Set only by create and never stored in the arguments, so a fragment recreated through the
     * no-arg constructor falls back to false.
     */
    private boolean existing;
    /**
     * Null until the user details arrive, and then onClick edits this same object in place.
     */
    private @Nullable
    User user;
    private RegistrationRequestListener registrationRequestListener;

    public RegistrationFragment() {
        this.service = ServiceFactory.createAsync();
        this.existing = false;
    }

    public static RegistrationFragment create(boolean existing)
    {
        RegistrationFragment f = new RegistrationFragment();
        f.existing = existing;
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.fragment_registration, container, false);
        this.container = root.findViewById(R.id.component_registration_container);
        this.progress = root.findViewById(R.id.component_registration_progress);
        this.realName = root.findViewById(R.id.component_registration_real_name);
        this.phoneNumber = root.findViewById(R.id.component_registration_phone_number);
        this.email = root.findViewById(R.id.component_registration_email);
        this.password = root.findViewById(R.id.component_registration_password);
        this.username = root.findViewById(R.id.component_registration_username);
        this.address = root.findViewById(R.id.component_registration_address);
        Button action = root.findViewById(R.id.component_registration_register_button);
        action.setOnClickListener(this);

        // A new registration keeps the form visible and blank, and the button keeps its layout
        // label.
        if (!existing) return root;
        showProgress(true);
        service.getUserDetails(new UIAsyncServiceAdapter<User>(getActivity()) {
            @Override
            public void onResolveUI(User result)
            {
                user = result;
                realName.setText(user.getRealName());
                phoneNumber.setText(user.getPhoneNumber());
                address.setText(user.getAddress());
                // The stored password is not shown. Because onClick rejects an empty password,
                // saving an existing profile requires typing a password again.
                password.setText("");
                username.setText(user.getUsername());
                // A missing email is shown as "-", the same marker that onClick stores for a blank
                // email.
                email.setText(user.getEmail() == null ? "-" : user.getEmail());
                // The username of an existing account cannot be edited, though its value is still
                // sent back.
                username.setEnabled(false);
            }

            @Override
            public void onRequestComplete()
            {
                // The form is made visible again from onRequestComplete rather than from
                // onResolveUI.
                showProgress(false);
            }
        });
        action.setText(R.string.save);

        return root;
    }

    private void showProgress(boolean show)
    {
        container.setVisibility(show ? View.GONE : View.VISIBLE);
        progress.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View view)
    {
        String name = realName.getText().toString();
        String number = phoneNumber.getText().toString();
        String pass = password.getText().toString();
        String enteredUsername = username.getText().toString();
        String mail = email.getText().toString();
        String enteredAddress = address.getText().toString();

        // Input validation
        if (name.isEmpty())
        {
            showErrorDialog(R.string.name_not_valid);
            return;
        }
        // Checks run in the order name, phone, address, password, username, and only the first
        // failing one is reported.
        if (number.isEmpty() || !isPhoneValid(number))
        {
            showErrorDialog(R.string.phone_not_valid);
            return;
        }
        if (enteredAddress.isEmpty())
        {
            showErrorDialog(R.string.address_is_invalid);
            return;
        }
        if (pass.isEmpty())
        {
            showErrorDialog(R.string.pass_not_valid);
            return;
        }
        if (enteredUsername.isEmpty())
        {
            showErrorDialog(R.string.username_not_valid);
            return;
        }
        if (mail.isEmpty())
        {
            // Email is optional, so a blank email becomes "-" instead of failing validation.
            mail = "-";
        }

        // reuse the loaded user or create a new one
        User registrationUser = user != null ? user : new User();
        // Every form field is overwritten, while any other properties of a loaded user stay as the
        // server returned them.
        registrationUser.setRealName(name);
        registrationUser.setPhoneNumber(number);
        registrationUser.setEmail(mail);
        registrationUser.setPassword(pass);
        registrationUser.setUsername(enteredUsername);
        registrationUser.setAddress(enteredAddress);

        // notify parent
        if (registrationRequestListener != null)
        {
            registrationRequestListener.onRegistrationRequest(registrationUser);
        }
    }

    private void showErrorDialog(int stringRes)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.error_occured);
        builder.setMessage(stringRes);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss());
        builder.create().show();
    }

    private boolean isPhoneValid(String number)
    {
        // A number without a leading plus sign, such as "061123456", is rejected before parsing,
        // and its text colour is left unchanged.
        if (!number.startsWith("+")) return false;
        try
        {
            // The parsed result is discarded, because parsing is used only as a check: an
            // IllegalArgumentException means the number was rejected.
            PhoneNumber.from(number);
            // Black clears a red colour left by an earlier failed attempt.
            this.phoneNumber.setTextColor(Color.BLACK);
            return true;
        }
        catch (IllegalArgumentException e)
        {
            this.phoneNumber.setTextColor(Color.RED);
            return false;
        }
    }

    public void setRegistrationRequestListener(RegistrationRequestListener registrationRequestListener)
    {
        this.registrationRequestListener = registrationRequestListener;
    }

    /**
     * Implemented by the parent to receive the validated user.
     */
    public interface RegistrationRequestListener
    {
        void onRegistrationRequest(User user);
    }
}
