/*
 * Builds a login screen with three buttons that share the robotobold.ttf font from assets. The
 * plain Facebook and Twitter buttons open HomeActivity straight away, and the Twitter one first
 * records "twitter" as the login type. The Facebook SDK LoginButton asks for email and profile
 * permissions and reports through callbackManager. Its callbacks only write logs: they neither
 * store anything nor navigate.
 */
package com.evderix.ahora.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.evderix.ahora.R;
import com.evderix.ahora.activities.HomeActivity;
import com.evderix.ahora.utils.UserPreference;

public class LoginFragment extends Fragment {

    /**
     * Created in onCreateView and registered with the LoginButton. The SDK reports login outcomes
     * to the callback through it.
     */
    private CallbackManager callbackManager;
    private LoginButton loginButton;

    public Activity activity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_login, container, false);

        Typeface font = Typeface.createFromAsset(activity.getAssets(), "robotobold.ttf");

        Button buttonFacebook = (Button) rootView.findViewById(R.id.button_facebook);
        Button buttonTwitter = (Button) rootView.findViewById(R.id.button_twitter);
        loginButton = (LoginButton)rootView.findViewById(R.id.button_facebook2);

        loginButton.setTypeface(font);
        buttonTwitter.setTypeface(font);
        buttonFacebook.setTypeface(font);

        buttonFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens HomeActivity without writing a login type.
                Intent i = new Intent(activity, HomeActivity.class);
                startActivity(i);
            }
        });

        buttonTwitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Written before starting HomeActivity, so the type is already stored when that
                // activity opens.
                UserPreference.setTypeLogin(activity, "twitter");

                Intent i = new Intent(activity, HomeActivity.class);
                startActivity(i);
            }
        });

        callbackManager = CallbackManager.Factory.create();
        loginButton.setReadPermissions("email,public_profile");
        // Makes the button start the login flow from this fragment rather than from the activity.
        loginButton.setFragment(this);
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.e("Paso 1", "paso1");
                // Any exception while logging the result, such as a null current profile, is
                // caught and logged under a cancellation message, so these log calls can't throw
                // out of the callback.
                try{
                    Log.e("xxxxxxxx", loginResult.toString());
                    Log.e("Profile Name", Profile.getCurrentProfile().getFirstName());
                    Log.e("TOKEN", "Token " + loginResult.getAccessToken().toString());
                }catch(Exception e) {
                    e.printStackTrace();
                    Log.e("Error1111", "Acción cancaleda por el usuario.");
                }

            }

            @Override
            public void onCancel() {
                Log.e("Error", "Acción cancaleda por el usuario.");
            }

            @Override
            public void onError(FacebookException e) {
                // The exception itself isn't logged, only a fixed message.
                Log.e("Error 222", "Acción cancaleda por el usuario.");
            }
        });
    return rootView;
    }
}
