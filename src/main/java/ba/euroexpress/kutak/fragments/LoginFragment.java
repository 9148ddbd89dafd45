/*
 * Collects a username and password and hands them to a LoginEventListener, which does the actual
 * login; the register button only asks the listener to open registration. A third control opens a
 * dialog for a phone number and sends a password reset request through the async service. The
 * result of that request appears in a second dialog built by showMessage. Without a listener set,
 * login and register taps have no effect.
 */
package ba.euroexpress.kutak.fragments;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import ba.euroepxress.bizarre.api.model.common.PasswordResetRequest;
import ba.euroexpress.kutak.R;
import ba.euroexpress.kutak.client.model.server.UsernamePasswordCredentials;
import ba.euroexpress.kutak.client.service.ServiceFactory;
import ba.euroexpress.kutak.client.service.UIAsyncServiceAdapter;
import ba.euroexpress.kutak.client.service.impl.AsyncService;

public class LoginFragment extends Fragment implements View.OnClickListener {

    private EditText username;
    private EditText password;

    private Button login;
    private Button register;

    private AsyncService service = ServiceFactory.createAsync();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);

        username = view.findViewById(R.id.component_login_username);
        password = view.findViewById(R.id.component_login_password);

        login = view.findViewById(R.id.component_login_login);
        register = view.findViewById(R.id.component_login_register);

        login.setOnClickListener(this);
        register.setOnClickListener(this);

        // The reset control is looked up here but not kept in a field, since onClick never needs
        // to tell it apart.
        view.findViewById(R.id.component_login_reset).setOnClickListener(v -> resetPassword());

        return view;
    }

    private void resetPassword() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.enter_phone_mumber);

        final EditText editText = new EditText(getContext());

        // The phone input type only changes the keyboard; the number is sent as typed, even when
        // empty.
        editText.setInputType(InputType.TYPE_CLASS_PHONE);
        builder.setView(editText);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            PasswordResetRequest resetRequest = new PasswordResetRequest();
            resetRequest.setPhoneNumber(editText.getText().toString());
            // The request starts from the dialog's OK handler, so closing the dialog any other way
            // sends nothing.
            service.resetPassword(resetRequest, new UIAsyncServiceAdapter<Void>(getActivity()) {
                @Override
                public void onResolveUI(Void result) {
                    showMessage("Vasa nova sifra je poslana pute SMS poruke");
                }

                @Override
                public void onRejectUI(Throwable error) {
                    showMessage("Reset sifre nije uspio: " + error.getMessage());
                }
            });
        });

        builder.create().show();
    }

    /**
     * Shows a one-button dialog titled with the password reset string; used for both the success
     * and the failure result.
     */
    final void showMessage(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.password_reset);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            dialog.dismiss();
        });
        builder.create().show();
    }

    @Override
    public void onClick(View v) {
        // Buttons are told apart by identity against the fields set in onCreateView.
        if(v == login){
            String enteredUsername = username.getText().toString();
            String enteredPassword = password.getText().toString();

            // Only a fully empty field is rejected; spaces count as input and are not trimmed.
            if(enteredUsername.isEmpty()){
                Toast.makeText(getActivity(), R.string.username_not_valid, Toast.LENGTH_SHORT).show();
                return;
            }

            // The password is checked only after the username passed, so at most one toast shows
            // per tap.
            if(enteredPassword.isEmpty()){
                Toast.makeText(getActivity(), R.string.pass_not_valid, Toast.LENGTH_SHORT).show();
                return;
            }

            UsernamePasswordCredentials credentials = new UsernamePasswordCredentials();
            credentials.setPassword(enteredPassword);
            credentials.setUsername(enteredUsername);

            if(loginEventListener != null){
                loginEventListener.requestLogin(credentials);
            }
        }

        if(v == register){
            if(loginEventListener != null){
                loginEventListener.requestRegister();
            }
        }
    }

    /**
     * Public and nullable; every use is null-checked.
     */
    public LoginEventListener loginEventListener;

    public void setLoginEventListener(LoginEventListener loginEventListener) {
        this.loginEventListener = loginEventListener;
    }

    public interface LoginEventListener {
        void requestLogin(UsernamePasswordCredentials credentials);
        void requestRegister();
    }
}
