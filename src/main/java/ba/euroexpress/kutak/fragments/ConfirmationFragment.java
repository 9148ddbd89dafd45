/*
 * Lets a newly registered user confirm the account by typing a verification code. The code is sent
 * with the username given to create through the async confirmUser call, and a progress bar shows
 * while the call runs. Success is passed to the FragmentEventListener and failure shows a toast.
 * Build the fragment with create so the username is set, and register the listener before the user
 * taps confirm.
 */
package ba.euroexpress.kutak.fragments;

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
import android.widget.Toast;

import ba.euroepxress.bizarre.api.model.requests.ConfirmationRequest;
import ba.euroexpress.kutak.R;
import ba.euroexpress.kutak.client.service.ServiceFactory;
import ba.euroexpress.kutak.client.service.UIAsyncServiceAdapter;
import ba.euroexpress.kutak.client.service.impl.AsyncService;

public class ConfirmationFragment extends Fragment implements View.OnClickListener {
    private final AsyncService service = ServiceFactory.createAsync();
    /**
     * Set only by create and kept in this field rather than in the arguments bundle.
     */
    private String username;

    private EditText code;
    private Button confirm;
    private ProgressBar progressBar;

    private FragmentEventListener fragmentEventListener;

    public static ConfirmationFragment create(String username){
        ConfirmationFragment retVal = new ConfirmationFragment();
        retVal.username = username;
        return retVal;
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_registration_confirm, container, false);

        this.code = view.findViewById(R.id.component_verification_text);
        this.confirm = view.findViewById(R.id.component_verification_confirm_button);
        this.progressBar = view.findViewById(R.id.component_verification_progress_bar);

        confirm.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        // The typed code gets a B- prefix, so 1234 is sent as B-1234 and an empty field as just
        // B-.
        confirmAccount("B-"+code.getText());
    }

    private void confirmAccount(String confirmationCode){
        // With no attached activity the method returns before showing progress, since the callback
        // adapter is built on that activity.
        if(getActivity() == null) return;
        ConfirmationRequest confirmationRequest = new ConfirmationRequest();
        confirmationRequest.setUsername(username);
        confirmationRequest.setConfirmationCode(confirmationCode);
        progressBar.setVisibility(View.VISIBLE);
        service.confirmUser(confirmationRequest, new UIAsyncServiceAdapter<Void>(getActivity()) {
            @Override
            public void onResolveUI(Void result) {
                // Nothing else happens on success unless a listener is set; the fragment does not
                // navigate by itself.
                if(fragmentEventListener != null){
                    fragmentEventListener.onAccountConfirm();
                }
            }

            @Override
            public void onRejectUI(Throwable error) {
                Toast.makeText(getActivity(), R.string.confirmation_failed, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onRequestComplete() {
                // Undoes the setVisibility(VISIBLE) made just before the call.
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    public void setFragmentEventListener(FragmentEventListener eventListener) {
        this.fragmentEventListener = eventListener;
    }

    public interface FragmentEventListener {
        void onAccountConfirm();
    }
}
